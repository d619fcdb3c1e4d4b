package com.rallenia.bemixapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.Store;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.util.TinyDB;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the backend replacement on a free port, waiting on the main looper, a screen's texts. */
public final class AppTestSupport {

    private static BackendServer server;
    private static Application testApp;

    private AppTestSupport() {
    }

    /**
     * Starts the backend replacement once and points the app's base-URL setting at it; gives the app the
     * signing certificate an installed app has (SignInActivity logs its hash when it opens).
     */
    public static synchronized BackendServer server() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app != testApp) {
            // Answers to an earlier test's calls that arrive after it ended would run in this one: wait, drop them.
            testApp = app;
            Dispatcher dispatcher = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
            long end = System.currentTimeMillis() + 10000;
            while (dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).reset();
        }
        if (server == null) {
            server = BackendServer.start(0);
        }
        System.setProperty("api.base.url", server.baseUrl());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        return server;
    }

    /** The values SignInActivity stores on a successful e-mail sign-in. */
    public static void signIn(Store.User user, String token) {
        TinyDB tinyDB = new TinyDB(RuntimeEnvironment.getApplication());
        tinyDB.putInt("KEY_LOGIN_TYPE", 1);
        tinyDB.putString("user_token", token);
        tinyDB.putString("user_id", user.id);
        tinyDB.putString("user_email", user.email);
        tinyDB.putBoolean("is_login", true);
    }

    /** Runs the main looper, its clock moving on, until the condition holds (network calls answer off it). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper shadowLooper = shadowOf(Looper.getMainLooper());
            shadowLooper.idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to start another one, then creates, starts and resumes it. */
    public static <T extends Activity> T next(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return launch(started[0]);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The texts of the screen's shown views, in layout order. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
