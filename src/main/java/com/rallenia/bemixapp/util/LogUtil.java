/*
 * Thin wrappers over android.util.Log that log only while the public static isEnableLog flag is
 * true. The flag starts false, so every call is a no-op until some code sets it.
 */
package com.rallenia.bemixapp.util;

import android.util.Log;

public class LogUtil {
    public static boolean isEnableLog = false;
    public static void e(String tag, String string) {
        if (isEnableLog) {
            Log.e(tag, string);
        }
    }

    public static void i(String tag, String string) {
        if (isEnableLog) {
            Log.i(tag, string);
        }
    }

    public static void d(String tag, String string) {
        if (isEnableLog) {
            Log.d(tag, string);
        }
    }


    public static void w(String tag, String string) {
        if (isEnableLog) {
            Log.w(tag, string);
        }
    }
}
