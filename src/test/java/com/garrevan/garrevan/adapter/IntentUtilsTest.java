/*
 * Checks that every route name passed to IntentUtils.createIntent resolves through the app
 * manifest to its activity class in com.garrevan.garrevan.view.
 */
package com.garrevan.garrevan.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {

    @Test
    public void everyRouteResolvesToItsScreen() {
        String[][] routes = {{"app_web", "WebViewActivity"}, {"app_login", "LoginActivity"},
                {"app_feedback", "FeedbackActivity"}, {"app_msg_list", "MsgListActivity"},
                {"app_config_set_wifi", "WifiInputActivity"}, {"app_add_guide", "WifiInputActivity"},
                {"app_scan_code", "ScanCodeActivity"}, {"app_device_type_match", "DeviceTypeMatchActivity"}};
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String[] route : routes) {
            // MATCH_DEFAULT_ONLY only matches filters carrying the DEFAULT category, as
            // startActivity with an implicit intent requires.
            ResolveInfo info = pm.resolveActivity(IntentUtils.createIntent(route[0]), PackageManager.MATCH_DEFAULT_ONLY);
            // The route is the failure message, so a failing run names it. Both
            // app_config_set_wifi and app_add_guide expect WifiInputActivity.
            assertNotNull(route[0], info);
            assertEquals(route[0], "com.garrevan.garrevan.view." + route[1], info.activityInfo.name);
        }
    }
}
