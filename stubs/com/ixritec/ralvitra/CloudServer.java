/**
 * Stand-in for the vendor cloud SDK (replaces the remote cloud service behind it): the cloud, in memory. Requests run
 * one after another on the cloud's own thread; the host (a run or a test) plays the outside world through the public
 * methods (devices in the field, module model map, official messages, connection).
 */
package com.ixritec.ralvitra;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CloudServer {
    /** System property: folder holding the product packages (<tid>.json, images/, <modelId>/baidu_speech_config.txt). */
    public static final String DATA_DIR_PROPERTY = "ralvitra.dataDir";

    static final int CODE_BAD_REQUEST = 400;
    static final int CODE_NOT_SIGNED_IN = 401;
    static final int CODE_NOT_FOUND = 404;
    static final int CODE_NOT_CONNECTED = 503;
    static final int CODE_BIND_LIMIT = 20069;

    /** A device as the cloud knows it; accounts.get(0) is the owner, the others share it. */
    static class Record {
        String id;
        String name;
        String modelId;
        boolean online;
        JSONObject as;
        final List<String> accounts = new ArrayList<String>();
    }

    static class Note {
        String type;
        String text;
        boolean read;
    }

    /** Result of one request, worked out under the cloud's lock and delivered after it. */
    abstract static class Job<T> implements Runnable {
        private final Callback<T> callback;
        private final boolean needAccount;

        Job(Callback<T> callback, boolean needAccount) {
            this.callback = callback;
            this.needAccount = needAccount;
        }

        /** Returns the result, or throws Refusal. Runs holding the cloud's lock. */
        abstract T serve() throws Refusal;

        @Override
        public void run() {
            T result = null;
            JSONObject error;
            synchronized (CloudServer.class) {
                error = refuse(needAccount);
                if (error == null) {
                    try {
                        result = serve();
                    } catch (Refusal refusal) {
                        error = refusal.error;
                    }
                }
            }
            if (error == null) {
                callback.onSuccess(result);
            } else {
                callback.onFailure(error);
            }
        }
    }

    static class Refusal extends Exception {
        final JSONObject error;

        Refusal(int code, String msg) {
            super(msg);
            error = error(code, msg);
        }
    }

    static final Map<String, Record> devices = new LinkedHashMap<String, Record>();
    static final Map<String, String> tokens = new HashMap<String, String>();
    static final Map<String, String> shareKeys = new HashMap<String, String>();
    static final Map<String, DeviceModelMapInfo> modelMap = new HashMap<String, DeviceModelMapInfo>();
    static final List<Note> notes = new ArrayList<Note>();
    static final List<String> feedback = new ArrayList<String>();
    /** Accounts one device may be bound to. */
    static final int bindLimit = 1;
    static boolean connected;
    /** The signed-in account; null when signed out. */
    static String account;
    static MessageListener listener;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "cloud");
            thread.setDaemon(true);
            return thread;
        }
    });

    static void post(Runnable job) {
        worker.execute(job);
    }

    static File dataDir() {
        return new File(System.getProperty(DATA_DIR_PROPERTY, "stubs"));
    }

    static JSONObject error(int code, String msg) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return error;
    }

    /** The error a request meets before it is served (no connection, nobody signed in), else null. */
    static JSONObject refuse(boolean needAccount) {
        if (!connected) {
            return error(CODE_NOT_CONNECTED, "server not connected");
        }
        if (needAccount && account == null) {
            return error(CODE_NOT_SIGNED_IN, "not signed in");
        }
        return null;
    }

    /** The device when it is bound to the signed-in account, else null. */
    static Record bound(String deviceId) {
        Record record = deviceId == null ? null : devices.get(deviceId);
        return record != null && account != null && record.accounts.contains(account) ? record : null;
    }

    static Device view(Record record) {
        int index = record.accounts.indexOf(account);
        JSONObject as = null;
        if (record.as != null) {
            try {
                as = new JSONObject(record.as.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Device(record.id, record.name, record.modelId, record.online, as, index == 0, index > 0);
    }

    // ---- host side -------------------------------------------------------------------------

    /**
     * Puts a device into the cloud, or replaces what the cloud knows of it. owner null leaves it unbound (a device in
     * the field that a later add binds); as is its status, or null for none yet.
     */
    public static synchronized void putDevice(String id, String name, String modelId, boolean online, String owner,
                                              JSONObject as) {
        Record record = new Record();
        record.id = id;
        record.name = name;
        record.modelId = modelId;
        record.online = online;
        record.as = as;
        if (owner != null) {
            record.accounts.add(owner);
        }
        devices.put(id, record);
    }

    /** A module id (third-party id) maps to a product model and its PIN. */
    public static synchronized void putModelMap(String moduleId, String model, String pin) {
        modelMap.put(moduleId, new DeviceModelMapInfo(model, pin));
    }

    /** A new unread message of the given type (e.g. "typeOfficial"). */
    public static synchronized void addMessage(String type, String text) {
        Note note = new Note();
        note.type = type;
        note.text = text;
        notes.add(note);
    }

    /** Feedback texts received so far. */
    public static synchronized List<String> getFeedback() {
        return new ArrayList<String>(feedback);
    }

    /** Takes the server up or down; the app connects again with MessageManager.connect. */
    public static synchronized void setConnected(boolean up) {
        connected = up;
    }

    /** Forgets everything (devices, accounts, keys, messages, feedback) and disconnects. */
    public static synchronized void reset() {
        devices.clear();
        tokens.clear();
        shareKeys.clear();
        modelMap.clear();
        notes.clear();
        feedback.clear();
        connected = false;
        account = null;
    }
}
