/*
 * Holds the signed-in account's device list in one shared instance and keeps it current from cloud
 * SDK callbacks. connect registers the push listener and, once the server accepts the stored
 * token, runs refresh. refresh and reload fetch the list, rebuild it through setDevices, then
 * announce it through MessageDispatcher ids such as 2003; clear empties it on sign-out. Pushes
 * from the listener update the status JSON of devices already in the list and are forwarded as
 * dispatcher messages. Every path replaces the devices field with a new read-only list, while the
 * Device2 objects inside are reused and changed in place.
 */
package com.garrevan.garrevan.service;

import com.garrevan.base.core.MessageDispatcher;
import com.garrevan.base.domain.Device2;
import com.garrevan.base.util.AppSettings;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.util.AccountUtils;
import com.ixritec.ralvitra.Callback;
import com.ixritec.ralvitra.MessageListener;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Device;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The signed-in account's devices, kept in step with the cloud. Turns the cloud's replies and pushes into
 * dispatcher messages.
 */
public class DeviceService {
    private static final String TAG = "DeviceService";
    /**
     * Created eagerly; every caller shares this one list and listener.
     */
    private static final DeviceService instance = new DeviceService();

    /** Replaced as a whole on every load, so readers on any thread see a complete list. */
    private volatile List<Device2> devices = Collections.emptyList();

    /**
     * Receives cloud pushes once connect has registered it. Operate results and events for ids not
     * in the list are still forwarded, but status pushes for them are dropped.
     */
    private final MessageListener listener = new MessageListener() {
        @Override
        public void onOperateResult(String deviceId, JSONObject as) {
            Device2 device = getDevice(deviceId);
            try {
                if (device != null) {
                    // Merges the reported attributes into the stored status under the key as,
                    // creating both objects when absent; the stored as object is edited in place.
                    // For example, stored {"as":{"a":1,"b":2}} plus a push of {"b":3} gives
                    // {"as":{"a":1,"b":3}}.
                    JSONObject status = device.getStatus() == null ? new JSONObject() : device.getStatus();
                    JSONObject current = status.optJSONObject("as") == null ? new JSONObject() : status.optJSONObject("as");
                    Iterator<String> keys = as.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        current.put(key, as.get(key));
                    }
                    // Puts the merged object back, which matters when current or status was newly
                    // created above.
                    status.put("as", current);
                    device.setStatus(status);
                }
                // Sent even for an unknown device, carrying the sender id and only the newly
                // reported attributes, not the merged state.
                JSONObject result = new JSONObject();
                result.put("from", deviceId);
                result.put("as", as);
                MessageDispatcher.sendMsg(R.id.receive_opt_result, result.toString());
            } catch (JSONException e) {
                // A failed put or get stops the merge and reports the exception text under the
                // error id instead of a result.
                MessageDispatcher.sendMsg(R.id.receive_opt_result_err, e.getMessage());
            }
        }

        @Override
        public void onOperateError(String deviceId, String error) {
            MessageDispatcher.sendMsg(R.id.receive_opt_result_err, error);
        }

        @Override
        public void onDeviceStatus(String deviceId, JSONObject as) {
            Device2 device = getDevice(deviceId);
            if (device != null) {
                // A status push replaces the whole status instead of merging, wrapped as {"as":
                // ...} like the stored form; the message carries only the device id.
                device.setStatus(wrap(as));
                MessageDispatcher.sendMsg(R.id.dev_status_recive, deviceId);
            }
        }

        @Override
        public void onDeviceEvent(String deviceId, String event) {
            JSONObject msg = new JSONObject();
            try {
                msg.put("deviceId", deviceId);
                msg.put("officialId", event);
            } catch (JSONException e) {
                LogUtils.error(TAG, e.getMessage());
            }
            // If building the JSON failed, the error is logged and the partly filled object is
            // still sent.
            MessageDispatcher.sendMsg(9017, msg.toString());
        }
    };

    public static DeviceService getInstance() {
        return instance;
    }

    /**
     * Connects to the cloud (app start); a stored token signs in again and loads the devices.
     */
    public void connect() {
        // The listener is set before connecting, so it is in place for pushes from this
        // connection.
        RalvitraSDK.getMessageManager().setMessageListener(listener);
        // When nobody is signed in, getToken gives null and that null is passed on as is.
        RalvitraSDK.getMessageManager().connect(AccountUtils.getToken(), new Callback<String>() {
            @Override
            public void onSuccess(String account) {
                // Connection state is kept in a shared flag; a failure clears it.
                AppSettings.serverConnected = true;
                // Devices are loaded only when the connection reports an account.
                if (account != null) {
                    refresh();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                AppSettings.serverConnected = false;
                LogUtils.error(TAG, error.optString("msg"));
            }
        });
    }

    public List<Device2> getDevices() {
        return devices;
    }

    /**
     * Linear scan by id over the list read when the loop starts; a null id or no match gives null.
     */
    public Device2 getDevice(String id) {
        if (id == null) {
            return null;
        }
        for (Device2 device : devices) {
            if (id.equals(device.getId())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Reloads the devices and the unread count of official messages: 2003 then 2021, or 2022 with the error.
     */
    public void refresh() {
        // Devices load first, then the unread count; if the devices fail, only 2022 is sent and no
        // 2003 follows.
        RalvitraSDK.getDeviceManager().getDevices(new Callback<List<Device>>() {
            @Override
            public void onSuccess(List<Device> result) {
                setDevices(result);
                RalvitraSDK.getAccountManager().getUnreadCount("typeOfficial", new Callback<Integer>() {
                    @Override
                    public void onSuccess(Integer count) {
                        // The count is stored under typeOfficial before screens are told, so
                        // receivers of 2021 can read it.
                        CommonUtils.putInt("typeOfficial", count);
                        MessageDispatcher.sendMsg(2003);
                        MessageDispatcher.sendMsg(2021);
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        // The device list is already replaced, so 2003 still goes out although the
                        // count failed.
                        MessageDispatcher.sendMsg(2003);
                        MessageDispatcher.sendMsg(2022, error.optString("msg"));
                    }
                });
            }

            @Override
            public void onFailure(JSONObject error) {
                MessageDispatcher.sendMsg(2022, error.optString("msg"));
            }
        });
    }

    /**
     * Reloads the devices after a change: 2005 with addedId (when given), then 2003.
     */
    public void reload(final String addedId) {
        RalvitraSDK.getDeviceManager().getDevices(new Callback<List<Device>>() {
            @Override
            public void onSuccess(List<Device> result) {
                setDevices(result);
                // A null addedId means a plain reload; 2005 comes before 2003, and both come after
                // the list is replaced.
                if (addedId != null) {
                    MessageDispatcher.sendMsg(2005, addedId);
                }
                MessageDispatcher.sendMsg(2003);
            }

            @Override
            public void onFailure(JSONObject error) {
                // A failure only logs and sends no message, so screens keep the old list.
                LogUtils.error(TAG, error.optString("msg"));
            }
        });
    }

    /**
     * Drops the devices (signed out): 2003.
     */
    public void clear() {
        // Swapping in the shared empty list, instead of clearing, leaves any list a reader already
        // holds unchanged.
        devices = Collections.emptyList();
        MessageDispatcher.sendMsg(2003);
    }

    /** Devices already known keep their object, so screens holding one see the new state. */
    private void setDevices(List<Device> result) {
        // Builds the new list in cloud order. getDevice here still searches the old list, so an id
        // seen before keeps its old object, and devices missing from result are dropped.
        List<Device2> list = new ArrayList<Device2>();
        for (Device cloudDevice : result) {
            Device2 device = getDevice(cloudDevice.getId());
            if (device == null) {
                device = new Device2(cloudDevice.getId(), cloudDevice.getName(), cloudDevice.getModelId());
            }
            device.setName(cloudDevice.getName());
            device.setOnline(cloudDevice.isOnline());
            // A device the cloud sends without status loses any earlier status instead of keeping
            // it.
            device.setStatus(cloudDevice.getStatus() == null ? null : wrap(cloudDevice.getStatus()));
            device.setShared(cloudDevice.isShared());
            device.setOwner(cloudDevice.isOwner());
            list.add(device);
        }
        // Published only once complete and read-only, so getDevices callers cannot change it.
        devices = Collections.unmodifiableList(list);
    }

    /**
     * Produces the stored status shape {"as": attributes}; a failed put is logged and the empty
     * object is returned.
     */
    private static JSONObject wrap(JSONObject as) {
        JSONObject status = new JSONObject();
        try {
            status.put("as", as);
        } catch (JSONException e) {
            LogUtils.error(TAG, e.getMessage());
        }
        return status;
    }
}
