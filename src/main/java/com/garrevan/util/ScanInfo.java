/*
 * Holds the four strings a smart-config device answers with. They are set once in the constructor
 * and only read afterwards; nothing is checked, so any of them may be null.
 */
package com.garrevan.util;

/**
 * A smart-config device's answer: the id it joined the cloud with, its model and its keys.
 */
public class ScanInfo {
    private String deviceId;
    private String model;
    private String productKey;
    private String secretKey;

    /**
     * The argument order is id, model, product key, secret key; all four are Strings, so a call
     * with two of them swapped still compiles.
     */
    public ScanInfo(String deviceId, String model, String productKey, String secretKey) {
        this.deviceId = deviceId;
        this.model = model;
        this.productKey = productKey;
        this.secretKey = secretKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getModel() {
        return model;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
