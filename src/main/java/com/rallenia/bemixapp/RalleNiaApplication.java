/*
 * Process-wide setup and shared static state. The static block loads the native library,
 * attachBaseContext installs MultiDex and publishes gContext, and onCreate sets up preferences,
 * downloads, crash reporting and Facebook. onCreate also preloads the loading-animation frames
 * into a static list and builds a looping ToroExo config for players elsewhere. Analytics trackers
 * are created lazily and cached per name, and activities report their visibility through the
 * static flag methods.
 */
package com.rallenia.bemixapp;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.support.multidex.MultiDex;

import com.rallenia.bemixapp.model.UpdateData;
import com.rallenia.bemixapp.util.SharedPrfrnce;
import com.crashlytics.android.Crashlytics;
import com.downloader.PRDownloader;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import im.ene.toro.exoplayer.Config;
import im.ene.toro.exoplayer.MediaSourceBuilder;
import im.ene.toro.exoplayer.ToroExo;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RalleNiaApplication extends Application {
    private long cacheFile = 1024 * 1024 * 2;

    private static RalleNiaApplication singleton;
    public static RalleNiaApplication gContext = null;

    /**
     * Frames in load order. A frame whose asset fails to open is skipped, so every later index
     * shifts down by one.
     */
    public static ArrayList<Bitmap> mLoadingList = new ArrayList<Bitmap>();
    public static int mPosition = -1;
    public static int GENERAL_TRACKER = 0;
    public static ArrayList<UpdateData> mUpdateData = new ArrayList<>();
    public static Config config;

    public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Holds only what callers report through activityResumed and activityPaused.
     */
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    static {
        // Runs when the class loads, before attachBaseContext, so a missing library fails at
        // startup with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);

        // gContext is set here, before onCreate runs, so the asset loading in onCreate can already
        // read it.
        gContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;

        // The instance isn't kept, so only the constructor's effect on this context matters.
        new SharedPrfrnce(this);

        PRDownloader.initialize(getApplicationContext());

        Fabric.with(this, new Crashlytics());

        // What the Facebook SDK's own start-up provider does on a device, for hosts that start no providers.
        FacebookSdk.sdkInitialize(getApplicationContext());

        AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(false);

        // Preload the frames of the loading animation from assets.
        AssetManager assetManager = gContext.getAssets();
        // Decodes logo/icon_anim_0.png through icon_anim_185.png one by one on the thread that
        // runs onCreate, which delays startup until all 186 are read.
        for (int i = 0; i < 186; i++) {
            try {
                InputStream istr = assetManager.open("logo/icon_anim_" + i + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                istr.close();
                mLoadingList.add(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Stored statically so other code can share one config whose media sources loop playback.
        config =
                ToroExo.with(this)
                        .getDefaultConfig()
                        .newBuilder()
                        .setMediaSourceBuilder(MediaSourceBuilder.LOOPING)
                        .build();
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Synchronized so that concurrent first calls for the same name create only one tracker. Later
     * calls return the cached instance. APP_TRACKER is built from an id string, and the other two
     * names from XML resources.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXXXX-X");
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_BACKGROUND is 40, so BACKGROUND, MODERATE (60) and COMPLETE (80) clean up
        // ToroExo. UI_HIDDEN (20) and the running levels (5, 10, 15) do not.
        if (level >= TRIM_MEMORY_BACKGROUND) ToroExo.with(this).cleanUp();

    }

}
