/*
 * Text field with a clear button taken from its end drawable. The constructor saves that drawable
 * once, and a text watcher shows or hides it on every change by resetting the four compound
 * drawables with only the end slot switched. A tap released over the icon's area clears the text,
 * which in turn hides the icon.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.garrevan.base.util.SimpleTextWatcher;

/**
 * Text field whose end icon (the drawableRight given in the layout) shows while there is text and
 * clears the text when tapped.
 */
public class ClearEditText extends EditText {
    private Drawable clearIcon;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 2 is the right drawable; if the layout sets none, clearIcon is null and the touch
        // check below never clears.
        clearIcon = getCompoundDrawables()[2];
        updateClearIcon();
        addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }
        });
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // The other three drawables are passed back unchanged, so only the end icon toggles.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1],
                length() > 0 ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area is the strip at the right as wide as the icon, inside the right padding. In
        // a 400 px field with 16 px padding and a 48 px icon, releases at x ≥ 336 clear the text.
        if (event.getAction() == MotionEvent.ACTION_UP && clearIcon != null && length() > 0
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            getText().clear();
        }
        // The event still goes to EditText, so the same tap also focuses the field and places the
        // cursor.
        return super.onTouchEvent(event);
    }
}
