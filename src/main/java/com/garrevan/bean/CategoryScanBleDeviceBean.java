/*
 * The category, MAC and id are set at construction. The config type and parent category come later
 * through setters and are null until then. A caller must set both before it uses them for Wi-Fi
 * setup or for grouping the device.
 */
package com.garrevan.bean;

import com.ixritec.ralvitra.bean.export.Category;

/**
 * One BLE device found by a scan: the catalog leaf it matched, its BLE MAC, the config type
 * handed to Wi-Fi setup and the category it is shown under.
 */
public class CategoryScanBleDeviceBean {
    private Category category;
    private String deviceMac;
    private String deviceId;
    private String typeForConfig;
    private Category parentCategory;

    public CategoryScanBleDeviceBean(Category category, String deviceMac, String deviceId) {
        this.category = category;
        this.deviceMac = deviceMac;
        this.deviceId = deviceId;
    }

    public Category getCategory() {
        return category;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getTypeForConfig() {
        return typeForConfig;
    }

    public void setTypeForConfig(String typeForConfig) {
        this.typeForConfig = typeForConfig;
    }

    public Category getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(Category parentCategory) {
        this.parentCategory = parentCategory;
    }
}
