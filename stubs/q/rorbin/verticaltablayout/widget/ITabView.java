/*
 * Stand-in for the VerticalTabLayout library: the look of one tab (title, badge, icon) and the
 * builders of title and icon, under the names the app calls.
 */
package q.rorbin.verticaltablayout.widget;

import android.graphics.Color;
import android.view.Gravity;

public class a_2 {

    /**
     * Title: text, colours when selected and not, size in sp.
     */
    public static class d_2 {
        String content = "";
        int colorSelected = Color.BLACK;
        int colorNormal = Color.GRAY;
        int textSizeSp = 14;

        /**
         * Title builder.
         */
        public static class a_3 {
            private final d_2 title = new d_2();

            public a_3 a(String content) {
                title.content = content;
                return this;
            }

            public a_3 a(int colorSelected, int colorNormal) {
                title.colorSelected = colorSelected;
                title.colorNormal = colorNormal;
                return this;
            }

            public a_3 a(int textSizeSp) {
                title.textSizeSp = textSizeSp;
                return this;
            }

            public d_2 a() {
                return title;
            }
        }
    }

    /**
     * Badge of a tab. The app shows none, so it carries nothing.
     */
    public static class b_2 {
    }

    /**
     * Icon: drawables when selected and not, side of the title it sits on, gap to the title in px.
     */
    public static class c_2 {
        int iconSelected;
        int iconNormal;
        int gravity = Gravity.START;
        int margin;

        /**
         * Icon builder.
         */
        public static class a_3 {
            private final c_2 icon = new c_2();

            public a_3 a(int iconSelected, int iconNormal) {
                icon.iconSelected = iconSelected;
                icon.iconNormal = iconNormal;
                return this;
            }

            public a_3 a(int gravity) {
                icon.gravity = gravity;
                return this;
            }

            public a_3 b(int margin) {
                icon.margin = margin;
                return this;
            }

            public c_2 a() {
                return icon;
            }
        }
    }
}
