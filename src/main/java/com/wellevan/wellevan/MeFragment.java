/*
 * Keeps the base Me tab, but switches the status bar to dark text over a transparent bar.
 */
package com.wellevan.wellevan;

public class MeFragment extends com.garrevan.garrevan.view.MeFragment {
    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        immersionBar
                .statusBarDarkFont(true)
                .transparentBar()
                .init();
    }
}
