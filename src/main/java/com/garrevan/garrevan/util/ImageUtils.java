/*
 * Finds a device by id in DeviceService's current list and asks the product catalog for the icon
 * of its model id, passing cateUp through. An unknown id gives null without reaching the catalog.
 */
package com.garrevan.garrevan.util;

import android.graphics.Bitmap;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.domain.Device2;
import com.garrevan.garrevan.service.DeviceService;

public class ImageUtils {

    /**
     * The catalog icon of the device's model (of its category when cateUp); null if none.
     */
    public static Bitmap getDeviceIcon(String deviceId, boolean cateUp) {
        Device2 device = DeviceService.getInstance().getDevice(deviceId);
        if (device == null) {
            return null;
        }
        return ProductCatalog.getInstance().getIconBitmap(device.getModelId(), cateUp);
    }
}
