/*
 * Both location permissions are asked for in one request tagged REQUEST_LOCATION. The answer
 * arrives later in the activity, which must match that request code.
 */
package com.garrevan.base.util;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    /** Answered in the screen's onRequestPermissionsResult. */
    public static final int REQUEST_LOCATION = 4;

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }
}
