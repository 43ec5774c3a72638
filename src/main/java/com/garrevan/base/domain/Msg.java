/*
 * An immutable pair of strings built by MsgParser; either field is an empty string when the event
 * text lacks that key.
 */
package com.garrevan.base.domain;

/**
 * A device event: the device id and what happened to it ("unbind", "reset").
 */
public class Msg {
    private final String deviceId;
    private final String officialId;

    public Msg(String deviceId, String officialId) {
        this.deviceId = deviceId;
        this.officialId = officialId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getOfficialId() {
        return officialId;
    }
}
