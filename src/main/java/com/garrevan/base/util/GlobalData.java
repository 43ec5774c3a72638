/*
 * appContext is set only by CloudWindowApp in the main process; elsewhere it stays null.
 */
package com.garrevan.base.util;

import android.content.Context;

/**
 * Process-wide state: the application context, the last location fix and the BLE config flag.
 */
public class GlobalData {
    public static Context appContext;
    public static String latitude;
    public static String longitude;
    public static boolean bleConfigParam = false;
}
