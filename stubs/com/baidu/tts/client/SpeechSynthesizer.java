/**
 * Stand-in for the Baidu TTS SDK's synthesizer: hands on to Android's TextToSpeech.
 */
package com.baidu.tts.client;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.baidu.tts.auth.AuthError;
import com.baidu.tts.auth.AuthInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_PITCH = "pitch";

    private static SpeechSynthesizer instance;

    private Context context;
    private SpeechSynthesizerListener listener;
    private final Map<String, String> params = new HashMap<>();
    private int audioStreamType;
    private TextToSpeech tts;
    private int utteranceCount;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * The platform engine takes no credentials.
     */
    public int setAppId(String appId) {
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    /**
     * Offline licence check: no licence ships with the app.
     */
    public AuthInfo auth(TtsMode mode) {
        // Always fails here, whatever the mode; the Baidu SDK checks the app's credentials and
        // licence.
        return new AuthInfo(new AuthError("no offline licence installed for mode " + mode));
    }

    public void setParam(String key, String value) {
        // Only speed and pitch are ever read, and only by initTts; speaker, volume and the model
        // files do nothing here, unlike in the Baidu SDK.
        params.put(key, value);
    }

    public void setAudioStreamType(int audioStreamType) {
        this.audioStreamType = audioStreamType;
    }

    /**
     * Creates the platform engine; 0 when it could be created.
     */
    public int initTts(TtsMode mode) {
        // mode is ignored, and the Android engine serves ONLINE and MIX alike, where the Baidu SDK
        // picks online or mixed synthesis.
        if (context == null) {
            return TextToSpeech.ERROR;
        }
        try {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                }
            });
        } catch (RuntimeException e) {
            tts = null;
            return TextToSpeech.ERROR;
        }
        // Only start, finish and error reach the listener; the Baidu SDK also reports synthesis
        // start, audio data, progress and synthesis finish.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                if (listener != null) {
                    listener.onSpeechStart(utteranceId);
                }
            }

            @Override
            public void onDone(String utteranceId) {
                if (listener != null) {
                    listener.onSpeechFinish(utteranceId);
                }
            }

            @Override
            public void onError(String utteranceId) {
                if (listener != null) {
                    listener.onError(utteranceId, new SpeechError(TextToSpeech.ERROR, "synthesis failed"));
                }
            }
        });
        // speed and pitch 5 are the platform's normal rate 1.0
        if (params.containsKey(PARAM_SPEED)) {
            tts.setSpeechRate(Float.parseFloat(params.get(PARAM_SPEED)) / 5f);
        }
        if (params.containsKey(PARAM_PITCH)) {
            tts.setPitch(Float.parseFloat(params.get(PARAM_PITCH)) / 5f);
        }
        return 0;
    }

    public int speak(String text) {
        return speak(text, null, TextToSpeech.QUEUE_FLUSH);
    }

    /**
     * Speaks each text in order with its utterance id.
     */
    public int batchSpeak(List<SpeechSynthesizeBag> bags) {
        for (SpeechSynthesizeBag bag : bags) {
            int result = speak(bag.getText(), bag.getUtteranceId(), TextToSpeech.QUEUE_ADD);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private int speak(String text, String utteranceId, int queueMode) {
        if (tts == null) {
            return TextToSpeech.ERROR;
        }
        if (utteranceId == null) {
            utteranceId = String.valueOf(utteranceCount++);
        }
        Bundle bundle = new Bundle();
        bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, audioStreamType);
        return tts.speak(text, queueMode, bundle, utteranceId);
    }

    public int stop() {
        return tts == null ? 0 : tts.stop();
    }

    public void release() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }
}
