/*
 * Robolectric tests of the share screen for Alice's device ac-1. Each test empties the cloud and
 * signs Alice in, opens the screen with the device id as extra, and waits for the QR code image to
 * show. One test checks that the code renews and that a device reset closes the screen. The other
 * feeds the shown bitmap to a second account's scanner and checks the device is added there as
 * shared.
 */
package com.wellevan.wellevan;

import static com.wellevan.wellevan.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.garrevan.base.domain.Device2;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.CategoryListActivityNew;
import com.garrevan.garrevan.view.ScanCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareDeviceActivityTest {

    @Before
    public void setUp() {
        CloudTestSupport.resetCloud();
        CloudTestSupport.signInWithDevice();
    }

    /**
     * Throws if the view holds no drawable or one that is not a BitmapDrawable.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void qrCodeRenewsOnRetryAndScreenClosesOnReset() {
        ActivityController<ShareDeviceActivity> share = Robolectric.buildActivity(ShareDeviceActivity.class,
                new Intent().putExtra("deviceId", "ac-1")).setup();
        ImageView code = share.get().findViewById(R.id.code);
        await(() -> code.getVisibility() == View.VISIBLE);
        Bitmap first = shown(code);
        share.get().findViewById(R.id.btn_code_share).performClick();
        // Reference inequality is the check: a renewed code must be a new Bitmap object, whatever
        // its pixels.
        await(() -> shown(code) != first);

        assertFalse(share.get().isFinishing());
        // A reset of ac-1 from outside the screen must make the open share screen finish by
        // itself.
        ProductAdapterHelper.resetDevice("ac-1", "key", "0");
        await(share.get()::isFinishing);
        share.destroy();
    }

    @Test
    public void scanIconOpensTheScannerAndTheSharedCodeAddsTheDeviceToASecondAccount() {
        ActivityController<ShareDeviceActivity> share = Robolectric.buildActivity(ShareDeviceActivity.class,
                new Intent().putExtra("deviceId", "ac-1")).setup();
        ImageView code = share.get().findViewById(R.id.code);
        await(() -> code.getVisibility() == View.VISIBLE);

        // Signing in as Bob replaces Alice's session; his empty device list shows the switch is
        // done.
        ProductAdapterHelper.login("bob", "pw");
        await(() -> DeviceService.getInstance().getDevices().isEmpty());
        ActivityController<CategoryListActivityNew> category = Robolectric.buildActivity(CategoryListActivityNew.class).setup();
        category.get().findViewById(R.id.img_scan).performClick();
        Intent opened = shadowOf(category.get()).getNextStartedActivity();
        assertEquals("app_scan_code", opened.getAction());
        ActivityController<ScanCodeActivity> scan = Robolectric.buildActivity(ScanCodeActivity.class, opened).setup();
        // The share screen's image is fed to the scanner as a camera frame; a non-null result
        // means it decoded, and the scanner then finishes once the device is added.
        assertNotNull(scan.get().onFrame(shown(code)));
        await(scan.get()::isFinishing);
        Device2 device = DeviceService.getInstance().getDevices().get(0);
        assertEquals("ac-1", device.getId());
        // Bob holds ac-1 as a shared device, not as its owner.
        assertTrue(device.isShared());
        scan.destroy();
        category.destroy();
        share.destroy();
    }
}
