/*
 * Stand-in for the VerticalTabLayout library: the tab adapter, under the names the app calls.
 */
package q.rorbin.verticaltablayout.b;

import q.rorbin.verticaltablayout.widget.a_2;

public interface b_2 {
    int getCount();

    /**
     * Title of the tab at position.
     */
    a_2.d_2 b(int position);

    /**
     * Badge of the tab; null for none.
     */
    a_2.b_2 d(int position);

    /**
     * Background drawable resource of the tab; 0 or less for none.
     */
    int a(int position);

    /**
     * Icon of the tab.
     */
    a_2.c_2 c(int position);
}
