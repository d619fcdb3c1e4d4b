package com.rallenia.bemixapp.videoTrimmer.interfaces;

import android.net.Uri;

/**
 * getResult and onError may arrive off the UI thread.
 */
public interface OnTrimVideoListener {

    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
