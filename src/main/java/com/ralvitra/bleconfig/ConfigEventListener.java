/*
 * Public callbacks for configuration progress, found devices, model info and final device info,
 * mirroring DeviceEventListener.
 */
package com.ralvitra.bleconfig;

public interface ConfigEventListener {
    void onConfigMessage(BleNetConfig.ConfigMessage state);
    void onDeviceFound(BleDevice device);
    void onDeviceModelInfo(String deviceModel, String productKey);
    void onDeviceInfo(DeviceInfo deviceInfo);
}
