/*
 * Stand-in for the VerticalTabLayout library: one tab of the strip, a text with an optional icon.
 */
package q.rorbin.verticaltablayout.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Draws a tab as one TextView, with the icon as a compound drawable on the icon's side; unlike the
 * library's tab view, this stub has no badge or background setters.
 */
public class TabView extends TextView {
    private ITabView.TabTitle title = new ITabView.TabTitle();
    private ITabView.TabIcon icon;

    public TabView(Context context) {
        super(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER_VERTICAL);
        setChecked(false);
    }

    public void setTitle(ITabView.TabTitle title) {
        if (title != null) {
            this.title = title;
        }
        setText(this.title.content);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, this.title.textSizeSp);
        setChecked(isSelected());
    }

    public void setIcon(ITabView.TabIcon icon) {
        this.icon = icon;
        setChecked(isSelected());
    }

    /**
     * Shows the selected or the normal look.
     */
    public void setChecked(boolean checked) {
        setSelected(checked);
        setTextColor(checked ? title.colorSelected : title.colorNormal);
        Drawable drawable = null;
        if (icon != null) {
            int res = checked ? icon.iconSelected : icon.iconNormal;
            drawable = res != 0 ? getContext().getDrawable(res) : null;
            setCompoundDrawablePadding(icon.margin);
        }
        int side = icon == null ? Gravity.START : icon.gravity;
        setCompoundDrawablesRelativeWithIntrinsicBounds(
                side == Gravity.START || side == Gravity.LEFT ? drawable : null,
                side == Gravity.TOP ? drawable : null,
                side == Gravity.END || side == Gravity.RIGHT ? drawable : null,
                side == Gravity.BOTTOM ? drawable : null);
    }
}
