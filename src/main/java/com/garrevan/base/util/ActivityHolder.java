/*
 * One static reference, overwritten by RootActivity on every create and resume.
 */
package com.garrevan.base.util;

import android.app.Activity;

/**
 * The screen in the foreground, set by RootActivity.
 */
public class ActivityHolder {
    public static Activity currentActivity;
}
