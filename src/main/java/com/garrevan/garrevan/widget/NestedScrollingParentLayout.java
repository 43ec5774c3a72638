/*
 * Collapses a top view by scrolling the whole layout ahead of a nested-scrolling child. It
 * measures itself one top-view height taller than its given height and makes the content exactly
 * as tall as the layout, so scrolling by the top view's height leaves only the content visible.
 * onNestedPreScroll takes vertical scroll distance before the child uses it. scrollTo clamps every
 * scroll to [0, top height] and reports each end to the ScrollListener. setTopView and
 * bindScrollViews must both be called before the extra height and content sizing apply.
 */
package com.garrevan.garrevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import q.rorbin.verticaltablayout.VerticalTabLayout;

/**
 * Vertical layout of a top view above a content view that is as tall as the layout itself.
 * Scrolling a list in the content upwards first scrolls the top view away; scrolling down with
 * the list at its top brings the top view back.
 */
public class NestedScrollingParentLayout extends LinearLayout implements NestedScrollingParent {
    /**
     * Records the accepted nested-scroll axes for getNestedScrollAxes.
     */
    private final NestedScrollingParentHelper parentHelper = new NestedScrollingParentHelper(this);
    private View topView;
    private View contentView;
    private ScrollListener scrollListener;

    /**
     * State of the top view: onExpanded when it has scrolled away (the content fills the
     * layout), onCollapsed when it is fully back.
     */
    public interface ScrollListener {
        void onCollapsed();

        void onExpanded();
    }

    public NestedScrollingParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTopView(View topView) {
        this.topView = topView;
    }

    /**
     * content is the child below the top view; the list and the tab strip inside it move the top
     * view when they are scrolled.
     */
    public void bindScrollViews(RecyclerView recyclerView, View content, VerticalTabLayout tabLayout) {
        // onMeasure resizes the content only once this is set.
        contentView = content;
        recyclerView.setNestedScrollingEnabled(true);
        tabLayout.setNestedScrollingEnabled(true);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (topView != null && contentView != null) {
            // Measured again after super so the content fills exactly the layout's own height, for
            // example 800 px, whatever the LinearLayout pass gave it.
            contentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            // With a 200 px top view and an 800 px layout, this measures 1000 px; scrolling by 200
            // then leaves the content filling the visible 800.
            setMeasuredDimension(getMeasuredWidth(), topView.getMeasuredHeight() + getMeasuredHeight());
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // topView.getHeight() is 0 before layout, so any scroll made then is clamped to 0.
        int maxY = topView != null ? topView.getHeight() : 0;
        // With a 200 px top view, scrollTo(0, 250) becomes 200 and scrollTo(0, -30) becomes 0.
        y = Math.max(0, Math.min(y, maxY));
        int oldY = getScrollY();
        // Returning early keeps the listener from firing again and again while a gesture keeps
        // pushing past an end.
        if (y == oldY) {
            return;
        }
        super.scrollTo(x, y);
        if (scrollListener != null) {
            // The listener fires only on reaching an end; positions in between report nothing.
            if (y == maxY) {
                scrollListener.onExpanded();
            } else if (y == 0) {
                scrollListener.onCollapsed();
            }
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Accepts any vertical nested scroll from any descendant, not only from the bound views.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        parentHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public void onStopNestedScroll(View target) {
        parentHelper.onStopNestedScroll(target);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // An upward finger drag (dy > 0) hides the top view until it has scrolled fully away.
        boolean hideTop = dy > 0 && topView != null && getScrollY() < topView.getHeight();
        // A downward drag brings the top view back only once the target can scroll no further up,
        // so the list returns to its own top first.
        boolean showTop = dy < 0 && getScrollY() > 0 && !target.canScrollVertically(-1);
        if (hideTop || showTop) {
            int oldY = getScrollY();
            // Example: with scrollY 150, a 200 px top view and dy 80, scrollTo clamps to 200 and
            // consumed[1] is 50, so the child scrolls the remaining 30.
            scrollTo(0, oldY + dy);
            // Only the distance actually scrolled is reported, so the child uses the rest.
            consumed[1] = getScrollY() - oldY;
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Flings are left entirely to the child; only drag scrolling moves the top view.
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }
}
