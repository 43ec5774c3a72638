/*
 * Process-wide statics; the three folder paths stay null until CloudWindowApp.initPaths runs.
 */
package com.garrevan.base.define;

public class Constant {
    /** Folders, set by CloudWindowApp.initPaths(): diskDir/garrevan, …/cloudWindow, …/cloudWindow/log. */
    public static String GARREVAN_DIR;
    public static String CLOUD_WINDOW_DIR;
    public static String LOG_DIR;
    /** Product id used when none is given. */
    public static String unsetString;
    /** Handed to the BLE SDK's log. */
    public static String logUrl;
}
