/*
 * The static holder is set on create and again on every resume, so it follows the last screen
 * resumed; this class never clears it.
 */
package com.garrevan.base.core;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.garrevan.base.util.ActivityHolder;

/**
 * Root of every screen: keeps ActivityHolder.currentActivity on the screen in the foreground.
 */
public abstract class RootActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHolder.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHolder.currentActivity = this;
    }
}
