/*
 * Static facade over the speech manager singleton. init stores the context, the grammar path and
 * the device-config folder in static fields and then initializes the manager. Every other call
 * either forwards to that singleton or returns stored state. All state is static and shared by
 * every caller, so the getters return null until init has run. The event listener is kept here,
 * not handed to the manager, and is read back through getEventListener.
 */
package com.ixritec.voice;

import android.content.Context;
import android.util.Pair;

import com.ixritec.voice.dto.Keyword;
import com.ixritec.voice.model.Scene;
import com.ixritec.voice.speech.SpeechManager;

import java.util.List;

/**
 * 语音控制sdk
 */
public class VoiceSDK {
    /**
     * Set only by init. Later init calls overwrite them without any check.
     */
    private static Context context;
    private static String grammarPath;
    private static String deviceConfigDir;

    /**
     * Type codes compared against Command's type field; TYPE_NUMBER also picks which value
     * Command.getStatusValue returns.
     */
    public static final int TYPE_FIXED_VALUE = 1;
    /**
     * Command.formatFinishTip substitutes the value placeholder only when type equals TYPE_NUMBER and
     * step is -1.
     */
    public static final int TYPE_NUMBER = 2;
    public static final int TYPE_ENUM = 3;
    /**
     * Used by Command.formatFinishTip as regex patterns for replaceFirst; '#' and letters have no
     * special regex meaning, so they match literally.
     */
    public static final String DEVICE_NAME_PLACEHOLDER = "#deviceName#";
    public static final String VALUE_PLACEHOLDER = "#value#";
    public static final String GRAMMAR_FILE_NAME = "baidu_speech_grammar.bsg";

    /**
     * A single listener slot: setEventListener replaces any earlier one, and passing null clears
     * it.
     */
    private static IVoiceEventListener eventListener;

    /**
     * 初始化SDK
     */
    public static void init(Context context, String grammarPath, String deviceConfigDir) {
        // The fields are assigned before the manager is initialized, so anything read through
        // these getters during that init already sees the new values.
        VoiceSDK.grammarPath = grammarPath;
        VoiceSDK.deviceConfigDir = deviceConfigDir;
        VoiceSDK.context = context;
        SpeechManager.getInstance().init(context);
    }

    /**
     * 设置关键词
     * @param keywords
     */
    public static void setKeywords(List<Keyword> keywords) {
        // Hands the whole list over in one call, whereas addKeyword passes a single keyword.
        SpeechManager.getInstance().refreshDeviceConfigs(keywords);
    }

    public static void reinitTtsIfFailed() {
        SpeechManager.getInstance().reinitTtsIfFailed();
    }

    /**
     * 添加关键词
     * @param keyword
     */
    public static void addKeyword(Keyword keyword) {
        SpeechManager.getInstance().updateDeviceConfig(keyword);
    }

    /**
     * 播放对应关键词的配音
     */
    public static void speak(String keyword) {
        SpeechManager.getInstance().speak(keyword);
    }

    /**
     * 批量播放对应关键词的配音
     */
    public static void batchSpeak(List<Pair<String, String>> keywordPairs) {
        SpeechManager.getInstance().batchSpeak(keywordPairs);
    }

    /**
     * 结束录音，引擎随后识别录到的语音并送回结果
     */
    public static void stopRecording() {
        SpeechManager.getInstance().stopAsr();
    }

    public static void stopSpeaking() {
        SpeechManager.getInstance().stopTts();
    }

    /**
     * 停止识别和合成并销毁
     */
    public static void stopEngine() {
        // Both recognition and synthesis are stopped before destroy is called.
        SpeechManager.getInstance().stopAsr();
        SpeechManager.getInstance().stopTts();
        SpeechManager.getInstance().destroy();
    }

    /**
     * 开始语音识别
     */
    public static void startRecording() {
        SpeechManager.getInstance().startAsr();
    }

    /**
     * 设置语音事件监听，监听合成状态和识别状态
     */
    public static void setEventListener(IVoiceEventListener eventListener) {
        VoiceSDK.eventListener = eventListener;
    }

    /**
     * 取消语音识别
     */
    public static void cancelRecognition() {
        SpeechManager.getInstance().cancelAsr();
    }

    public static IVoiceEventListener getEventListener() {
        return eventListener;
    }

    public static Context getContext() {
        return context;
    }

    public static String getGrammarPath() {
        return grammarPath;
    }

    public static String getDeviceConfigDir() {
        return deviceConfigDir;
    }

    /**
     * Returns the manager's list as is; nothing is copied here.
     */
    public static List<Scene> getScenes() {
        return SpeechManager.getInstance().getDeviceConfigs();
    }

    public interface IVoiceEventListener {
        enum RecognizeStatus {
            RECOGNIZE_ORIGIN_WORDS, // 识别结果
            RECOGNIZE_NO_VOICE,
            NO_PERMISSION,          // 无权限
            RECOGNIZE_FAIL,
            RECOGNIZE_SUCCESS,      // 识别成功
            RECOGNIZE_ERROR,        // 识别错误
            RECOGNIZE_OFFLINE_ERROR // 离线识别错误
        }

        enum SynthetiseStatus{
            SYNTHETISE_INIT_START,
            SYNTHETISE_INIT_SUCCESS,
            SYNTHETISE_INIT_FAIL,
            SYNTHETISE_START,
            SYNTHETISE_SUCCESS,
            SYNTHETISE_FAIL
        }

        /**
         * The payload is typed as Object, so a listener must cast it according to the status it
         * receives.
         */
        void onRecognizeStatus(RecognizeStatus status, Object object);

        void onSynthetiseStatus(SynthetiseStatus status);
    }


}
