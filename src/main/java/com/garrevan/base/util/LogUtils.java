/*
 * Each call forwards to android.util.Log at its level. AppSettings.consoleLogEnabled is read on
 * every call, so toggling it takes effect at once.
 */
package com.garrevan.base.util;

import android.util.Log;

public class LogUtils {

    public static void debug(String tag, String msg) {
        if (AppSettings.consoleLogEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (AppSettings.consoleLogEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (AppSettings.consoleLogEnabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
