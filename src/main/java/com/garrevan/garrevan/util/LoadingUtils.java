/*
 * Starts and stops the repeating rotate_repeat animation on a view.
 */
package com.garrevan.garrevan.util;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.garrevan.baseapp.R;

/**
 * Spins a loading view endlessly.
 */
public class LoadingUtils {

    public static void startAnim(View view) {
        // Clears any running animation first, so a second start restarts it.
        view.clearAnimation();
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.rotate_repeat));
    }

    public static void stopAnim(View view) {
        view.clearAnimation();
    }
}
