/*
 * Mutable holder for the identity a configured device reports: id, model, key and an int
 * timestamp, each with its own setter.
 */
package com.ralvitra.bleconfig;

public class DeviceInfo {
    private String deviceModel;
    private String deviceId;
    private int timestamp;
    private String key;
    public void setTimestamp(int timeStamp){
        this.timestamp = timeStamp;
    }
    public String getDeviceModel(){
        return this.deviceModel;
    }

    public String getKey(){
        return this.key;
    }

    public int getTimestamp(){
        return this.timestamp;
    }

    @Override
    public String toString() {
        // String concatenation prints null fields as "null"; values follow the order named in the
        // prefix.
        return "deviceId,deviceModel,timestamp,key: " + deviceId + "," + deviceModel + "," + timestamp + "," + key;
    }

    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
