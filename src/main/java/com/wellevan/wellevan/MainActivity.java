/*
 * Sets up the three-tab main screen: home, find and me fragments in a pager with matching
 * indicator views. Tab index values are set before the base onCreate runs. A public switch for
 * pager swiping is exposed for the home tab's voice button. When the base class reports voice
 * devices, the voice SDK receives a keyword list built from every known device.
 */
package com.wellevan.wellevan;

import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.domain.Device2;
import com.garrevan.view.custom.IconTextView;
import com.garrevan.view.widget.CustomViewPager;
import com.garrevan.garrevan.service.DeviceService;
import com.ixritec.voice.VoiceSDK;
import com.ixritec.voice.dto.Keyword;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends com.garrevan.garrevan.view.MainActivity {
    private final String TAG = MainActivity.class.getSimpleName();
    @Override
    protected void initExtras() {

    }

    @Override
    protected void initFragments() {
        homeFragment = new HomeFragment();
        findFragment = new FindFragment();
        meFragment = new MeFragment();
        fragments.add(homeFragment);
        fragments.add(findFragment);
        fragments.add(meFragment);

        // The adapter reads the shared fragments list, so its page count and order follow the add
        // order above: home, find, me.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };
        initIndicators();
    }

    @Override
    protected void initIndicators() {
        IconTextView ivHome = findViewById(R.id.indicator_home);
        IconTextView ivFind = findViewById(R.id.indicator_find);
        IconTextView ivMe = findViewById(R.id.indicator_me);
        indicators.add(ivHome);
        indicators.add(ivFind);
        indicators.add(ivMe);
        ivHome.setOnClickListener(this);
        ivFind.setOnClickListener(this);
        ivMe.setOnClickListener(this);

        // Only the home indicator starts fully opaque; selectedIndex takes defaultIndex, which
        // comes from the base class.
        ivHome.setIconAlpha(1.0f);
        selectedIndex = defaultIndex;
    }

    @Override
    protected void handleVoiceDevices(Message msg) {
        super.handleVoiceDevices(msg);

        List<Device2> deviceList = DeviceService.getInstance().getDevices();
        List<Keyword> keywordList = new ArrayList<>();
        for (Device2 device : deviceList) {
            // One keyword per device currently known, and the full list goes to setKeywords rather
            // than to addKeyword one at a time; two devices of the same model M under tid T give
            // two identical products/T/M entries.
            keywordList.add(new Keyword(device.getModelId(), "products/" + ProductCatalog.getInstance().getTid() + "/" + device.getModelId()));
        }
        VoiceSDK.setKeywords(keywordList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the values are already in place while the base creation
        // runs.
        homeIndex = 1;
        findIndex = 2;
        super.onCreate(savedInstanceState);
        // The layout must supply a CustomViewPager, or this cast throws ClassCastException;
        // swiping starts enabled.
        CustomViewPager customViewPager = (CustomViewPager) viewPager;
        customViewPager.setScroll(true);
    }

    /**
     * Called by HomeFragment while its voice button is dragged, to stop and then restore page
     * swiping.
     */
    public void setScrollEnabled(boolean enable) {
        CustomViewPager customViewPager = (CustomViewPager) viewPager;
        customViewPager.setScroll(enable);
    }
}
