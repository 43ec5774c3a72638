/** Stand-in for the vendor cloud SDK (replaces its request callback): the reply to one cloud request, called on the cloud's thread. */
package com.ixritec.ralvitra;

import org.json.JSONObject;

public interface Callback<T> {
    void onSuccess(T result);

    /** error = {"code": int, "msg": text} plus request-specific fields (e.g. "bindLimit"). */
    void onFailure(JSONObject error);
}
