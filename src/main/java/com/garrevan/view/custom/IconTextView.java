/*
 * Shows an icon above its text and blends icon and text colour between a normal and a selected
 * look for a fraction from 0 to 1. The constructor records both colours and applies the normal
 * look. After that, setIconAlpha can be called any number of times, for instance while a pager
 * scrolls.
 */
package com.garrevan.view.custom;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garrevan.baseapp.R;

/**
 * A tab indicator: icon above the label. The top drawable is a two-layer list (normal icon, selected
 * icon); setIconAlpha cross-fades the two and the label colour between normal and selected.
 */
public class IconTextView extends TextView {

    private final int normalColor;
    private final int selectedColor;

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read before setIconAlpha changes the text colour; read any later, it would already be a
        // blend.
        normalColor = getCurrentTextColor();
        selectedColor = context.getResources().getColor(R.color.theme_color_blue);
        Drawable top = getCompoundDrawables()[1];
        if (top != null) {
            // mutate() gives this view its own drawable state, so the alpha set below doesn't
            // reach other views showing the same icon.
            top.mutate();
        }
        setIconAlpha(0f);
    }

    /**
     * 0 = normal look, 1 = selected look, in between while the pager is swiped.
     */
    public void setIconAlpha(float alpha) {
        Drawable top = getCompoundDrawables()[1];
        if (top instanceof LayerDrawable && ((LayerDrawable) top).getNumberOfLayers() > 1) {
            LayerDrawable icons = (LayerDrawable) top;
            // The two alphas stay complementary: at 0.25, layer 0 gets round(191.25) = 191 and
            // layer 1 gets round(63.75) = 64.
            icons.getDrawable(0).setAlpha(Math.round(255 * (1 - alpha)));
            icons.getDrawable(1).setAlpha(Math.round(255 * alpha));
            invalidate();
        }
        setTextColor((Integer) new ArgbEvaluator().evaluate(alpha, normalColor, selectedColor));
    }
}
