package com.ixritec.voice.speech;

import static com.ixritec.voice.VoiceSDK.IVoiceEventListener.RecognizeStatus.*;
import static org.junit.Assert.*;

import com.baidu.speech.EventManagerFactory;
import com.ixritec.voice.VoiceSDK;
import com.ixritec.voice.VoiceSDK.IVoiceEventListener.RecognizeStatus;
import com.ixritec.voice.dto.Command;
import com.ixritec.voice.dto.Keyword;
import com.ixritec.voice.model.Scene;
import com.ixritec.voice.model.Step;
import com.wellevan.wellevan.CloudTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechManagerTest {
    private static final Keyword AC01 = new Keyword("ac01", "products/wellevan/ac01");
    private final List<Object[]> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The catalogue (with the model's config file) is unzipped on the cloud's thread at app start.
        CloudTestSupport.drain();
        VoiceSDK.setEventListener(new VoiceSDK.IVoiceEventListener() {
            public void onRecognizeStatus(RecognizeStatus status, Object object) {
                events.add(new Object[]{status, object});
            }

            public void onSynthetiseStatus(SynthetiseStatus status) {
            }
        });
        VoiceSDK.setKeywords(Collections.singletonList(AC01));
    }

    @Test
    public void setKeywordsLoadsOneSceneFromTheConfigFileAndDropsUnlistedModels() {
        assertEquals(1, VoiceSDK.getScenes().size());
        Scene scene = VoiceSDK.getScenes().get(0);
        assertEquals("ac01", scene.getModel());
        assertEquals("1001", scene.getBotId());
        assertEquals("ac", scene.getDomain());
        List<String> intents = new ArrayList<>();
        for (Step step : scene.getSteps()) {
            intents.add(step.getIntent());
        }
        assertEquals("[turn_on, set_temp, temp_up]", intents.toString());

        VoiceSDK.setKeywords(Collections.<Keyword>emptyList());
        assertTrue(VoiceSDK.getScenes().isEmpty());
    }

    @Test
    public void addKeywordReloadsAKnownModelWithoutAppendingSteps() {
        VoiceSDK.addKeyword(AC01);
        VoiceSDK.addKeyword(AC01);
        assertEquals(1, VoiceSDK.getScenes().size());
        assertEquals(3, VoiceSDK.getScenes().get(0).getSteps().size());
    }

    @Test
    public void offlineFinalResultGivesWordsThenCommands() {
        List<Object[]> ev = cycle("asr.partial", partial("打开客厅空调", "ac", "turn_on", "{}"));
        assertEquals(RECOGNIZE_ORIGIN_WORDS, ev.get(0)[0]);
        assertEquals("打开客厅空调", ev.get(0)[1]);
        Command on = command(ev);
        assertEquals("ac01 power 1 power 1 打开客厅空调", describe(on));

        Command set = command(cycle("asr.partial", partial("客厅空调调到26度", "ac", "set_temp", "{'user_value':'26'}")));
        assertEquals("ac01 temp 26 temp 26 客厅空调调到26度", describe(set));
        assertEquals(-1, set.getStep());

        Command up = command(cycle("asr.partial", partial("温度调高", "ac", "temp_up", "{}")));
        assertEquals("temp", up.getKey());
        assertEquals("temp", up.getStatusKey());
        assertEquals(1, up.getStep());
        assertTrue(up.isRiseEnabled());
        assertEquals(30, up.getMax());
        assertEquals("已经是最高温度了", up.getMaxTip());
    }

    @Test
    public void unitFinishMatchesByBotAndIntentAndReadsTheSlot() {
        List<Object[]> ev = cycle("unit.finish", json("{'errno':0,'unit_response':["
                + "{'bot_id':'2002','response':" + unit("AC_SET_TEMP", "20") + "},"
                + "{'bot_id':'1001','response':" + unit("AC_SET_TEMP", "26") + "}]}"));
        assertFalse(has(ev, RECOGNIZE_ORIGIN_WORDS));
        assertEquals("ac01 temp 26 temp 26 空调调到26度", describe(command(ev)));

        assertFalse(has(cycle("unit.finish", json("{'errno':1,'unit_response':[{'bot_id':'1001','response':"
                + unit("AC_SET_TEMP", "26") + "}]}")), RECOGNIZE_SUCCESS));
    }

    @Test
    public void asrFinishSubErrorsMapToStatusesAndAnswerTheCycle() {
        int[] codes = {3101, 3001, 10005, 10012};
        RecognizeStatus[] statuses = {RECOGNIZE_NO_VOICE, NO_PERMISSION, RECOGNIZE_ERROR, RECOGNIZE_OFFLINE_ERROR};
        for (int i = 0; i < codes.length; i++) {
            List<Object[]> ev = cycle("asr.finish", json("{'error':2,'sub_error':" + codes[i] + "}"), "asr.exit", "{}");
            assertEquals(String.valueOf(codes[i]), statuses[i], ev.get(0)[0]);
            assertEquals("", ev.get(0)[1]);
            assertFalse(has(ev, RECOGNIZE_FAIL));
        }
        assertTrue(cycle("asr.finish", json("{'error':0,'sub_error':0}")).isEmpty());
    }

    @Test
    public void asrExitFailsOnlyWhenNothingAnswered() {
        List<Object[]> ev = cycle("asr.partial", partial("打开窗帘", "curtain", "turn_on", "{}"), "asr.exit", "{}");
        assertTrue(has(ev, RECOGNIZE_FAIL));
        assertEquals("打开窗帘", ev.get(ev.size() - 1)[1]);
        assertFalse(has(ev, RECOGNIZE_SUCCESS));

        ev = cycle("asr.partial", partial("打开客厅空调", "ac", "turn_on", "{}"),
                "unit.finish", json("{'unit_response':[{'bot_id':'1001','response':" + unit("AC_TEMP_UP", "") + "}]}"),
                "unit.finish", json("{'unit_response':[{'bot_id':'1001','response':" + unit("AC_OPEN_WINDOW", "") + "}]}"),
                "asr.exit", "{}");
        int successes = 0;
        for (Object[] e : ev) {
            successes += e[0] == RECOGNIZE_SUCCESS ? 1 : 0;
        }
        assertEquals(1, successes);
        assertFalse(has(ev, RECOGNIZE_FAIL));
    }

    @Test
    public void numberComesFromNluValueElseFromTheFirstDigitRunOfTheWords() {
        String[][] cases = {
                {"{'user_value':'7','minus':1}", "空调调到负七度", "-7"},
                {"{}", "空调调到负5度", "-5"},
                {"{}", "空调调到零下3度", "-3"},
                {"{}", "负载空调从18调到26度", "18"},
                {"{}", "空调温度调一下", null}};
        for (String[] c : cases) {
            List<Object[]> ev = cycle("asr.partial", partial(c[1], "ac", "set_temp", c[0]));
            Command cmd = has(ev, RECOGNIZE_SUCCESS) ? command(ev) : null;
            assertEquals(c[1], c[2], cmd == null ? null : cmd.getValue());
        }
    }

    private List<Object[]> cycle(String... nameAndParams) {
        VoiceSDK.startRecording();
        events.clear();
        for (int i = 0; i < nameAndParams.length; i += 2) {
            EventManagerFactory.postEvent(nameAndParams[i], nameAndParams[i + 1]);
        }
        ShadowLooper.idleMainLooper();
        return new ArrayList<>(events);
    }

    private static boolean has(List<Object[]> ev, RecognizeStatus status) {
        for (Object[] e : ev) {
            if (e[0] == status) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Command command(List<Object[]> ev) {
        for (Object[] e : ev) {
            if (e[0] == RECOGNIZE_SUCCESS) {
                List<Command> commands = (List<Command>) e[1];
                assertEquals(1, commands.size());
                return commands.get(0);
            }
        }
        throw new AssertionError("no RECOGNIZE_SUCCESS");
    }

    private static String describe(Command c) {
        return c.getModelId() + " " + c.getKey() + " " + c.getValue() + " " + c.getStatusKey() + " "
                + c.getStatusValue() + " " + c.getOriginWords();
    }

    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    private static String partial(String words, String domain, String intent, String object) {
        String nlu = json("{'results':[{'domain':'" + domain + "','intent':'" + intent + "','object':" + object + "}]}");
        return json("{'result_type':'final_result','best_result':'" + words + "','origin_result':{'result':{'word':['"
                + words + "']}},'results_nlu':") + JSONObject.quote(nlu) + "}";
    }

    private static String unit(String intent, String number) {
        return "{'schema':{'intent':'" + intent + "','slots':[{'name':'user_value','normalized_word':'" + number + "'}]},"
                + "'qu_res':{'raw_query':'空调调到" + number + "度'}}";
    }
}
