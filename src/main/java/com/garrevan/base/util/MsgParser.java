/*
 * Any parsable JSON object gives a Msg, with an empty string for each missing key. Callers must
 * therefore check the fields; a null result means only that the text was null or not a JSON
 * object.
 */
package com.garrevan.base.util;

import com.garrevan.base.domain.Msg;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgParser {

    /**
     * Parses a device event {"deviceId": ..., "officialId": "unbind" | "reset"}; null if it is not
     * such a text.
     */
    public static Msg parseMsg(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            return new Msg(json.optString("deviceId"), json.optString("officialId"));
        } catch (JSONException e) {
            return null;
        }
    }
}
