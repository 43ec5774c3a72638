/*
 * Static switches; until cloudWindowDir is set, FileUtils resolves relative folders against the
 * process's working folder.
 */
package com.garrevan.base.util;

public class AppSettings {
    /** Root of FileUtils' relative paths. */
    public static String cloudWindowDir;
    /** LogUtils writes to logcat only when true. */
    public static boolean consoleLogEnabled = true;
    /** Mirrors the cloud connection state. */
    public static boolean serverConnected = false;
}
