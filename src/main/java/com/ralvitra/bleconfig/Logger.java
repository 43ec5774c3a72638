/*
 * Routes the SDK's debug, warning and error lines to android.util.Log under the caller's tag. The
 * settings passed to configure and init are kept in static fields shared by the whole process, so
 * the last call wins.
 */
package com.ralvitra.bleconfig;

import android.content.Context;
import android.util.Log;

/**
 * Log output of the SDK, written to android.util.Log.
 */
class Logger {
    private static boolean led;
    private static boolean savedLog;
    private static int notificationLog;
    private static Context context;
    private static String logUrl;

    static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text null.
        Log.d(tag, String.valueOf(msg));
    }

    static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    static void configure(boolean isLed, boolean isSavedLog, int isNotificationLog) {
        led = isLed;
        savedLog = isSavedLog;
        notificationLog = isNotificationLog;
    }

    static void init(Context appContext, String url) {
        context = appContext;
        logUrl = url;
    }
}
