/** Stand-in for the vendor cloud SDK (replaces its push listener): what the cloud pushes to the app, on the cloud's thread. */
package com.ixritec.ralvitra;

import org.json.JSONObject;

public interface MessageListener {
    /** A device took an operation; as holds the attributes it changed. */
    void onOperateResult(String deviceId, JSONObject as);

    void onOperateError(String deviceId, String error);

    /** A device reported its whole status. */
    void onDeviceStatus(String deviceId, JSONObject as);

    /** A device of the account was unbound or reset ("unbind", "reset"). */
    void onDeviceEvent(String deviceId, String event);
}
