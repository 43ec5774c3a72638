/** Stand-in for the vendor cloud SDK (replaces its message manager): connection, device operation and status, pushed back through the MessageListener. */
package com.ixritec.ralvitra;

import com.ixritec.ralvitra.CloudServer.Record;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {

    public void setMessageListener(MessageListener listener) {
        synchronized (CloudServer.class) {
            CloudServer.listener = listener;
        }
    }

    /** Connects; a token from an earlier sign-in resumes its account. Replies with the signed-in account or null. */
    public void connect(final String token, final Callback<String> callback) {
        CloudServer.post(new Runnable() {
            @Override
            public void run() {
                String account;
                synchronized (CloudServer.class) {
                    CloudServer.connected = true;
                    CloudServer.account = token == null ? null : CloudServer.tokens.get(token);
                    account = CloudServer.account;
                }
                callback.onSuccess(account);
            }
        });
    }

    public boolean isServerConnected() {
        synchronized (CloudServer.class) {
            return CloudServer.connected;
        }
    }

    /** Sets the device's attribute key to value; the device reports the change back. */
    public void operateDevice(final String deviceId, final String key, final String value) {
        CloudServer.post(new Runnable() {
            @Override
            public void run() {
                MessageListener listener;
                String error = null;
                JSONObject changed = new JSONObject();
                synchronized (CloudServer.class) {
                    listener = CloudServer.listener;
                    JSONObject refused = CloudServer.refuse(true);
                    Record record = CloudServer.bound(deviceId);
                    if (refused != null) {
                        error = refused.optString("msg");
                    } else if (record == null) {
                        error = "device not found";
                    } else if (!record.online) {
                        error = "device offline";
                    } else {
                        try {
                            if (record.as == null) {
                                record.as = new JSONObject();
                            }
                            record.as.put(key, value);
                            changed.put(key, value);
                        } catch (JSONException e) {
                            error = e.getMessage();
                        }
                    }
                }
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onOperateResult(deviceId, changed);
                } else {
                    listener.onOperateError(deviceId, error);
                }
            }
        });
    }

    /** An online device of the account reports its whole status; an offline one cannot answer. */
    public void queryDeviceStatus(final String deviceId) {
        CloudServer.post(new Runnable() {
            @Override
            public void run() {
                MessageListener listener;
                JSONObject as = null;
                synchronized (CloudServer.class) {
                    listener = CloudServer.listener;
                    Record record = CloudServer.bound(deviceId);
                    if (CloudServer.connected && record != null && record.online) {
                        as = CloudServer.view(record).getStatus();
                        if (as == null) {
                            as = new JSONObject();
                        }
                    }
                }
                if (listener != null && as != null) {
                    listener.onDeviceStatus(deviceId, as);
                }
            }
        });
    }
}
