/*
 * Drives voice control through the Baidu speech SDK: an "asr" EventManager handles recognition
 * with an offline keyword grammar and online UNIT bots, and a SpeechSynthesizer speaks replies.
 * init must run before anything else. It stores the paths, creates the event manager and registers
 * a listener for asr.finish, unit.finish, asr.partial and asr.exit. It then loads the offline
 * grammar, builds the recognition parameters and initializes speech output. Results from both
 * recognition paths are matched by domain and intent against per-device Scene configs read from
 * files, turned into Command lists and reported to VoiceSDK's listener. The shared recognized
 * flag, reset by startAsr, lets the first match win and makes asr.exit report a failure when
 * nothing matched.
 */
package com.ixritec.voice.speech;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Pair;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.tts.auth.AuthInfo;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizeBag;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.TextUtil;
import com.ixritec.voice.VoiceSDK;
import com.ixritec.voice.model.OfflineResource;
import com.ixritec.voice.model.Scene;
import com.ixritec.voice.model.Step;
import com.ixritec.voice.model.TtsConfig;
import com.ixritec.voice.dto.Command;
import com.ixritec.voice.dto.Keyword;
import com.ixritec.voice.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 百度语音识别与合成管理类
 */
public class SpeechManager {

    /**
     * True once a match or a handled error has been reported in the current session. startAsr
     * resets it; the result loops stop on it, and asr.exit reports RECOGNIZE_FAIL only while it is
     * still false.
     */
    private boolean recognized;

    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile SpeechManager instance;

    /**
     * Null until initTts runs, and null again after destroy or while reinitTtsIfFailed rebuilds
     * it; speak, batchSpeak and stopTts check for null before use.
     */
    private SpeechSynthesizer mSpeechSynthesizer;

    // TTS
    protected String ttsText;

    private Context context;
    /**
     * Created in init; every recognition method sends its command through it, so none of them may
     * be called before init.
     */
    private EventManager eventManager;
    /**
     * One Scene per device model, created empty in init and filled by refreshDeviceConfigs,
     * updateDeviceConfig and addDeviceConfig; matchConfigs scans it for every result.
     */
    private List<Scene> deviceConfigs;
    private EventListener eventListener;
    /**
     * Distinct bot ids taken from loaded configs; each new id rebuilds asrParams, so the
     * bot_session_list sent by the next startAsr includes it.
     */
    private List<String> botIds = new ArrayList<>();
    /**
     * @description 常量
     */
    private static final String TAG = "a";
    /**
     * Each device's config is read from deviceConfigDir/<dirName>/ under this name by
     * loadDeviceConfig.
     */
    private final String CONFIG_FILE_NAME = "baidu_speech_config.txt";
    private final String SUB_ERROR_KEY = "sub_error";
    private final String ERRNO_KEY = "errno";
    private final String BOT_SESSION_LIST_KEY = "bot_session_list";
    private final String BOT_ID_KEY = "bot_id";
    private final String UNIT_RESPONSE_KEY = "unit_response";
    private final String RESPONSE_KEY = "response";
    private final String SCHEMA_KEY = "schema";
    private final String QU_RES_KEY = "qu_res";
    private final String RAW_QUERY_KEY = "raw_query";
    private final String INTENT_KEY = "intent";
    private final String OBJECT_KEY = "object";
    private final String MINUS_KEY = "minus";
    private final String SLOTS_KEY = "slots";
    private final String USER_VALUE_KEY = "user_value";
    private final String NAME_KEY = "name";
    private final String ORIGINAL_WORD_KEY = "original_word";
    private final String NORMALIZED_WORD_KEY = "normalized_word";
    private final String AID_KEY = "aid";
    private final String VALUE_KEY = "value";
    private final String RESP_AID_KEY = "resp_aid";
    private final String RESP_VALUE_KEY = "resp_value";
    private final String TYPE_KEY = "type";
    private final String ENUM_VALUE_KEY = "enum_value";
    private final String MAX_KEY = "max";
    private final String MIN_KEY = "min";
    private final String GREATER_TIP_KEY = "greater_tip";
    private final String LESS_TIP_KEY = "less_tip";
    private final String STEP_KEY = "step";
    private final String CHANGE_TYPE_KEY = "change_type";
    private final String FINISH_TIP_KEY = "finish_tip";
    private final String RESULT_TYPE_KEY = "result_type";
    private final String BEST_RESULT_KEY = "best_result";
    private final String ORIGIN_RESULT_KEY = "origin_result";
    private final String RESULT_KEY = "result";
    private final String WORD_KEY = "word";
    private final String RESULTS_NLU_KEY = "results_nlu";
    private final String DOMAIN_KEY = "domain";
    private final String RESULTS_KEY = "results";
    private final String CONFIG_KEY = "config";
    /**
     * handleUnitSchema splits an online intent at the first occurrence of this separator.
     */
    private final String SEPARATOR = "_";
    // 语音语法模型
    private String grammarPath;
    /**
     * Root folder for the per-device config directories, set from VoiceSDK in init.
     */
    private String deviceConfigDir;
    /**
     * JSON text built by initAsrParams and sent unchanged with every asr.start.
     */
    private String asrParams;
    /**
     * reinitTtsIfFailed acts only on 2, which initTts sets when auth or initialization fails.
     */
    private int initState = 0; // 0:init 1:on 2:init-failed
    // 最近一次识别的原始文本
    private String lastResult = "";
    private String appId = "YOUR_APP_ID";
    private String apiKey = "YOUR_API_KEY";
    private String secretKey = "YOUR_SECRET_KEY";
    /**
     * Voice type passed to OfflineResource; it is used only when ttsMode is MIX.
     */
    private String offlineVoiceType = "F";

    /**
     * Holds the offline text and model file names; stays null outside MIX mode or when loading
     * them throws.
     */
    private OfflineResource offlineResource;

    /**
     * Passed to auth and initTts; only MIX triggers the auth check and the offline model files.
     */
    protected TtsMode ttsMode = TtsConfig.TTS_MODE;

    protected boolean isOnline = false;

    /**
     * @description 私有构造
     */
    private SpeechManager() {
        // Read from TtsConfig.TTS_MODE directly, the same value ttsMode starts with.
        isOnline = TtsMode.ONLINE.equals(TtsConfig.TTS_MODE);
    }

    /**
     * @description 单例模式
     */
    public static SpeechManager getInstance() {
        // The unsynchronized first check skips the lock once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (SpeechManager.class) {
                if (instance == null) {
                    instance = new SpeechManager();
                }
            }
        }
        return instance;
    }

    /**
     * 判断是否通过鉴权
     */
    private boolean checkAuth() {
        // Auth runs for the current ttsMode; on failure only the detail message is logged and the
        // caller decides what to do.
        AuthInfo authInfo = this.mSpeechSynthesizer.auth(ttsMode);
        if (!authInfo.isSuccess()) {
            String errorMsg = authInfo.getTtsError().getDetailMessage();
            LogUtils.debug(TAG, "checkAuth 鉴权失败errorMsg=" + errorMsg);
            return false;
        } else {
            LogUtils.debug(TAG, "验证通过，离线正式授权文件存在");
            return true;
        }
    }

    /**
     * @description 加载离线识别词条源文件
     */
    private void loadOfflineEngine() {
        // LinkedHashMap keeps insertion order, so the JSON lists keys in the order they are put.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("decoder", 2);
        LogUtils.debug(TAG, "loadOfflineEngine : " + grammarPath);
        params.put("grammar", grammarPath);
        // Loads the grammar file for offline keyword recognition. It uses the same decoder value
        // as the asr.start parameters and must follow eventManager creation.
        eventManager.send("asr.kws.load", new JSONObject(params).toString(), null, 0, 0);
    }

    /**
     * @description 语音合成初始化配置
     */
    private void initTts() {
        // The listener is told about start, then exactly one of SYNTHETISE_INIT_FAIL or
        // SYNTHETISE_INIT_SUCCESS on each path out of this method.
        LoggerProxy.printable(true); // 日志打印在logcat中
        if (VoiceSDK.getEventListener() != null) {
            VoiceSDK.getEventListener().onSynthetiseStatus(
                    VoiceSDK.IVoiceEventListener.SynthetiseStatus.SYNTHETISE_INIT_START);
        }
        // Only MIX mode checks auth and sets offline model files; other modes go straight to the
        // voice parameters.
        boolean isMix = ttsMode.equals(TtsMode.MIX);

        // 1. 获取实例
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        // The SDK context comes from VoiceSDK, not from the context passed to init.
        mSpeechSynthesizer.setContext(VoiceSDK.getContext());

        // 2. 设置listener
        mSpeechSynthesizer.setSpeechSynthesizerListener(speechListener);

        // 3. 设置appId，appKey.secretKey
        int result = mSpeechSynthesizer.setAppId(appId);
        // checkResult only logs, so a failed setAppId or setApiKey does not stop initialization;
        // only the initTts result decides initState.
        checkResult(result, "setAppId");
        result = mSpeechSynthesizer.setApiKey(apiKey, secretKey);
        checkResult(result, "setApiKey");

        // 4. 如果是混合模式，则进行以下操作
        if (isMix) {
            // 判断是否通过鉴权
            if (!checkAuth()) {
                // Returning here leaves mSpeechSynthesizer assigned but not initialized.
                // reinitTtsIfFailed therefore stops and releases it before building a new one.
                initState = 2;
                if (VoiceSDK.getEventListener() != null) {
                    VoiceSDK.getEventListener().onSynthetiseStatus(
                            VoiceSDK.IVoiceEventListener.SynthetiseStatus.SYNTHETISE_INIT_FAIL);
                }
                return;
            }

            // 4.1 获取离线资源文件 - 离线引擎资源
            this.offlineResource = createOfflineResource(offlineVoiceType);
            // 4.2 设置离线引擎资源文件
            if (offlineResource != null) {
                this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE,
                        offlineResource.getTextFilename());
                this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,
                        this.offlineResource.getModelFilename());
            }
        }

        // 设置发音人
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
        // 设置音量
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "9");
        // 设置语速
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "5");
        // 设置语调
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "5");
        // 设置音频输出流类型
        mSpeechSynthesizer.setAudioStreamType(AudioManager.STREAM_RING);

        // 5. 初始化（最耗时）
        result = mSpeechSynthesizer.initTts(ttsMode);
        // initTts returns 0 on success; any other code is logged and sets initState to 2, which
        // allows a later retry.
        checkResult(result, "initTts");

        if (result == 0) {
            initState = 1;
        } else {
            initState = 2;
        }
        if (VoiceSDK.getEventListener() != null) {
            VoiceSDK.getEventListener().onSynthetiseStatus(
                    result == 0 ? VoiceSDK.IVoiceEventListener.SynthetiseStatus.SYNTHETISE_INIT_SUCCESS : VoiceSDK.IVoiceEventListener.SynthetiseStatus.SYNTHETISE_INIT_FAIL);
        }

    }

    /**
     * @description 语音合成状态观察者
     */
    SpeechSynthesizerListener speechListener = new SpeechSynthesizerListener() {
        // Only onSpeechStart, onSpeechFinish and onError reach VoiceSDK's listener; progress, data
        // and synthesize callbacks are ignored. An error reports SYNTHETISE_FAIL.
        @Override
        public void onError(String utteranceId, SpeechError speechError) {
            if (VoiceSDK.getEventListener() != null) {
                VoiceSDK.getEventListener().onSynthetiseStatus(
                        VoiceSDK.IVoiceEventListener.SynthetiseStatus.SYNTHETISE_FAIL);
            }
        }

        @Override
        public void onSpeechFinish(String utteranceId) {
            // Success is reported when playback finishes, not when synthesis finishes;
            // onSynthesizeFinish does nothing.
            if (VoiceSDK.getEventListener() != null) {
                VoiceSDK.getEventListener().onSynthetiseStatus(
                        VoiceSDK.IVoiceEventListener.SynthetiseStatus.SYNTHETISE_SUCCESS);
            }
        }

        @Override
        public void onSpeechProgressChanged(String utteranceId, int progress) {
        }

        @Override
        public void onSpeechStart(String utteranceId) {
            if (VoiceSDK.getEventListener() != null) {
                VoiceSDK.getEventListener().onSynthetiseStatus(
                        VoiceSDK.IVoiceEventListener.SynthetiseStatus.SYNTHETISE_START);
            }
        }

        @Override
        public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress, int engineType) {

        }

        @Override
        public void onSynthesizeFinish(String utteranceId) {
        }

        @Override
        public void onSynthesizeStart(String utteranceId) {
        }
    };

    /**
     * @description 卸载离线识别引擎
     */
    private void unloadOfflineEngine() {
        // Counterpart of loadOfflineEngine; called only from destroy.
        eventManager.send("asr.kws.unload", null, null, 0, 0);
    }

    public void startAsr() {
        // Both are reset before asr.start. Otherwise a match from the last session would block
        // this one's results and the asr.exit failure report.
        recognized = false;
        lastResult = "";
        eventManager.send("asr.start", asrParams, null, 0, 0);
    }

    public void stopAsr() {
        eventManager.send("asr.stop", null, null, 0, 0);
    }

    // 暂停语音播报
    public synchronized void stopTts() {
        // Null before init, after destroy, or while a re-init is rebuilding the synthesizer; then
        // there is nothing to stop.
        if (mSpeechSynthesizer == null) {
            return;
        }
        int ret = mSpeechSynthesizer.stop();
        checkResult(ret, "stop");
    }

    private void initAsrParams() {
        // Rebuilt from addDeviceConfig whenever a new bot id appears, so the grammar path and the
        // current bot list are always baked into asrParams for the next startAsr.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("decoder", 2);
        params.put("accept-audio-volume", false);
        params.put("vad", "dnn");
        // Voice activity detection is set to end the utterance after a 1000 ms endpoint timeout.
        params.put("vad.endpoint-timeout", 1000);
        params.put("pid", 15374);
        params.put("nlu", "enable");
        // 语音语义模型包路径
        params.put("grammar", grammarPath);
        // 语音语义适用部署的技能
        params.put("bot_session_list", buildBotSessionList());
        asrParams = new JSONObject(params).toString();
    }

    /**
     * Each bot id gives an object with an empty session id and session; no bots gives an empty
     * array. A JSONException ends the loop and returns the entries built so far.
     */
    private JSONArray buildBotSessionList() {
        JSONArray sessionList = new JSONArray();
        JSONObject bs = null;
        try {
            for (String botId : botIds) {
                bs = new JSONObject();
                bs.put(BOT_ID_KEY, botId);
                bs.put("bot_session_id", "");
                bs.put("bot_session", "");
                sessionList.put(bs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sessionList;
    }

    private void handleUnitResult(String params) {
        try {
            JSONObject jresult = new JSONObject(params);
            // optInt yields 0 when errno is absent, so a response without errno is treated as a
            // success.
            if (0 == jresult.optInt(ERRNO_KEY)) {
                JSONArray unitResponse = jresult.optJSONArray(UNIT_RESPONSE_KEY);
                if (unitResponse != null) {
                    for (int i = 0; i < unitResponse.length(); i++) {
                        // A non-object entry makes optJSONObject return null and throws here; the
                        // catch logs it and skips the rest of the array.
                        String botId = unitResponse.optJSONObject(i).optString(BOT_ID_KEY);
                        JSONObject response = unitResponse.optJSONObject(i).optJSONObject(RESPONSE_KEY);
                        if (response != null) {
                            // Short-circuit: once a bot has matched, handleUnitSchema is not
                            // called again, and the loop stops at the first bot whose response
                            // yields commands.
                            recognized = recognized || handleUnitSchema(botId, response);
                            if (recognized) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error(TAG, e.getMessage());
        }
    }

    /**
     * @description asr.finish事件处理
     * @param result
     */
    private void handleAsrError(String result) {

        // Without a listener, no status can be reported and recognized is left alone.
        if (VoiceSDK.getEventListener() == null) {
            return;
        }

        try {
            JSONObject jresult = new JSONObject(result);
            // getInt throws when sub_error is missing; the catch logs it, leaves recognized
            // unchanged, and asr.exit may then report RECOGNIZE_FAIL.
            int subCode = jresult.getInt(SUB_ERROR_KEY);
            LogUtils.debug(TAG, "handleASRError subError: " + subCode);
            // Each known sub-error group maps to one RecognizeStatus. Setting recognized makes
            // asr.exit skip its failure report; any other code leaves that report to asr.exit.
            if (3101 == subCode || 3102 == subCode || 7001 == subCode) {
                recognized = true;
                lastResult = "";
                VoiceSDK.getEventListener().onRecognizeStatus(VoiceSDK.IVoiceEventListener.RecognizeStatus.RECOGNIZE_NO_VOICE,
                        "");
            } else if (3001 == subCode || 9001 == subCode) {
                recognized = true;
                lastResult = "";
                VoiceSDK.getEventListener().onRecognizeStatus(VoiceSDK.IVoiceEventListener.RecognizeStatus.NO_PERMISSION,
                        "");
            } else if ((10005 == subCode) || (10009 == subCode)) {
                recognized = true;
                lastResult = "";
                VoiceSDK.getEventListener().onRecognizeStatus(VoiceSDK.IVoiceEventListener.RecognizeStatus.RECOGNIZE_ERROR,
                        "");
            } else if (10012 == subCode) {
                recognized = true;
                lastResult = "";
                VoiceSDK.getEventListener().onRecognizeStatus(VoiceSDK.IVoiceEventListener.RecognizeStatus.RECOGNIZE_OFFLINE_ERROR,
                        "");

            }
        } catch (Exception ex) {
            LogUtils.debug(TAG, "handleASRError : " + ex.getMessage());
        }
    }

    /**
     * Takes the first run of ASCII digits and prefixes "-" when a negative marker comes right
     * before it. For example, "调到26度" gives "26", "负3度" gives "-3", and "零下5度" gives "-5". Chinese
     * numerals and text without digits give "".
     */
    private String parseNumber(String text) {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                    // 提取数字
                    sb.append(text.charAt(i));
                    // Stops after the last digit of the first run, so "25.5" gives "25" and "3到5"
                    // gives "3".
                    if ((i + 1) >= text.length() || text.charAt(i + 1) < '0' || text.charAt(i + 1) > '9') {
                        break;
                    }
                }
            }
        }
        String number = sb.toString();
        // The digit run is the earliest digits in the text, so indexOf finds that same run. For an
        // empty run it returns 0.
        int indexNum = text.indexOf(number);
        int indexNeg = text.indexOf("负");
        int diff = 1;
        // "零下" is only searched when "负" is absent. diff is that marker's length, so the marker
        // must end exactly where the digits start: in "零下5", 零下 is at 0 and 5 at 2, and 2 minus 2
        // equals 0.
        if (indexNeg == -1) {
            indexNeg = text.indexOf("零下");
            diff = 2;
        }
        if (indexNeg != -1) {
            // 负数
            if (indexNeg == (indexNum - diff)) {
                sb.insert(0, "-");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Rebuilds deviceConfigs in the order of infos. Models already loaded keep their Scene without
     * rereading the file, new models are read by addDeviceConfig, and models absent from infos are
     * dropped. Requires init to have created deviceConfigs.
     */
    public void refreshDeviceConfigs(List<Keyword> infos) {
        List<Scene> oldDeviceConfigs = new ArrayList<>(deviceConfigs);
        deviceConfigs.clear();

        for (Keyword info : infos) {
            boolean exists = false;
            for (Scene config : oldDeviceConfigs) {
                if (info.getModel().equals(config.getModel())) {
                    deviceConfigs.add(config);
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                addDeviceConfig(info);
            }
        }
        oldDeviceConfigs.clear();
    }

    /**
     * @description asr.partial事件处理，仅处理最终结果
     * @param result
     */
    private void handlePartialResult(String result) {
        try {
            JSONObject jresult = new JSONObject(result);
            String resultType = jresult.optString(RESULT_TYPE_KEY);
            // Partial hypotheses are ignored; only the final result is reported and matched.
            if ("final_result".equals(resultType)) {
                String originResult = null;
                JSONObject oriRes = jresult.optJSONObject(ORIGIN_RESULT_KEY);
                if (oriRes != null) {
                    JSONObject res = oriRes.optJSONObject(RESULT_KEY);
                    if (res != null) {
                        JSONArray word = res.optJSONArray(WORD_KEY);
                        if (word != null) {
                            // optString on an empty array gives "", not null. The best_result
                            // fallback below therefore applies only when origin_result, result or
                            // word is missing.
                            originResult = word.optString(0);
                        }
                    }
                }
                if (originResult == null) {
                    originResult = jresult.optString(BEST_RESULT_KEY);
                }

                if (VoiceSDK.getEventListener() != null) {
                    // lastResult is only updated when a listener exists, so the later
                    // RECOGNIZE_FAIL text depends on it too.
                    lastResult = originResult;
                    VoiceSDK.getEventListener().onRecognizeStatus(VoiceSDK.IVoiceEventListener.RecognizeStatus.RECOGNIZE_ORIGIN_WORDS,
                            originResult);
                }
                // getString throws when results_nlu is absent; the catch logs it, no offline match
                // is attempted, and asr.exit decides the outcome.
                String strResultNlu = jresult.getString(RESULTS_NLU_KEY);

                if (!TextUtils.isEmpty(strResultNlu)) {
                    JSONArray results = new JSONObject(strResultNlu).optJSONArray(RESULTS_KEY);
                    if (results != null) {
                        for (int i = 0; i < results.length(); i++) {
                            // Tries each offline NLU result in order and stops at the first that
                            // produces commands; once recognized is true, later results are
                            // skipped.
                            recognized = recognized || recognizeOffline(originResult, results.optJSONObject(i));
                            if (recognized) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.error(TAG, ex.getMessage());
        }
    }

    /**
     * @description 初始化语音识别与语音合成
     */
    public void init(Context context) {
        this.context = context;
        // Both paths must be set before loadOfflineEngine and initAsrParams read them below.
        grammarPath = VoiceSDK.getGrammarPath();
        deviceConfigDir = VoiceSDK.getDeviceConfigDir();
        // 创建识别事件管理器
        eventManager = EventManagerFactory.create(VoiceSDK.getContext(), "asr");

        // Created before the listener is registered, because result events call matchConfigs,
        // which iterates this list.
        deviceConfigs = new ArrayList<>();

        eventListener = new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                LogUtils.debug(TAG, "name,params:"+name + "," + params);
                // Only these four event names are handled; any other event is just logged.
                if (name.equals("asr.finish")) {
                    handleAsrError(params);
                }

                // 解析在线UNIT技能结果
                else if (name.equals("unit.finish")) {
                    handleUnitResult(params);
                }
                // 解析本地识别结果
                else if (name.equals("asr.partial")) {
                    handlePartialResult(params);
                } else if (name.equals("asr.exit")) {
                    // asr.exit ends the session. When no result matched and no error was reported,
                    // the listener gets RECOGNIZE_FAIL with the last raw text.
                    if (!recognized) {
                        onNluUnrecognized();
                    }
                }
            }
        };

        eventManager.registerListener(eventListener);

        // Grammar load, parameter build and TTS init run in this order on the caller's thread.
        // initTts can be slow, and botIds is usually still empty here, so bots join the parameters
        // later through addDeviceConfig.
        loadOfflineEngine(); // 加载离线引擎
        initAsrParams(); // 设置识别参数
        initTts(); // 初始化语音播报模块
    }

    /**
     * The Scene is added only when its config file loads. A bot id not seen before rebuilds
     * asrParams, which only affects later startAsr calls.
     */
    private void addDeviceConfig(Keyword keyword) {
        Scene config = new Scene();
        if (loadDeviceConfig(config, keyword)) {
            deviceConfigs.add(config);
            if (!botIds.contains(config.getBotId())) {
                botIds.add(config.getBotId());
                LogUtils.error(TAG, "loadDeviceSpeechConfig : " + config.getBotId());
                // update parameters
                initAsrParams();
            }
        }
    }

    /**
     * @description 更新单个设备的语音配置
     * @param keyword
     */
    public void updateDeviceConfig(Keyword keyword) {
        // Looks up the Scene by model. An existing one is reloaded in place, replacing its steps;
        // an unknown model is loaded and added as new.
        LogUtils.debug(TAG, "updateDeviceSpeechConfig");
        if (keyword == null) {
            return;
        }
        LogUtils.debug(TAG, "updateDeviceSpeechConfig configInfo : " + keyword.getModel());
        Scene config = null;
        for (Scene c : deviceConfigs) {
            if (keyword.getModel().equals(c.getModel())) {
                config = c;
                break;
            }
        }
        if (config == null) {
            addDeviceConfig(keyword);
        } else {
            loadDeviceConfig(config, keyword);
        }
    }

    // 销毁，清理。
    public void destroy() {
        // Cancels recognition and unloads the grammar before unregistering the listener, then
        // stops and releases the synthesizer and nulls it. speak and batchSpeak then report
        // SYNTHETISE_INIT_FAIL.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
        unloadOfflineEngine();
        eventManager.unregisterListener(eventListener);
        // 退出时释放连接
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.stop();
            mSpeechSynthesizer.release();
            mSpeechSynthesizer = null;
        }
    }

    /**
     * Needs both schema and qu_res and an intent containing the separator. The raw query becomes
     * lastResult and is matched against configs of this bot only. Number commands must find a
     * numeric user_value slot or they are dropped; success means at least one command is left to
     * report.
     */
    private boolean handleUnitSchema(String botId, JSONObject response) {
        if (response == null) {
            return false;
        }
        JSONObject schema = response.optJSONObject(SCHEMA_KEY);
        JSONObject quRes = response.optJSONObject(QU_RES_KEY);
        if (null == schema || null == quRes) {
            return false;
        }
        String intent = schema.optString(INTENT_KEY);
        if (TextUtils.isEmpty(intent)) {
            return false;
        }
        // The intent is split at the first underscore. For example, "AC_SET_TEMP" gives domain
        // "ac" and intent "SET_TEMP". An intent with no underscore matches nothing.
        int index = intent.indexOf(SEPARATOR);
        if (index < 0) {
            return false;
        }
        String domain = intent.substring(0, index).toLowerCase();
        intent = intent.substring(index + 1, intent.length());
        LogUtils.debug(TAG, "在线返回 domain，intent:" + domain + "," + intent);
        // Set before matching, so a failed match still leaves the spoken text for the
        // RECOGNIZE_FAIL report.
        lastResult = quRes.optString(RAW_QUERY_KEY);

        List<Command> voiceOptBeans = matchConfigs(botId, domain, intent, lastResult);
        List<Command> numberVoiceOps = new ArrayList<>();

        if ((voiceOptBeans == null) || (voiceOptBeans.isEmpty())) {
            return false;
        }

        for (Command voiceOpt : voiceOptBeans) {
            // Only number commands whose change_type was absent or -1 in the config need a spoken
            // value here; other commands pass through unchanged.
            if (voiceOpt.getType() == VoiceSDK.TYPE_NUMBER && voiceOpt.getChangeType() == -1) {

                JSONArray slots = schema.optJSONArray(SLOTS_KEY);
                boolean hasNumber = false;
                if (slots != null) {
                    for (int i = 0; i < slots.length(); i++) {

                        if (USER_VALUE_KEY.equals(slots.optJSONObject(i).optString(NAME_KEY))) {
                            String numStr = slots.optJSONObject(i).optString(NORMALIZED_WORD_KEY);
                            if (TextUtil.isNumeric(numStr)) {
                                LogUtils.debug(TAG, "识别到数值：" + numStr);
                                // Double.valueOf then intValue truncates toward zero: "26.5"
                                // becomes "26" and "-3.7" becomes "-3".
                                voiceOpt.setValue(String.valueOf(Double.valueOf(numStr).intValue()));
                                hasNumber = true;
                                break;
                            }
                        }
                    }
                }
                if (!hasNumber) {
                    numberVoiceOps.add(voiceOpt);
                }
            }
        }
        if (!numberVoiceOps.isEmpty()) {
            // Number commands that found no value are removed; the rest are still reported.
            voiceOptBeans.removeAll(numberVoiceOps);
        }
        if (!voiceOptBeans.isEmpty()) {
            VoiceSDK.getEventListener().onRecognizeStatus(VoiceSDK.IVoiceEventListener.RecognizeStatus.RECOGNIZE_SUCCESS,
                    voiceOptBeans);
            return true;
        }
        return false;
    }

    public List<Scene> getDeviceConfigs() {
        return deviceConfigs;
    }

    /**
     * Reads a JSON file with bot_id, domain and a config array; each array entry becomes a Step
     * whose type decides the extra fields read. Returns true only when the array exists and every
     * entry parsed. The model always comes from keyword, not the file.
     */
    private boolean loadDeviceConfig(Scene config, Keyword keyword) {
        // This path is only logged; readFile below takes the directory and the file name
        // separately.
        String configFileName = deviceConfigDir + File.separator + keyword.getDirName() + File.separator
                + CONFIG_FILE_NAME;
        LogUtils.error(TAG, "doLoadDeviceSpeechConfig : " + configFileName);

        String result = FileUtils
                .readFile(deviceConfigDir + File.separator + keyword.getDirName(), CONFIG_FILE_NAME);
        if (result != null && config != null) {
            try {
                JSONObject jresult = new JSONObject(result);
                JSONArray array = jresult.optJSONArray(CONFIG_KEY);
                if (array != null) {
                    config.setBotId(jresult.optString(BOT_ID_KEY));
                    config.setDomain(jresult.optString(DOMAIN_KEY));
                    config.setModel(keyword.getModel()); // modelName
                    // Clearing the steps first makes a reload replace them. If an entry throws
                    // midway, the Scene keeps the steps added before it and the method returns
                    // false.
                    config.getSteps().clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        Step step = new Step();
                        step.setIntent(obj.optString(INTENT_KEY));
                        step.setAid(obj.optString(AID_KEY));
                        step.setType(obj.optInt(TYPE_KEY));
                        if (VoiceSDK.TYPE_FIXED_VALUE == step.getType()) {
                            step.setValue(obj.optString(VALUE_KEY));
                        } else if (VoiceSDK.TYPE_NUMBER == step.getType()) {
                            // Missing limits default to the full int range, and a missing step or
                            // change_type defaults to -1. The -1 change_type is what later marks a
                            // command as needing a spoken number.
                            step.setMax(obj.optInt(MAX_KEY, Integer.MAX_VALUE));
                            step.setMin(obj.optInt(MIN_KEY, Integer.MIN_VALUE));
                            step.setStep(obj.optInt(STEP_KEY, -1));
                            step.setChangeType(obj.optInt(CHANGE_TYPE_KEY, -1));
                            step.setGreaterTip(obj.optString(GREATER_TIP_KEY));
                            step.setLessTip(obj.optString(LESS_TIP_KEY));

                        } else if (VoiceSDK.TYPE_ENUM == step.getType()) {
                            step.setEnumValue(obj.optJSONObject(ENUM_VALUE_KEY));
                        }
                        step.setRespAid(obj.optString(RESP_AID_KEY));
                        step.setRespValue(obj.optString(RESP_VALUE_KEY));
                        step.setFinishTip(obj.optString(FINISH_TIP_KEY));
                        config.addStep(step);
                    }
                    return true;
                } else {
                    LogUtils.error(TAG, "device speech config array is null");
                }
            } catch (Exception e) {
                LogUtils.error(TAG, "loadDeviceSpeechConfig : " + keyword.getModel() + ", " + e.getMessage());
            }
        } else {
            LogUtils.error(TAG, "can not found device speech config file : " + keyword.getModel());
        }

        return false;
    }

    /**
     * @description 语音播报
     * @param ttsText
     */
    public synchronized void speak(String ttsText) {
        // A null synthesizer is reported as SYNTHETISE_INIT_FAIL instead of throwing; a nonzero
        // speak result is only logged.
        if (mSpeechSynthesizer == null) {
            LogUtils.debug(TAG, "初始化失败 mSpeechSynthesizer null");
            if (VoiceSDK.getEventListener() != null) {
                VoiceSDK.getEventListener().onSynthetiseStatus(
                        VoiceSDK.IVoiceEventListener.SynthetiseStatus.SYNTHETISE_INIT_FAIL);
            }
            return;
        }

        // 调用合成方法
        int result = mSpeechSynthesizer.speak(ttsText);
        checkResult(result, "speak");
    }

    /**
     * @description 取消识别
     */
    public void cancelAsr() {
        // Sent with null parameters; unlike destroy, it leaves the grammar loaded and the listener
        // registered.
        eventManager.send("asr.cancel", null, null, 0, 0);
    }

    /**
     * @description 识别状态通知
     */
    private void onNluUnrecognized() {
        LogUtils.debug(TAG, "语义未识别");
        if (VoiceSDK.getEventListener() != null) {
            // Sends the last raw text so the caller can show what was heard even though no command
            // matched.
            VoiceSDK.getEventListener().onRecognizeStatus(VoiceSDK.IVoiceEventListener.RecognizeStatus.RECOGNIZE_FAIL,
                    lastResult);
        }

    }

    /**
     * @description 语音合成初始化失败时重新初始化
     */
    public synchronized void reinitTtsIfFailed() {
        if (initState == 2) {
            // Runs on a worker thread because initTts is the slow step. The old synthesizer is
            // stopped and released before a new one is made, under the lock that speak, batchSpeak
            // and stopTts take, so they wait for the new one. initState leaves 2 at once, so a
            // second call starts no second re-init; initTts sets it again.
            initState = 0;
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (SpeechManager.this) {
                        // 防止第一次无网络加载失败。
                        LogUtils.debug(TAG, "防止第一次无网络加载失败。need reinit TTS");
                        if (mSpeechSynthesizer != null) {
                            mSpeechSynthesizer.stop();
                            mSpeechSynthesizer.release();
                            mSpeechSynthesizer = null;
                        }
                        initTts();
                    }
                }
            });
        }
    }

    // 本地识别处理
    private boolean recognizeOffline(String originResult, JSONObject resultObject) {

        // Offline NLU gives domain and intent directly. Matching uses an empty bot id, so configs
        // of every bot take part.
        String domain = resultObject.optString(DOMAIN_KEY);
        String intent = resultObject.optString(INTENT_KEY);

        JSONObject object = resultObject.optJSONObject(OBJECT_KEY);

        lastResult = originResult;
        List<Command> voiceOptBeans = matchConfigs("", domain, intent, originResult);
        List<Command> numberVoiceOps = new ArrayList<>();
        if ((voiceOptBeans == null) || voiceOptBeans.isEmpty())
            return false;

        // 数值类型的指令需要解析出数值，解析不到的指令被移除
        String numStr = null;
        for (Command voiceOpt : voiceOptBeans) {

            if (voiceOpt.getType() == VoiceSDK.TYPE_NUMBER && voiceOpt.getChangeType() == -1) {

                if (object != null) {
                    numStr = object.optString(USER_VALUE_KEY);
                    // The object supplies the digits and a separate "minus" key marks the sign, so
                    // user_value "5" with minus present becomes "-5".
                    if (!TextUtils.isEmpty(numStr) && object.has(MINUS_KEY)) {
                        numStr = "-" + numStr;
                    }
                    LogUtils.debug(TAG, "recognizeOffline numStr：" + numStr);
                }
                if (TextUtils.isEmpty(numStr)) {
                    // Falls back to parsing the raw text when the NLU object gave no number, for
                    // example "调到26度" gives "26".
                    numStr = parseNumber(originResult);
                }
                if (TextUtil.isNumeric(numStr)) {
                    LogUtils.debug(TAG, "识别到数值：" + numStr);
                    numStr = String.valueOf(Double.valueOf(numStr).intValue());
                    voiceOpt.setValue(numStr);
                } else {
                    numberVoiceOps.add(voiceOpt);
                }
            }
        }
        if (!numberVoiceOps.isEmpty()) {
            voiceOptBeans.removeAll(numberVoiceOps);
        }
        if (!voiceOptBeans.isEmpty()) {
            VoiceSDK.getEventListener().onRecognizeStatus(VoiceSDK.IVoiceEventListener.RecognizeStatus.RECOGNIZE_SUCCESS,
                    voiceOptBeans);
            return true;
        }
        return false;
    }

    /**
     * An empty botId matches every Scene; domain and intent compare without case. Only the first
     * step with a matching intent is used per Scene, so each device yields at most one Command, in
     * deviceConfigs order. Returns an empty list, never null.
     */
    private List<Command> matchConfigs(String botId, String domain, String intent, String originResult) {
        List<Command> result = new ArrayList<>();
        for (Scene config : deviceConfigs) {
            // Skips a Scene only when a bot id was given and differs; the offline path passes ""
            // to match all bots.
            if (!config.getBotId().equals(botId) && !TextUtils.isEmpty(botId)) {
                continue;
            }
            if (!config.getDomain().equalsIgnoreCase(domain)) {
                continue;
            }
            LogUtils.debug(TAG, "识别到设备model:" + config.getModel());

            for (Step step : config.getSteps()) {
                if (intent.equalsIgnoreCase(step.getIntent())) {
                    Command voiceOpt = new Command(config.getModel(), step.getType(), step.getAid(),
                            step.getValue(), step.getRespAid(), step.getRespValue(), step.getFinishTip());
                    voiceOpt.setMax(step.getMax());
                    voiceOpt.setMin(step.getMin());
                    voiceOpt.setGreaterTip(step.getGreaterTip());
                    voiceOpt.setLessTip(step.getLessTip());
                    voiceOpt.setStep(step.getStep());
                    voiceOpt.setRiseEnabled(step.isRiseEnabled());
                    voiceOpt.setChangeType(step.getChangeType());
                    voiceOpt.setOriginWords(originResult);
                    result.add(voiceOpt);
                    LogUtils.debug(TAG, "识别到voiceOptBean:" + voiceOpt.toString());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the offline resource files cannot be read; initTts then skips setting the
     * model files.
     */
    protected OfflineResource createOfflineResource(String voiceType) {
        OfflineResource offlineResource = null;
        try {
            offlineResource = new OfflineResource(VoiceSDK.getContext(), voiceType);

        } catch (IOException e) {
            LogUtils.error(TAG, "createOfflineResource : " + e.getMessage());
        }

        return offlineResource;
    }

    /**
     * 0 means success for the synthesizer calls; other codes are logged with the calling step's
     * name and nothing else happens.
     */
    private void checkResult(int result, String method) {
        if (result != 0) {
            LogUtils.debug(TAG, "checkResult error code:" + result + " method:" + method);
        }
    }

    /**
     * @description 批量播放
     * @param batch
     */
    public synchronized void batchSpeak(List<Pair<String, String>> batch) {
        if (mSpeechSynthesizer == null) {
            LogUtils.debug(TAG, "初始化失败 mSpeechSynthesizer null");
            if (VoiceSDK.getEventListener() != null) {
                VoiceSDK.getEventListener().onSynthetiseStatus(
                        VoiceSDK.IVoiceEventListener.SynthetiseStatus.SYNTHETISE_INIT_FAIL);
            }
            return;
        }
        if (batch != null) {
            List<SpeechSynthesizeBag> bags = new ArrayList<>();
            for (Pair<String, String> pair : batch) {
                SpeechSynthesizeBag bag = new SpeechSynthesizeBag();
                bag.setText(pair.first);
                if (pair.second != null) {
                    bag.setUtteranceId(pair.second);
                }
                bags.add(bag);
            }
            int ret = mSpeechSynthesizer.batchSpeak(bags);
            checkResult(ret, "batchSpeak");
        }
    }
}
