/*
 * The id and model are fixed at construction, while the name, flags and status can change.
 * needQueryStatus depends only on the status field, so setting the status back to null makes the
 * device need a query again.
 */
package com.garrevan.base.domain;

import org.json.JSONObject;

/**
 * A device of the signed-in account.
 */
public class Device2 {
    private final String id;
    private final String modelId;
    private String name;
    private boolean online;
    private boolean localOnline;
    private JSONObject status;
    private boolean shared;
    private boolean owner;

    public Device2(String id, String name, String modelId) {
        this.id = id;
        this.name = name;
        this.modelId = modelId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelId() {
        return modelId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isLocalOnline() {
        return localOnline;
    }

    /**
     * {"as": {attribute: value}}, or null while no status has been reported.
     */
    public JSONObject getStatus() {
        return status;
    }

    public void setStatus(JSONObject status) {
        this.status = status;
    }

    /**
     * True only for a null status; an empty JSON object counts as a status and needs no query.
     */
    public boolean needQueryStatus() {
        return status == null;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }
}
