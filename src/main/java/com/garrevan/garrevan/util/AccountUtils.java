/*
 * Stores and reads the sign-in token in the private SharedPreferences file account under the key
 * token, through the application context held in GlobalData.
 */
package com.garrevan.garrevan.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrevan.base.util.GlobalData;

/**
 * The sign-in token, kept in SharedPreferences; null when signed out.
 */
public class AccountUtils {

    private static SharedPreferences prefs() {
        return GlobalData.appContext.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static void setToken(String token) {
        // apply writes in the background; putting null removes the entry, so getToken returns null
        // again.
        prefs().edit().putString("token", token).apply();
    }

    public static String getToken() {
        return prefs().getString("token", null);
    }
}
