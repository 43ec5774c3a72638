/*
 * Helpers that let Robolectric tests wait on work done on the cloud's own thread while the main
 * looper keeps running, and that prepare a known cloud state. resetCloud drains pending requests
 * before emptying the server. signInWithDevice builds on that empty state: it adds one device,
 * signs in, and waits until the device service lists it.
 */
package com.wellevan.wellevan;

import static org.junit.Assert.assertTrue;

import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.util.AccountUtils;
import com.ixritec.ralvitra.Callback;
import com.ixritec.ralvitra.CloudServer;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Waiting and cloud set-up shared by the tests. */
public final class CloudTestSupport {

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the cloud's thread, running the main looper meanwhile. */
    public static void await(BooleanSupplier done) {
        await(done, 0);
    }

    /** The same, stepping the main looper's clock by stepMillis each round. */
    public static void await(BooleanSupplier done, long stepMillis) {
        // At most 500 rounds of about 10 ms each, roughly five seconds plus looper time. With
        // stepMillis 0 the looper clock never advances, so only tasks already due run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            sleep(10);
        }
        // One last idle delivers results posted in the final round; the assert then fails the test
        // if done never became true.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the cloud has served every request made so far, then runs the main looper. */
    public static void drain() {
        CountDownLatch served = new CountDownLatch(1);
        // Either callback counts down, so a failure answer still ends the wait; the request serves
        // only as a marker queued behind the earlier ones, and its argument is not otherwise used.
        RalvitraSDK.getDeviceManager().getModelMapInfo("", new Callback<DeviceModelMapInfo>() {
            public void onSuccess(DeviceModelMapInfo info) {
                served.countDown();
            }

            public void onFailure(JSONObject error) {
                served.countDown();
            }
        });
        try {
            // A cloud that never answers fails the test after ten seconds instead of hanging it.
            assertTrue(served.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the start-up requests finish, then empties the cloud and connects again. */
    public static void resetCloud() {
        // Draining first keeps requests sent at start-up from landing after the reset and
        // refilling the cleared state.
        drain();
        CloudServer.reset();
        CloudServer.setConnected(true);
        DeviceService.getInstance().clear();
        ShadowLooper.idleMainLooper();
    }

    /** Alice owns one air conditioner and is signed in. */
    public static void signInWithDevice() {
        CloudServer.putDevice("ac-1", "Living room", "ac01", true, "alice", null);
        AccountUtils.setToken("t");
        ProductAdapterHelper.login("alice", "pw");
        // Login completes asynchronously, so the device list is polled until exactly the one
        // device has arrived.
        await(() -> DeviceService.getInstance().getDevices().size() == 1);
    }
}
