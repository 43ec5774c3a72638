/** Stand-in for the Baidu TTS SDK's licence error: says why the offline licence check failed. */
package com.baidu.tts.auth;

public class AuthError {
    private final String detailMessage;

    public AuthError(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
