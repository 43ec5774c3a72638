package com.wellevan.wellevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.speech.EventManagerFactory;
import com.garrevan.base.core.MessageDispatcher;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.util.AccountUtils;
import com.garrevan.garrevan.util.LoginUtils;
import com.ixritec.ralvitra.CloudServer;
import com.ixritec.voice.VoiceSDK;
import com.ixritec.voice.dto.Keyword;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {

    @Test
    public void pressSpeakReleaseOperatesTheNamedDeviceAndShowsTheResult() throws Exception {
        settle();
        CloudServer.reset();
        CloudServer.setConnected(true);
        CloudServer.putDevice("dev-1", "客厅空调", "ac01", true, "user1", new JSONObject("{\"power\":\"0\",\"temp\":\"24\"}"));
        MessageDispatcher tokens = new MessageDispatcher(msg -> {
            if (msg.what == 2011) {
                AccountUtils.setToken((String) msg.obj);
            }
            return true;
        });
        tokens.addSelf(tokens);
        ProductAdapterHelper.login("user1", "secret");
        settle();
        tokens.removeSelf(tokens);
        assertTrue(LoginUtils.isLogin());
        VoiceSDK.setKeywords(Collections.singletonList(new Keyword("ac01", "products/wellevan/ac01")));

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        VoiceActivity activity = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View press = activity.findViewById(R.id.press_speak_layout);
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        press.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        List<Pair<String, String>> sent = EventManagerFactory.getSentEvents();
        assertEquals("asr.start", sent.get(sent.size() - 2).first);
        assertEquals("asr.stop", sent.get(sent.size() - 1).first);

        EventManagerFactory.postEvent("asr.partial", "{\"result_type\":\"final_result\",\"best_result\":\"打开客厅空调\","
                + "\"origin_result\":{\"result\":{\"word\":[\"打开客厅空调\"]}},\"results_nlu\":{\"raw_text\":\"打开客厅空调\","
                + "\"results\":[{\"domain\":\"ac\",\"intent\":\"turn_on\",\"object\":{}}]}}");
        EventManagerFactory.postEvent("asr.finish", "{\"error\":0,\"sub_error\":0}");
        EventManagerFactory.postEvent("asr.exit", "{}");
        settle();

        TextView answer = activity.findViewById(R.id.tv_answer);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals("已为您打开客厅空调", answer.getText().toString());
        assertEquals("1", DeviceService.getInstance().getDevice("dev-1").getStatus().getJSONObject("as").getString("power"));
    }

    /** Lets the cloud's thread and the main looper run out, a few rounds (replies start further requests). */
    private static void settle() {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++) {
            CloudTestSupport.drain();
        }
    }
}
