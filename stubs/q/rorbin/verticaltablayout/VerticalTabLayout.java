/*
 * Stand-in for the VerticalTabLayout library: a vertical strip of tabs, one per adapter position,
 * under the names the app calls. A tap selects a tab and tells the listeners.
 */
package q.rorbin.verticaltablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.verticaltablayout.adapter.TabAdapter;
import q.rorbin.verticaltablayout.widget.TabView;

public class VerticalTabLayout extends ScrollView {
    private final LinearLayout tabStrip;
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private int selectedPosition = -1;

    /**
     * Selection listener.
     */
    public interface OnTabSelectedListener {
        /**
         * The selected tab was tapped again.
         */
        void onTabReselected(TabView tab, int position);

        /**
         * The selection changed: false for the tab left, true for the new tab.
         */
        void onTabSelected(TabView tab, int position, boolean selected);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The strip holds only the tabs; unlike the VerticalTabLayout library, no selection
        // indicator is drawn beside the selected tab.
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.VERTICAL);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds one tab per adapter position and selects the first without telling the listeners.
     */
    public void setTabAdapter(TabAdapter adapter) {
        tabStrip.removeAllViews();
        selectedPosition = -1;
        for (int position = 0; position < adapter.getCount(); position++) {
            TabView tab = new TabView(getContext());
            tab.setTitle(adapter.getTitle(position));
            // This stub never calls the adapter's getBadge, so tabs never show a badge; the
            // VerticalTabLayout library also reads each tab's badge from the adapter and draws it
            // on the tab.
            tab.setIcon(adapter.getIcon(position));
            int background = adapter.getBackground(position);
            if (background > 0) {
                tab.setBackgroundResource(background);
            }
            final int tabPosition = position;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTabClick(tabPosition);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (adapter.getCount() > 0) {
            setTabSelected(0, false);
        }
    }

    /**
     * Adds a selection listener.
     */
    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    /**
     * Selects the tab at position; notify false leaves the listeners untold.
     */
    public void setTabSelected(int position, boolean notify) {
        int oldPosition = selectedPosition;
        if (position == oldPosition || position < 0 || position >= tabStrip.getChildCount()) {
            return;
        }
        selectedPosition = position;
        if (oldPosition >= 0) {
            getTab(oldPosition).setChecked(false);
        }
        getTab(position).setChecked(true);
        if (notify) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                if (oldPosition >= 0) {
                    listener.onTabSelected(getTab(oldPosition), oldPosition, false);
                }
                listener.onTabSelected(getTab(position), position, true);
            }
        }
    }

    /**
     * Padding below the last tab, so that it can be scrolled into view.
     */
    public void setTabStriBottomPadding(int bottomPadding) {
        tabStrip.setPadding(0, 0, 0, bottomPadding);
    }

    private TabView getTab(int position) {
        return (TabView) tabStrip.getChildAt(position);
    }

    private void onTabClick(int position) {
        if (position == selectedPosition) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabReselected(getTab(position), position);
            }
        } else {
            setTabSelected(position, true);
        }
    }
}
