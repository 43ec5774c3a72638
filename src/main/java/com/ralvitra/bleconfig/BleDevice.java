/*
 * Holds what a scan read from one advertising device. Every field starts null and is filled
 * through setters whose names differ from the getters: setAddress feeds getMac, setModel feeds
 * getModelId and setAdvertisement feeds getDeviceId.
 */
package com.ralvitra.bleconfig;

/**
 * One advertising device found by a scan, handed to onDeviceFound.
 */
public class BleDevice {
    private String name;
    private String mac;
    /**
     * Model id as the scanner sets it; the tests take it from the part of the name after the
     * underscore, e.g. ac01.
     */
    private String modelId;
    /**
     * Wi-Fi MAC parsed from the advertisement, 12 hex digits, or null.
     */
    private String deviceId;

    public BleDevice() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * BLE MAC in colon form, e.g. 11:22:33:44:55:66.
     */
    public void setAddress(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setModel(String modelId) {
        this.modelId = modelId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setAdvertisement(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * No advertisement carries a secret key, so this is always null.
     */
    public String getSecretKey() {
        return null;
    }
}
