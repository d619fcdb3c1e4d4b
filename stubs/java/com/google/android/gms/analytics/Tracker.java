// Stands in for Google Analytics' Tracker (com.google.android.gms.analytics): hits go to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.d(GoogleAnalytics.TAG, trackingId + " " + screenName + " " + params);
    }
}
