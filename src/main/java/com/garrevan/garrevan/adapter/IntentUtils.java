/*
 * The route name becomes the intent action, and setPackage limits resolution to this app's own
 * components.
 */
package com.garrevan.garrevan.adapter;

import android.content.Intent;

import com.garrevan.base.util.GlobalData;

/**
 * Routes: an intent whose action is the route name, answered by the manifest's intent filters.
 */
public class IntentUtils {

    public static Intent createIntent(String route) {
        return new Intent(route).setPackage(GlobalData.appContext.getPackageName());
    }
}
