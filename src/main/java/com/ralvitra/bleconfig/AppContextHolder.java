/*
 * Holds one application-wide Android Context in a mutable public static field.
 */
package com.ralvitra.bleconfig;

import android.content.Context;

/**
 * <p>app的context
 */
public class AppContextHolder {

    public static Context appContext;
}
