/*
 * Drives the add-device screens under Robolectric, with CloudServer answering as the cloud. Each
 * test opens activities, reaches their private SDK listeners by reflection and calls
 * onDeviceFound, onConfigMessage or onDeviceInfo as the BLE module would. It then checks the
 * started intents, dialogs and stored devices. For smart config, the test answers as the device on
 * a loopback UDP socket whose address reaches StatusReporter through system properties. The main
 * looper clock moves only through idle() and seconds(), and drain and await from CloudTestSupport
 * wait on cloud-side work.
 */
package com.garrevan.garrevan.view;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.ralvitra.bleconfig.BleNetConfig.ConfigMessage.CONFIG_SUCCESS;
import static com.ralvitra.bleconfig.BleNetConfig.ConfigMessage.CONN_DEVICE_SUCCESS;
import static com.ralvitra.bleconfig.BleNetConfig.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.wellevan.wellevan.CloudTestSupport.await;
import static com.wellevan.wellevan.CloudTestSupport.drain;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.MessageDispatcher;
import com.garrevan.base.util.GlobalData;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.garrevan.garrevan.config.StatusReporter;
import com.ixritec.ralvitra.CloudServer;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ralvitra.bleconfig.AppContextHolder;
import com.ralvitra.bleconfig.BleDevice;
import com.ralvitra.bleconfig.BleDeviceManager;
import com.ralvitra.bleconfig.ConfigEventListener;
import com.ralvitra.bleconfig.DeviceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The add-device screens against the cloud stand-in; the test plays the BLE module and the smart-config device. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceScreensTest {
    /**
     * Controllers opened through open(), in order. tearDown closes each one, so a test that
     * destroys a screen itself removes it from here first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private DatagramSocket device;

    @Before
    public void setUp() throws Exception {
        // With the choreographer paused, frame callbacks such as layout and animation wait for the
        // looper clock, which only idle() and seconds() move.
        ShadowChoreographer.setPaused(true);
        // drain and idle run before CloudServer.reset, so whatever start-up queued is handled
        // first and the tests see the reset state.
        drain();
        idle();
        CloudServer.reset();
        CloudServer.setConnected(true);
        // Every test starts logged in; drain and idle then let the login requests be served before
        // any screen opens.
        ProductAdapterHelper.login("tester", "pw");
        drain();
        idle();
        // Location permissions are granted up front, so the screens' permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        BleDeviceManager.getInstance().enableBluetooth();
        // Port 0 takes any free port. The host and port are then published under StatusReporter's
        // property names, so the smart-config request arrives on this socket.
        device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty(StatusReporter.HOST_PROPERTY, InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty(StatusReporter.PORT_PROPERTY, String.valueOf(device.getLocalPort()));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // close() takes each activity through to destroyed, so one test's screens and
            // listeners don't stay alive into the next.
            controller.close();
        }
        // Frees the UDP port.
        device.close();
    }

    @Test
    public void catalogShowsTabsAndGridSearchesAndStartsAdds() throws Exception {
        CategoryListActivityNew cat = open(CategoryListActivityNew.class, new Intent());
        // The tab views are the children of the tab layout's first child, read here as TextViews
        // in display order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) cat.findViewById(R.id.left_category_tablayout)).getChildAt(0);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            tabs.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Air conditioning", "Lights", "Modules"), tabs);
        RecyclerView grid = cat.findViewById(R.id.detail_rv);
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals("Split air conditioner", text(grid, 1));
        click(grid, 1);
        // A grid click starts the add guide with oper_type 4, model ac01 and add type 1.
        assertAdd(started(cat, "app_add_guide"), "ac01", "1");

        // The search needs categoryList, which is filled off the main thread; await polls for it
        // with a limit of 20.
        await(() -> field(cat, "categoryList") != null, 20);
        EditText search = cat.findViewById(R.id.edit_search);
        search.requestFocus();
        search.setText("lamp");
        RecyclerView results = cat.findViewById(R.id.rv_search);
        idle();
        // idle lets the filtered list update before it is counted; lamp matches one entry only.
        assertEquals(1, results.getAdapter().getItemCount());
        click(results, 0);
        // The single match is wlc100, which goes to the code scanner with add type 2001.
        assertAdd(started(cat, "app_scan_code"), "wlc100", "2001");

        // Message 3022 sent through MessageDispatcher must finish this screen.
        MessageDispatcher.sendMsg(3022);
        idle();
        assertTrue(cat.isFinishing());
    }

    @Test
    public void catalogStripHandsFoundDeviceOnAndRescanRestartsTheWindow() throws Exception {
        CategoryListActivityNew cat = open(CategoryListActivityNew.class, new Intent());
        // Waiting for the load first means the background thread can't overwrite the null set
        // below.
        await(() -> field(cat, "categoryList") != null, 20);
        // As before the background thread has set the list.
        Field list = CategoryListActivityNew.class.getDeclaredField("categoryList");
        list.setAccessible(true);
        list.set(cat, null);
        ((ConfigEventListener) field(cat, "configCallback")).onDeviceFound(ble("MTLINK_ac01", "AA:BB:CC:00:00:01"));
        // Tapping the first strip row, the device just reported, starts Wi-Fi entry for ac01 with
        // add type 1 even though categoryList is null.
        click(cat.findViewById(R.id.ble_devcie_recyclerview), 0);
        assertAdd(started(cat, "app_config_set_wifi"), "ac01", "1");

        View cannotScan = cat.findViewById(R.id.ble_can_not_scan_layout);
        View searchAgain = cat.findViewById(R.id.tv_re_ble_search);
        searchAgain.performClick();
        seconds(40);
        searchAgain.performClick();
        seconds(40);
        // Each tap restarts the scan window. After the second tap the panel is still hidden at 40
        // s, which is 80 s after the first tap, and it shows by 61 s after the second. The window
        // therefore ends between 40 and 61 s from the latest tap.
        assertEquals(View.GONE, cannotScan.getVisibility());
        seconds(21);
        assertEquals(View.VISIBLE, cannotScan.getVisibility());
    }

    @Test
    public void searchListsEachFoundDeviceOnceUnderItsCategoryAndHandsItOn() throws Exception {
        BleDeviceSearchActivity bds = open(BleDeviceSearchActivity.class, new Intent());
        await(() -> field(bds, "categories") != null, 20);
        // As before the background thread has set the list.
        Field list = BleDeviceSearchActivity.class.getDeclaredField("categories");
        list.setAccessible(true);
        list.set(bds, null);
        // The listener the screen handed to the SDK, called directly as the scanner would.
        ConfigEventListener sdk = (ConfigEventListener) field(bds, "configListener");
        sdk.onDeviceFound(ble("MTLINK_ac01", "AA:BB:CC:00:00:01"));
        // The same MAC in lower case must not add a second row.
        sdk.onDeviceFound(ble("MTLINK_ac01", "aa:bb:cc:00:00:01"));
        // zz99 has no catalog entry and is dropped.
        sdk.onDeviceFound(ble("MTLINK_zz99", "AA:BB:CC:00:00:02"));
        sdk.onDeviceFound(ble("MTLINK_yhsqgg", "AA:BB:CC:00:00:03"));
        RecyclerView grid = bds.findViewById(R.id.rv_search);
        idle();
        // Two rows remain: ac01 under its own name and yhsqgg under Modules.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Split air conditioner", text(grid, 0));
        assertEquals("Modules", text(grid, 1));
        click(grid, 1);
        Intent wifi = started(bds, "app_config_set_wifi");
        assertAdd(wifi, "yhsqgg", "700");
        assertEquals(2, wifi.getIntExtra("deviceConfigFrom", 0));
    }

    @Test
    public void searchWithLocationOffOffersTheLocationSettings() {
        // The manager's own LocationManager is the one whose providers are switched off.
        LocationManager phone = (LocationManager) field(BleDeviceManager.getInstance(), "locationManager");
        shadowOf(phone).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(phone).setProviderEnabled(NETWORK_PROVIDER, false);
        // With both providers off, opening the search shows a dialog at once; its positive button
        // is clicked next.
        BleDeviceSearchActivity bds = open(BleDeviceSearchActivity.class, new Intent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(phone).setProviderEnabled(GPS_PROVIDER, true);
        // The settings screen is started for a result, with the system location settings action.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(bds).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void bleProvisioningAddsDeviceAndClosesAndAnAddedDeviceClosesTheSearch() throws Exception {
        // The server already lists bcs-1 with model ac01. The bind-limit tests pass "other" as the
        // fifth argument instead of null.
        CloudServer.putDevice("bcs-1", "AC", "ac01", true, null, null);
        // The search screen is opened first so the test can check that this add leaves it open,
        // while the repeated add below closes it.
        BleDeviceSearchActivity bds = open(BleDeviceSearchActivity.class, new Intent());
        BleConfigStatusActivity bcs = open(BleConfigStatusActivity.class, config(4));
        ConfigEventListener module = (ConfigEventListener) field(bcs, "configListener");
        // The module reports connection, configuration and server connection in that order, then
        // the device info that triggers the add.
        module.onConfigMessage(CONN_DEVICE_SUCCESS);
        module.onConfigMessage(CONFIG_SUCCESS);
        module.onConfigMessage(DEVICE_CONN_SERVER_SUCCESS);
        module.onDeviceInfo(info("bcs-1"));
        // Finishing is awaited, since the add goes through the cloud.
        await(bcs::isFinishing, 20);
        assertNotNull(RalvitraSDK.getDeviceManager().getDevice("bcs-1"));
        assertFalse(bds.isFinishing());
        // The status screen was opened last. It is removed from opened so tearDown doesn't close
        // it again, then destroyed to check that its circle animation stops.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        assertFalse(((AnimatorSet) field(bcs, "circleAnimatorSet")).isRunning());

        BleConfigStatusActivity again = open(BleConfigStatusActivity.class, config(4));
        ((ConfigEventListener) field(again, "configListener")).onDeviceInfo(info("bcs-1"));
        idle();
        // Info for a device that is already added finishes the new status screen at once, and the
        // search screen with it.
        assertTrue(again.isFinishing());
        assertTrue(bds.isFinishing());
    }

    @Test
    public void bleModelLookupAdoptsTheModelTheCloudNames() throws Exception {
        // Maps the module's model m-700 to ac01 with a PIN.
        CloudServer.putModelMap("m-700", "ac01", "1234");
        CloudServer.putDevice("bcs-3", "AC", "ac01", true, null, null);
        BleConfigStatusActivity bcs = open(BleConfigStatusActivity.class, config(4).putExtra("deviceAddType", "700"));
        ConfigEventListener module = (ConfigEventListener) field(bcs, "configListener");
        // The module reports model m-700 with its MAC; drain and idle let the lookup finish before
        // the device info follows.
        module.onDeviceModelInfo("m-700", "AA:BB:CC:00:00:09");
        drain();
        idle();
        module.onDeviceInfo(info("bcs-3"));
        await(bcs::isFinishing, 20);
        assertNotNull(RalvitraSDK.getDeviceManager().getDevice("bcs-3"));
    }

    @Test
    public void bleProvisioningFailsAtTimeoutOffersResetAtBindLimitAndClosesWithoutServer() throws Exception {
        BleConfigStatusActivity bcs = open(BleConfigStatusActivity.class, config(4));
        View retry = bcs.findViewById(R.id.retry_btn);
        // Retry is still hidden at 119 s and shows after one more second, so the timeout falls at
        // 120 s from opening.
        seconds(119);
        assertNotEquals(View.VISIBLE, retry.getVisibility());
        seconds(1);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // bcs-2 is listed with "other" in the fifth argument. Its device info after a retry brings
        // up the add-limit dialog with a count of 1.
        CloudServer.putDevice("bcs-2", "AC", "ac01", true, "other", null);
        retry.performClick();
        ((ConfigEventListener) field(bcs, "configListener")).onDeviceInfo(info("bcs-2"));
        await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog, 20);
        assertEquals(bcs.getString(R.string.tip_add_max_count, 1),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());

        // With the cloud disconnected, the same device info finishes the screen instead.
        CloudServer.setConnected(false);
        ((ConfigEventListener) field(bcs, "configListener")).onDeviceInfo(info("bcs-2"));
        idle();
        assertTrue(bcs.isFinishing());
    }

    @Test
    public void provisioningPutsANetworkFixAndWithOnlyGpsOnAGpsFixIntoGlobalData() {
        // The location client is created once per process, so the phone is the one it was made with.
        LocationManager phone = (LocationManager) field(field(
                ((CloudWindowApp) RuntimeEnvironment.getApplication()).locationManager, "locationClient"), "locationManager");
        // Only the network provider is on for the first fix.
        shadowOf(phone).setProviderEnabled(NETWORK_PROVIDER, true);
        open(BleConfigStatusActivity.class, config(4));
        Location fix = new Location(NETWORK_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        shadowOf(phone).simulateLocation(fix);
        idle();
        // All four coordinates have exact binary values, so their string forms match the literals.
        assertEquals("30.5", GlobalData.latitude);
        assertEquals("114.25", GlobalData.longitude);

        // A new status screen with only GPS on must take the GPS fix.
        shadowOf(phone).setProviderEnabled(NETWORK_PROVIDER, false);
        shadowOf(phone).setProviderEnabled(GPS_PROVIDER, true);
        open(BleConfigStatusActivity.class, config(4));
        fix = new Location(GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        shadowOf(phone).simulateLocation(fix);
        idle();
        assertEquals("31.25", GlobalData.latitude);
        assertEquals("121.5", GlobalData.longitude);
    }

    @Test
    public void smartConfigDeviceAnswerAddsTheDevice() throws Exception {
        // A one-element array lets the receiver thread hand the parsed request back to the test.
        JSONObject[] request = new JSONObject[1];
        new Thread(() -> {
            try {
                DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
                // Blocks until the screen sends its config request; the answer goes back to the
                // address the request came from.
                device.receive(in);
                request[0] = new JSONObject(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
                byte[] answer = "{\"deviceId\":\"wsc-1\",\"model\":\"ac01\",\"productKey\":\"pk\",\"secretKey\":\"sk\"}"
                        .getBytes(StandardCharsets.UTF_8);
                device.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
            } catch (Exception e) {
                // This is thrown on the receiver thread only; the test then fails later, on the
                // await or on request[0].
                throw new IllegalStateException(e);
            }
        }).start();
        WifiSmartConfigStatusActivity wsc = open(WifiSmartConfigStatusActivity.class, config(4));
        await(wsc::isFinishing, 20);
        // Compared as a string, so key order counts too, and Android's JSONObject keeps keys in
        // insertion order. ssid home, pwd secret and model ac01 come from config(4).
        assertEquals("{\"cmd\":\"config\",\"model\":\"ac01\",\"ssid\":\"home\",\"pwd\":\"secret\",\"mode\":1}",
                request[0].toString());
        assertNotNull(RalvitraSDK.getDeviceManager().getDevice("wsc-1"));
        // The added device's id is passed on to the type-match screen.
        assertEquals("wsc-1", started(wsc, "app_device_type_match").getStringExtra("deviceId"));
    }

    @Test
    public void smartConfigRebindOverBleIgnoresOtherCodesAndResetsTheOpenedDevice() throws Exception {
        CloudServer.putDevice("wsc-2", "AC", "ac01", true, "other", null);
        // With oper_type 6 and a deviceId, the screen opens for wsc-2, which the server lists with
        // "other".
        WifiSmartConfigStatusActivity wsc = open(WifiSmartConfigStatusActivity.class,
                config(6).putExtra("deviceId", "wsc-2"));
        MessageDispatcher.sendMsg(2099);
        idle();
        // Message 2099 must be ignored, so retry stays hidden.
        assertNotEquals(View.VISIBLE, wsc.findViewById(R.id.retry_btn).getVisibility());
        ((ConfigEventListener) field(wsc, "bleConfigListener")).onDeviceInfo(info("wsc-2"));
        await(wsc::isFinishing, 20);
        assertNotNull(RalvitraSDK.getDeviceManager().getDevice("wsc-2"));
    }

    @Test
    public void smartConfigBindLimitAfterBleAddOffersResetThatBindsTheDevice() throws Exception {
        CloudServer.putDevice("wsc-3", "AC", "ac01", true, "other", null);
        WifiSmartConfigStatusActivity wsc = open(WifiSmartConfigStatusActivity.class, config(4));
        ((ConfigEventListener) field(wsc, "bleConfigListener")).onDeviceInfo(info("wsc-3"));
        await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog, 20);
        // The dialog's button binds wsc-3 anyway; the test awaits until the SDK holds it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
        await(() -> RalvitraSDK.getDeviceManager().getDevice("wsc-3") != null, 20);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume and makes the activity visible; idle then runs
        // what the screen posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    private static Intent config(int operType) {
        // The extras every screen reads: Wi-Fi home and secret, model ac01, add type 1 and
        // config-from 2. Only oper_type varies.
        return new Intent().putExtra("wifiSSID", "home").putExtra("wifiPwd", "secret").putExtra("deviceModel", "ac01")
                .putExtra("deviceAddType", "1").putExtra("deviceConfigFrom", 2).putExtra("oper_type", operType);
    }

    private static DeviceInfo info(String id) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceId(id);
        info.setDeviceModel("ac01");
        info.setKey("key");
        info.setTimestamp(1700000000);
        return info;
    }

    private static BleDevice ble(String name, String mac) {
        BleDevice device = new BleDevice();
        device.setName(name);
        device.setAddress(mac);
        // The model is the lower-cased part after the first underscore, so MTLINK_ac01 gives ac01;
        // a name without an underscore throws.
        device.setModel(name.split("_")[1].toLowerCase());
        return device;
    }

    private static void assertAdd(Intent intent, String model, String addType) {
        // A missing extra reads as 0 and fails.
        assertEquals(4, intent.getIntExtra("oper_type", 0));
        assertEquals(model, intent.getStringExtra("deviceModel"));
        assertEquals(addType, intent.getStringExtra("deviceAddType"));
    }

    private static Intent started(Activity activity, String route) {
        // Takes the next recorded start, in order. With none left, the intent is null and
        // getAction throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(route, intent.getAction());
        return intent;
    }

    private static String text(RecyclerView list, int position) {
        // idle lets the list lay out first, since a position that has no view holder yet gives
        // null.
        idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tv_category_name)).getText().toString();
    }

    private static void click(RecyclerView list, int position) {
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Steps the clock a second at a time, so that timers re-posted on the way run too. */
    private static void seconds(int count) {
        for (int i = 0; i < count; i++) {
            ShadowLooper.idleMainLooper(1, SECONDS);
        }
    }

    private static void idle() {
        // One 100 ms step of the main looper.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, not its superclasses; a missing
            // field fails the test as an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
