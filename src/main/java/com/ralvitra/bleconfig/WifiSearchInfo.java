/*
 * Mutable holder for the search packet's model, 16-bit flags and 32-bit id, shared between the
 * protocol's search scheduling and its packet building.
 */
package com.ralvitra.bleconfig;

/**
 * <p>设备搜索信息
 */

public class WifiSearchInfo {
    private String deviceModel;
    private short searchFlags = 0;
    private int deviceId;

    public String getDeviceModel() {
        return deviceModel;
    }

    public short getSearchFlags() {
        return searchFlags;
    }

    /**
     * Clears model and id but keeps searchFlags; startPeriodicSearch sets the flags to 0 itself.
     */
    public void reset() {
        deviceModel = null;
        deviceId = 0;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setSearchFlags(short searchFlags) {
        this.searchFlags = searchFlags;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }
}
