/** Stand-in for the vendor cloud SDK (replaces its device bean): the cloud's record of a device as the signed-in account sees it. */
package com.ixritec.ralvitra.bean.export;

import org.json.JSONObject;

public class Device {
    private final String id;
    private final String name;
    private final String modelId;
    private final boolean online;
    private final JSONObject status;
    private final boolean owner;
    private final boolean shared;

    public Device(String id, String name, String modelId, boolean online, JSONObject status, boolean owner, boolean shared) {
        this.id = id;
        this.name = name;
        this.modelId = modelId;
        this.online = online;
        this.status = status;
        this.owner = owner;
        this.shared = shared;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getModelId() {
        return modelId;
    }

    public boolean isOnline() {
        return online;
    }

    /** The device's attributes ("as"); null while the cloud has none. */
    public JSONObject getStatus() {
        return status;
    }

    public boolean isOwner() {
        return owner;
    }

    public boolean isShared() {
        return shared;
    }
}
