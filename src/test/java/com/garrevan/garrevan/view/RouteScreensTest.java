package com.garrevan.garrevan.view;

import static com.wellevan.wellevan.CloudTestSupport.await;
import static com.wellevan.wellevan.CloudTestSupport.resetCloud;
import static com.wellevan.wellevan.CloudTestSupport.signInWithDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.util.AccountUtils;
import com.ixritec.ralvitra.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteScreensTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        resetCloud();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void loginSignsInStoresTokenAndLoadsDevices() {
        CloudServer.putDevice("ac-1", "Living room", "ac01", true, "alice", null);
        CloudServer.setConnected(false);
        LoginActivity login = open(LoginActivity.class, new Intent("app_login"));
        type(login, R.id.edit_account, "alice");
        type(login, R.id.edit_password, "pw");
        login.findViewById(R.id.btn_login).performClick();
        await(() -> "server not connected".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        CloudServer.setConnected(true);
        login.findViewById(R.id.btn_login).performClick();
        await(login::isFinishing);
        assertNotNull(AccountUtils.getToken());
        await(() -> DeviceService.getInstance().getDevices().size() == 1);
    }

    @Test
    public void msgListZeroesUnreadCountAndShowsMessages() {
        CloudServer.addMessage("typeOfficial", "Filter needs cleaning");
        signInWithDevice();
        await(() -> CommonUtils.getInt("typeOfficial") == 1);
        MsgListActivity list = open(MsgListActivity.class, new Intent("app_msg_list").putExtra("msgType", "typeOfficial"));
        assertEquals(0, CommonUtils.getInt("typeOfficial"));
        ListView view = list.findViewById(R.id.lv_msg);
        await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 1);
        assertEquals("Filter needs cleaning", view.getAdapter().getItem(0));
    }

    @Test
    public void feedbackSendsTheTextAndCloses() {
        signInWithDevice();
        FeedbackActivity feedback = open(FeedbackActivity.class, new Intent("app_feedback"));
        type(feedback, R.id.edit_feedback, "Works well");
        feedback.findViewById(R.id.btn_send_feedback).performClick();
        await(feedback::isFinishing);
        assertEquals(Collections.singletonList("Works well"), CloudServer.getFeedback());
    }

    @Test
    public void wifiEntryPassesExtrasOnToTheConfigScreen() {
        String[] routes = {"app_config_set_wifi", "app_add_guide"};
        Class<?>[] targets = {BleConfigStatusActivity.class, WifiSmartConfigStatusActivity.class};
        for (int i = 0; i < 2; i++) {
            WifiInputActivity wifi = open(WifiInputActivity.class,
                    new Intent(routes[i]).putExtra("deviceModel", "yhsqgg"));
            type(wifi, R.id.edit_wifi_ssid, "home");
            type(wifi, R.id.edit_wifi_pwd, "secret");
            wifi.findViewById(R.id.btn_wifi_next).performClick();
            Intent next = shadowOf(wifi).getNextStartedActivity();
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
            assertEquals("yhsqgg", next.getStringExtra("deviceModel"));
            assertEquals("home", next.getStringExtra("wifiSSID"));
            assertEquals("secret", next.getStringExtra("wifiPwd"));
        }
    }
}
