/** Stand-in for the Baidu TTS SDK's licence check result. */
package com.baidu.tts.auth;

public class AuthInfo {
    private final AuthError ttsError;

    /**
     * @param ttsError null when the check passed
     */
    public AuthInfo(AuthError ttsError) {
        this.ttsError = ttsError;
    }

    public boolean isSuccess() {
        return ttsError == null;
    }

    public AuthError getTtsError() {
        return ttsError;
    }
}
