/*
 * Shared constants: two mode numbers, a device model code, and default device name, product key
 * and secret strings.
 */
package com.ralvitra.bleconfig;

public final class BleConstants {
    public static final int MODE_PRIMARY = 1;
    public static final int MODE_SECONDARY = 2;

    public static final String DEVICE_MODEL_HUM = "HUM";

    public static final String DEFAULT_DEVICE_NAME = "MTLINK";
    public static final String DEFAULT_PRODUCT_KEY = "yhsqgg";
    public static final String DEFAULT_SECRET = "yhsqgg";
}
