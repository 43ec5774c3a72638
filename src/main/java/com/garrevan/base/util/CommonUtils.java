/*
 * Ints are kept in one private preferences file reached through GlobalData.appContext, so calls
 * work only after CloudWindowApp sets it. An unwritten key reads as 0.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted counters (e.g. the unread count of a message type).
 */
public class CommonUtils {

    private static SharedPreferences prefs() {
        return GlobalData.appContext.getSharedPreferences("garrevan", Context.MODE_PRIVATE);
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
