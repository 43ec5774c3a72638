/*
 * Moves the view with the finger inside its parent once a touch has travelled past the system
 * touch slop. Otherwise the touch goes to ImageView, so presses and clicks work as usual.
 * ACTION_DOWN stores the start point, the last point and the dragging flag, and the MOVE, UP and
 * CANCEL events of the same gesture read them. An optional listener sees every event first,
 * including those a drag consumes.
 */
package com.ixritec.voice.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可拖动的悬浮按钮: follows the finger inside its parent; a touch without a drag stays a click.
 */
public class DragFloatActionButton extends ImageView {
    private TouchListener touchListener;
    /**
     * The slop is in pixels for this display and is read once; movement within it on both axes
     * still counts as a tap.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public DragFloatActionButton(Context context) {
        this(context, null);
    }

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Every touch event (DOWN, MOVE, UP, CANCEL) is handed to the listener.
     */
    public void setMyTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouchEvent(event);
        }
        // Raw screen coordinates stay put while the view itself moves; view-relative ones would
        // shift with every setX.
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = rawX;
                downY = lastY = rawY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // With a slop of 8, a down at (100,100) and a move to (105,109) starts a drag,
                // since 9 > 8.
                if (!dragging && (Math.abs(rawX - downX) > touchSlop || Math.abs(rawY - downY) > touchSlop)) {
                    dragging = true;
                    // a drag is no click: end the pressed state
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // Deltas are taken from the last event, not from the down point, so each move
                    // adds only the new travel.
                    moveBy(rawX - lastX, rawY - lastY);
                    lastX = rawX;
                    lastY = rawY;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // super gets no UP here. Its pressed state already ended with the CANCEL
                    // above, so no click follows a drag.
                    return true;
                }
                break;
            default:
                break;
        }
        super.onTouchEvent(event);
        // Always true, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void moveBy(float dx, float dy) {
        float x = getX() + dx;
        float y = getY() + dy;
        if (getParent() instanceof View) {
            View parent = (View) getParent();
            // Clamps to the parent's bounds: in a 1080-wide parent, a 150-wide view keeps x
            // between 0 and 930. A parent smaller than the view pins it at 0.
            x = Math.max(0, Math.min(x, parent.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, parent.getHeight() - getHeight()));
        }
        setX(x);
        setY(y);
    }

    public interface TouchListener {
        void onTouchEvent(MotionEvent event);
    }
}
