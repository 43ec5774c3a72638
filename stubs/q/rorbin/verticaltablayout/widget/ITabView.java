/*
 * Stand-in for the VerticalTabLayout library: the look of one tab (title, badge, icon) and the
 * builders of title and icon, under the names the app calls.
 */
package q.rorbin.verticaltablayout.widget;

import android.graphics.Color;
import android.view.Gravity;

public class ITabView {

    /**
     * Title: text, colours when selected and not, size in sp.
     */
    public static class TabTitle {
        String content = "";
        int colorSelected = Color.BLACK;
        int colorNormal = Color.GRAY;
        int textSizeSp = 14;

        /**
         * Title builder.
         */
        public static class Builder {
            private final TabTitle title = new TabTitle();

            public Builder setContent(String content) {
                title.content = content;
                return this;
            }

            public Builder setTextColor(int colorSelected, int colorNormal) {
                title.colorSelected = colorSelected;
                title.colorNormal = colorNormal;
                return this;
            }

            public Builder setTextSize(int textSizeSp) {
                title.textSizeSp = textSizeSp;
                return this;
            }

            public TabTitle build() {
                return title;
            }
        }
    }

    /**
     * Badge of a tab. The app shows none, so it carries nothing.
     */
    public static class TabBadge {
    }

    /**
     * Icon: drawables when selected and not, side of the title it sits on, gap to the title in px.
     */
    public static class TabIcon {
        int iconSelected;
        int iconNormal;
        int gravity = Gravity.START;
        int margin;

        /**
         * Icon builder.
         */
        public static class Builder {
            private final TabIcon icon = new TabIcon();

            public Builder setIcon(int iconSelected, int iconNormal) {
                icon.iconSelected = iconSelected;
                icon.iconNormal = iconNormal;
                return this;
            }

            public Builder setIconGravity(int gravity) {
                icon.gravity = gravity;
                return this;
            }

            public Builder setIconMargin(int margin) {
                icon.margin = margin;
                return this;
            }

            public TabIcon build() {
                return icon;
            }
        }
    }
}
