/*
 * One lazily created instance, guarded by the class lock, reports the fixed version string. It
 * writes control requests and module log lines to the debug log through Logger and keeps no state
 * of its own.
 */
package com.ralvitra.bleconfig;

/**
 * Keeps the module logs received over the log characteristic and reports the SDK version.
 */
class ModelLogManager {
    private static final String TAG = "ModelLogManager";
    private static final String VERSION = "1.0.0";
    private static ModelLogManager instance;

    private ModelLogManager() {
    }

    static synchronized ModelLogManager getInstance() {
        if (instance == null) {
            instance = new ModelLogManager();
        }
        return instance;
    }

    String getVersion() {
        return VERSION;
    }

    void sendControl(boolean led, int controlType, String value) {
        Logger.debug(TAG, "sendControl : " + led + "," + controlType + "," + value);
    }

    void saveLog(String log) {
        Logger.debug(TAG, "module log : " + log);
    }
}
