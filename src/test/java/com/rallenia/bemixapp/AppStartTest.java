/*
 * Checks a cold start from the manifest's launcher intent: the backend replacement is started
 * first, the splash screen opens, and with nothing stored it moves on to the main screen without
 * signing in.
 */
package com.rallenia.bemixapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensSplashThenTheMainScreenAsGuest() throws Exception {
        AppTestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof RalleNiaApplication);
        // The same intent a device's launcher sends, so the test also covers the manifest's
        // launcher entry.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = AppTestSupport.launch(launcher);
        assertTrue(splash instanceof SplashActivity);

        // next waits on the main looper until the splash starts another screen, then builds and
        // resumes that screen.
        Activity home = AppTestSupport.next(splash);
        assertTrue(home instanceof NewMainHomeActivity);
        // The splash finishes itself, so Back from the main screen does not return to it.
        assertTrue(splash.isFinishing());
    }
}
