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
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.util.LoginUtils;
import com.ixritec.voice.VoiceSDK;
import com.ixritec.voice.dto.Keyword;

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
        CloudTestSupport.resetCloud();
        CloudTestSupport.signInWithDevice();
        assertTrue(LoginUtils.isLogin());
        VoiceSDK.setKeywords(Collections.singletonList(new Keyword("ac01", "products/wellevan/ac01")));

        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application before the activity is built, so permission checks made
        // during setup already pass.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        VoiceActivity activity = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View press = activity.findViewById(R.id.press_speak_layout);
        // A press and a release 10 ms later; the sends are read from the end because earlier ones
        // may precede them, and the last two must be asr.start then asr.stop.
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        press.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        List<Pair<String, String>> sent = EventManagerFactory.getSentEvents();
        assertEquals("asr.start", sent.get(sent.size() - 2).first);
        assertEquals("asr.stop", sent.get(sent.size() - 1).first);

        // The device's status is not known yet: the screen queries it first, then operates.
        EventManagerFactory.postEvent("asr.partial", "{\"result_type\":\"final_result\",\"best_result\":\"打开Living room\","
                + "\"origin_result\":{\"result\":{\"word\":[\"打开Living room\"]}},\"results_nlu\":{\"raw_text\":\"打开Living room\","
                + "\"results\":[{\"domain\":\"ac\",\"intent\":\"turn_on\",\"object\":{}}]}}");
        // Posted in the engine's order, final result, finish without error, then exit; they run on
        // the main looper, which the await below keeps idling.
        EventManagerFactory.postEvent("asr.finish", "{\"error\":0,\"sub_error\":0}");
        EventManagerFactory.postEvent("asr.exit", "{}");
        TextView answer = activity.findViewById(R.id.tv_answer);
        CloudTestSupport.await(() -> answer.getVisibility() == View.VISIBLE);

        assertEquals("已为您打开Living room", answer.getText().toString());
        // A power value of 1 in ac-1's status shows the turn_on intent reached the cloud.
        assertEquals("1", DeviceService.getInstance().getDevice("ac-1").getStatus().getJSONObject("as").getString("power"));
    }
}
