/*
 * Hosts the main tabbed pager and keeps its indicators in step with it. processLogic runs the
 * subclass hooks initExtras and initFragments, which must fill pagerAdapter and selectedIndex
 * before the adapter is attached, and then listens to the pager. While a swipe is in progress the
 * two neighbouring indicators fade into each other by the swipe fraction. On selection, or when
 * the pager settles, only the selected indicator is made fully opaque. Indicator clicks map back
 * to pages by their position in the indicators list, so that list must be in page order.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.baseapp.R;
import com.garrevan.view.custom.IconTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: a pager of tabs (home 0, find 1, me 2) with one indicator per tab. The app fills
 * in the fragments, the adapter and the indicators.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    protected int homeIndex;
    protected int findIndex;

    protected Fragment homeFragment;
    protected Fragment findFragment;
    protected Fragment meFragment;
    protected List<Fragment> fragments = new ArrayList<>();
    protected PagerAdapter pagerAdapter;

    /**
     * Filled by initIndicators in page order (home, find, me); a view's position in this list is
     * the page it selects.
     */
    protected List<IconTextView> indicators = new ArrayList<>();
    /**
     * The page shown when processLogic attaches the adapter, and the one whose indicator stays
     * opaque. It starts at 0 unless initExtras sets it.
     */
    protected int selectedIndex;
    protected int defaultIndex = 0;

    protected ViewPager viewPager;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        viewPager = findViewById(R.id.view_pager);
    }

    @Override
    protected void processLogic() throws Exception {
        initExtras();
        initFragments();
        // setAdapter needs pagerAdapter from initFragments; the base initFragments does nothing,
        // so without a subclass the pager has no adapter.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(selectedIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Cross-fade the indicator of the current page into the next one while swiping.
                if (positionOffset > 0 && position + 1 < indicators.size()) {
                    // For a swipe from page 0 halfway to page 1 (offset 0.5), both indicators get
                    // alpha 0.5; at offset 0.8, page 0 gets 0.2 and page 1 gets 0.8.
                    indicators.get(position).setIconAlpha(1 - positionOffset);
                    indicators.get(position + 1).setIconAlpha(positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectedIndex = position;
                showSelectedIndicator();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Restores the exact selected state when a swipe is abandoned and the pager
                // settles back without onPageSelected. The cross-fade above skips offset 0, so it
                // would otherwise be left half done.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    showSelectedIndicator();
                }
            }
        });
    }

    private void showSelectedIndicator() {
        for (int i = 0; i < indicators.size(); i++) {
            indicators.get(i).setIconAlpha(i == selectedIndex ? 1 : 0);
        }
    }

    protected void initExtras() {
    }

    protected void initFragments() {
    }

    /**
     * Not called from processLogic, so a subclass must call it after the layout is set. Calling it
     * twice would add every indicator again.
     */
    protected void initIndicators() {
        indicators.add(findViewById(R.id.indicator_home));
        indicators.add(findViewById(R.id.indicator_find));
        indicators.add(findViewById(R.id.indicator_me));
        for (IconTextView indicator : indicators) {
            indicator.setOnClickListener(this);
        }
    }

    /**
     * Called on 2003 (device list or status updated).
     */
    protected void handleVoiceDevices(Message msg) {
    }

    @Override
    protected void handleMsg(Message msg) {
        if (msg.what == 2003) {
            handleVoiceDevices(msg);
        }
    }

    @Override
    public void onClick(View v) {
        // indexOf returns -1 for a view that is not in indicators, and ViewPager clamps that to
        // the first page.
        viewPager.setCurrentItem(indicators.indexOf(v));
    }
}
