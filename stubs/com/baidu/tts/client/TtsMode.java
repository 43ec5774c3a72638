/** Stand-in for the Baidu TTS SDK's synthesis modes (online, or mixed with offline models). */
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE,
    MIX
}
