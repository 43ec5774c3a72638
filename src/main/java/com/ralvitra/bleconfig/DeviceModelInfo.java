/*
 * Plain holder for a device model name and its PIN. Both stay null until set, and nothing here
 * checks their format.
 */
package com.ralvitra.bleconfig;

/**
 * Model and model PIN from the cloud, handed in with BleNetConfig.sendDeviceModelInfo.
 */
public class DeviceModelInfo {
    private String deviceModel;
    private String devicePin;

    public DeviceModelInfo() {
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDevicePin(String devicePin) {
        this.devicePin = devicePin;
    }

    public String getDevicePin() {
        return devicePin;
    }
}
