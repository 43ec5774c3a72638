package com.ixritec.voice.model;

import com.baidu.tts.client.TtsMode;

/**
 * 语音合成配置
 */
public class TtsConfig {
    /**
     * Online synthesis: no offline voice models ship with the app.
     */
    public static final TtsMode TTS_MODE = TtsMode.ONLINE;
}
