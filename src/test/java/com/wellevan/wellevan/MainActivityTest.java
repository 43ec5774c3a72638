/*
 * Robolectric tests of the main screen against the in-process cloud: each test starts from an
 * emptied cloud, launches a fresh MainActivity and destroys it afterwards. Clicks are checked
 * through the next intent the shadow activity recorded, by component class or action string. Some
 * sub-screens are then built from that same intent. Signed-in cases first add Alice's device
 * through the shared helper and poll for asynchronous results.
 */
package com.wellevan.wellevan;

import static com.wellevan.wellevan.CloudTestSupport.await;
import static com.wellevan.wellevan.CloudTestSupport.resetCloud;
import static com.wellevan.wellevan.CloudTestSupport.signInWithDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.FileUtils;
import com.garrevan.garrevan.view.BleDeviceSearchActivity;
import com.garrevan.garrevan.view.CategoryListActivityNew;
import com.garrevan.view.widget.CustomViewPager;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.util.AccountUtils;
import com.ixritec.ralvitra.CloudServer;
import com.ixritec.voice.VoiceSDK;
import com.ixritec.voice.model.Scene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // The cloud is reset before the activity is built, so the requests the activity sends on
        // creation meet the empty, connected cloud.
        resetCloud();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Pops the oldest started intent not yet read, so each click's check consumes exactly one
     * intent; a click that starts nothing gives null and the following getter throws.
     */
    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void startsToThreeTabsAndIndicatorSwitchesPage() {
        assertTrue(new File(Constant.LOG_DIR).isDirectory());
        assertTrue(new File(Constant.CLOUD_WINDOW_DIR, "baidu_speech_grammar.bsg").isFile());
        assertTrue(FileUtils.fileExists("products/wellevan", "wellevan.json"));
        assertTrue(ProductCatalog.getInstance().getPublishedRoot().hasChildren());
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // The me indicator selects the third and last page, index 2 of 3.
        main.findViewById(R.id.indicator_me).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void signedOutHomeAndMeTabRows() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_empty).getVisibility());
        main.findViewById(R.id.btn_search_nearby).performClick();
        assertEquals(BleDeviceSearchActivity.class.getName(), next().getComponent().getClassName());
        main.findViewById(R.id.img_add_device).performClick();
        assertEquals(CategoryListActivityNew.class.getName(), next().getComponent().getClassName());
        // With no token, the message and voice entries start the login action instead of their own
        // screens.
        main.findViewById(R.id.btn_msg).performClick();
        assertEquals("app_login", next().getAction());
        main.findViewById(R.id.bt_voice_enter).performClick();
        assertEquals("app_login", next().getAction());

        main.findViewById(R.id.indicator_me).performClick();
        // The me page's rows are clicked only after idling the looper, so work posted by the page
        // switch has run.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.layout_login).performClick();
        assertEquals("app_login", next().getAction());
        main.findViewById(R.id.layout_about).performClick();
        Intent about = next();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The about screen is built from the very intent the click started, so any extras it
        // carries reach the screen.
        ActivityController<AboutActivity> screen = Robolectric.buildActivity(AboutActivity.class, about).setup();
        assertEquals(View.GONE, screen.get().findViewById(R.id.img_logo).getVisibility());
        screen.destroy();
    }

    @Test
    public void voiceButtonDragStopsSwiping() {
        View voice = main.findViewById(R.id.bt_voice_enter);
        ViewPager pager = main.findViewById(R.id.view_pager);
        View refresh = main.findViewById(R.id.swipe_refresh);
        // Pressing the voice button disables pull-to-refresh and makes the pager refuse to
        // intercept, so dragging the button cannot swipe pages; cancelling the touch restores
        // both.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(refresh.isEnabled());
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        assertTrue(refresh.isEnabled());
        // True from onTouchEvent shows the custom pager takes touches again once the voice touch
        // is cancelled.
        assertTrue(((CustomViewPager) pager).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void serviceTabRows() {
        main.findViewById(R.id.layout_help).performClick();
        Intent help = next();
        assertEquals("app_web", help.getAction());
        assertEquals(main.getString(R.string.url_question), help.getStringExtra("url"));
        assertEquals(main.getString(R.string.common_problem), help.getStringExtra("title"));
        // The same feedback click first leads to login and, once a token is set, to the feedback
        // screen.
        main.findViewById(R.id.layout_feedback).performClick();
        assertEquals("app_login", next().getAction());
        AccountUtils.setToken("t");
        main.findViewById(R.id.layout_feedback).performClick();
        assertEquals("app_feedback", next().getAction());
        main.findViewById(R.id.layout_sail).performClick();
        // The hotline row dials through ACTION_DIAL with a tel: URI built from the hotline number
        // resource.
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + main.getString(R.string.service_hotline_num), dial.getDataString());
    }

    @Test
    public void signedInHomeListVoiceKeywordsAndButtons() {
        // The official message is added before sign-in, so the new-message flag can appear once
        // the messages load.
        CloudServer.addMessage("typeOfficial", "Welcome");
        signInWithDevice();
        RecyclerView list = main.findViewById(R.id.rv_device);
        // The list fills from the device service asynchronously, so its adapter count is polled.
        await(() -> list.getAdapter().getItemCount() == 1);
        // One voice scene is registered for the single device's model.
        List<Scene> scenes = VoiceSDK.getScenes();
        assertEquals(1, scenes.size());
        assertEquals("ac01", scenes.get(0).getModel());
        assertEquals("1001", scenes.get(0).getBotId());

        // RecyclerView creates view holders only during layout, so it is measured and laid out at
        // 1080 by 1920 before row 0 is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Living room", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
        // Tapping a device row opens the share screen with that device's id as extra.
        row.performClick();
        Intent share = next();
        assertEquals(ShareDeviceActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("ac-1", share.getStringExtra("deviceId"));

        // The unread flag shows once the welcome message has arrived; the message button then
        // opens the list of that message's type.
        await(() -> main.findViewById(R.id.img_new_flag).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_msg).performClick();
        Intent msgs = next();
        assertEquals("app_msg_list", msgs.getAction());
        assertEquals("typeOfficial", msgs.getStringExtra("msgType"));
        main.findViewById(R.id.bt_voice_enter).performClick();
        assertEquals(VoiceActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void accountScreenSignsOutAndCloses() {
        signInWithDevice();
        main.findViewById(R.id.indicator_me).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.layout_account).performClick();
        Intent open = next();
        assertEquals(MyAccountActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MyAccountActivity> account = Robolectric.buildActivity(MyAccountActivity.class, open).setup();
        account.get().findViewById(R.id.btn_logout).performClick();
        // Logout asks for confirmation; clicking the dialog's button performs it, and finishing is
        // awaited because sign-out completes on the cloud thread.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
        await(account.get()::isFinishing);
        // Sign-out must clear both the stored token and the device list.
        assertNull(AccountUtils.getToken());
        assertTrue(DeviceService.getInstance().getDevices().isEmpty());
        account.destroy();
    }
}
