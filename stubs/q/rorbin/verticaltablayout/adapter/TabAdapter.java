/*
 * Stand-in for the VerticalTabLayout library: the tab adapter, under the names the app calls.
 */
package q.rorbin.verticaltablayout.adapter;

import q.rorbin.verticaltablayout.widget.ITabView;

public interface TabAdapter {
    int getCount();

    /**
     * Title of the tab at position.
     */
    ITabView.TabTitle getTitle(int position);

    /**
     * Badge of the tab; null for none.
     */
    ITabView.TabBadge getBadge(int position);

    /**
     * Background drawable resource of the tab; 0 or less for none.
     */
    int getBackground(int position);

    /**
     * Icon of the tab.
     */
    ITabView.TabIcon getIcon(int position);
}
