/*
 * Runs a hold-to-talk voice control screen for the user's devices. A press starts recording, and
 * release, cancel or a 20 s timeout stops it. The voice SDK then reports recognition events to
 * voiceEventListener, which maps the recognized commands onto one device from DeviceService,
 * computes a value and sends either an operate command or a status query through the message
 * manager. Replies come back through handleMsg and either confirm that the target status was
 * reached or trigger another attempt. Every session ends in finishRecognition, which resets the
 * animations and sets ready so the next press is accepted; callers clear currentOptDevice and
 * currentOptBean themselves.
 */
package com.wellevan.wellevan;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.domain.Device2;
import com.garrevan.base.util.GlobalData;
import com.garrevan.base.util.DialogUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.ToastUtils;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.voice.VoiceSDK;
import com.ixritec.voice.VoiceSDK.IVoiceEventListener;
import com.ixritec.voice.VoiceSDK.IVoiceEventListener.RecognizeStatus;
import com.ixritec.voice.VoiceSDK.IVoiceEventListener.SynthetiseStatus;
import com.ixritec.voice.dto.Command;
import com.ixritec.voice.model.Scene;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class VoiceActivity extends BaseActivity {
    private static final String TAG = VoiceActivity.class.getSimpleName();
    /**
     * Request code passed to the system write-settings screen in requestWriteSettings and matched
     * again in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS  = 1;
    // 提示聆听动画效果layout
    private View pressSpeakLayout;

    // 按住说话提示图片控件
    private ImageView pressSpeakTipImage;

    // 按住说话动画图片控件
    private ImageView pressSpeakOutImage;

    // 说话中动画图片控件
    private ImageView pressSpeakInNormalImage;
    /**
     * Its visibility marks the parsing state: stopListeningAndRecognize checks isShown() on it so
     * that recording is stopped only once per session.
     */
    private ImageView pressSpeakInParseImage;

    // 解析说话内容放大动画
    private AnimatorSet scaleUpSet = new AnimatorSet();
    /**
     * Reverses scaleUpSet (1.4 back to 1.0) and plays when recording stops or the session ends,
     * whichever comes first.
     */
    private AnimatorSet scaleDownSet = new AnimatorSet();

    /**
     * Stays null until the first layout pass has measured moveDistanceY and setupMoveAnimation has
     * built it.
     */
    private AnimationSet tipAnimationSet;
    private ScaleAnimation scaleAnimation;
    private TranslateAnimation moveAnimation;
    /**
     * Created once with the field and added to a fresh tipAnimationSet whenever setupMoveAnimation
     * runs.
     */
    private AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
    private AnimationDrawable tipAnimation;
    private AnimationDrawable parseAnimation;

    private View pressSpeakTipLayout;
    private TextView orderText;
    private TextView answerText;
    private View orderSimpleLayout;
    private View closeImage;
    /**
     * 移动提示位移y
     */
    private int moveDistanceY;
    /**
     * Set true by finishRecognition and false on each press, so a late stop (timeout or release
     * after a result) does not switch back to the parsing state.
     */
    private boolean recognizeFinished;
    /**
     * Both stopListeningAndRecognize and finishRecognition ask for the shrink animation; this flag
     * lets it play at most once per press.
     */
    private boolean speakOverPlayed;
    private boolean initialized = true;
    /**
     * 开始识别按钮是否准备好
     */
    private boolean ready;

    /**
     * Runs the two timeout tasks; onDestroy removes everything still pending on it.
     */
    private Handler handler = new Handler();

    /**
     * Holds the commands from the last successful recognition; handleDeviceList refills it and
     * picks currentOptBean from it.
     */
    private List<Command> commandList = new ArrayList<>();
    /**
     * The command and device of the running session. Each path that ends a session with an error
     * or a reached status sets both back to null.
     */
    private Command currentOptBean;
    private Device2 currentOptDevice;
    /**
     * Reset to "" on each press and filled by RECOGNIZE_ORIGIN_WORDS; checkDevicesAvailable
     * matches it against device names when no command list arrives.
     */
    private String originWords;
    /**
     * Recording stops by itself after this delay even while the button is still held.
     */
    private final int listenTimeoutMs = 20 * 1000;
    /**
     * Delay armed each time operateSelectedDevice sends something; if no result cancels it first,
     * operateTimeoutTask ends the session with the timeout message.
     */
    private final int recognizeTimeoutMs = 15 * 1000;
    /**
     * Value computed by operateSelectedDevice for the command key; null means there is nothing
     * valid to send.
     */
    private Integer sendValue = null;
    /**
     * Incremented for each status query sent instead of an operate command; once it passes 2 the
     * session ends. startListening and onDeviceQueryResult set it back to 0.
     */
    private int queryRetryCount = 0;

    private OnPermissionCallback permissionCallback = new OnPermissionCallback() {

        @Override
        public void onGranted(List<String> permissions, boolean all) {
            boolean canWriteSettings = checkWriteSettingPermission();

            LogUtils.debug(TAG, "Permission onGranted all WritePermission: " + all + "," + canWriteSettings);
            if (!canWriteSettings) {
                requestWriteSettings();
            }
        }

        @Override
        public void onDenied(List<String> permissions, boolean never) {
            LogUtils.debug(TAG, "Permission onDenied: " + never);

            if (!XXPermissions.isGranted(VoiceActivity.this, Manifest.permission.RECORD_AUDIO) && !XXPermissions.isGranted(VoiceActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                if(never) {
                    ToastUtils.showToast(R.string.leak_audio_permission_tip);
                    XXPermissions.startPermissionActivity(VoiceActivity.this, permissions);
                } else {
                    XXPermissions.with(VoiceActivity.this).permission(new String[] {
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE,
                    }).request(this);
                }
            } else {
                ToastUtils.showToast(R.string.leak_audio_permission_tip);
                XXPermissions.startPermissionActivity(VoiceActivity.this, permissions);
            }
        }
    };

    /**
     * A timeout is handled like a release, so recognition still runs on what was recorded.
     */
    private Runnable listenTimeoutTask = new Runnable() {

        @Override
        public void run() {
            stopListeningAndRecognize(true, true);
        }
    };

    /**
     * Ends the session with the timeout message when no operate result or status reply arrives
     * within recognizeTimeoutMs.
     */
    private Runnable operateTimeoutTask = new Runnable() {

        @Override
        public void run() {
            finishRecognition(getString(R.string.operate_timeout));
        }
    };

    /**
     * Dispatches device replies by message id. msg.obj is always taken as a String: the result
     * JSON for a success, the text to show for an error, and a device id for a status reply.
     */
    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case R.id.receive_opt_result:
                onOperateResult(true, (String) msg.obj);
                break;
            case R.id.receive_opt_result_err:
                onOperateResult(false, (String) msg.obj);
                break;
            case R.id.dev_status_recive:
                onDeviceQueryResult((String) msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initImmersionBar(){
        // Light status-bar icons over this screen, with keyboard handling enabled.
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true).navigationBarWithKitkatEnable(false).init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_voice);
    }

    @Override
    protected void findViewById(){
        // The base implementation runs before this screen's own views are looked up.
        super.findViewById();

        orderText = findViewById(R.id.tv_order);
        answerText = findViewById(R.id.tv_answer);
        orderSimpleLayout = findViewById(R.id.order_simple_layout);
        pressSpeakTipImage = findViewById(R.id.img_press_speak_tip);
        pressSpeakLayout = findViewById(R.id.press_speak_layout);
        pressSpeakOutImage = findViewById(R.id.img_press_speak_out);
        pressSpeakInNormalImage = findViewById(R.id.img_press_speak_in_nor);
        pressSpeakInParseImage = findViewById(R.id.img_press_speak_in_parse);
        pressSpeakTipLayout = findViewById(R.id.press_speak_tip_layout);
        closeImage = findViewById(R.id.img_close);
    }


    /**
     * Builds the animations, defers the tip move until layout, registers the voice listener and
     * asks for permissions. Only at the end is ready set, so presses before this point are ignored
     * by startListening.
     */
    @Override
    public void processLogic() {
        // A synthesizer whose earlier init failed is set up again before the listener is set below.
        VoiceSDK.reinitTtsIfFailed();

        showOrderText(getString(R.string.voice_you_can_speak_this), false);

        // Both backgrounds must be AnimationDrawable frame animations in the layout, or these
        // casts throw ClassCastException.
        tipAnimation = (AnimationDrawable) pressSpeakTipImage.getBackground();
        parseAnimation = (AnimationDrawable) pressSpeakInParseImage.getBackground();

        tipAnimation.start();
        answerText.setVisibility(View.GONE);
        orderSimpleLayout.setVisibility(View.VISIBLE);

        // -----------------------------关于所有动画提示-------------------------------------------
        // 按住说话动作动画: 放大
        ObjectAnimator animatorSenderX = ObjectAnimator.ofFloat(pressSpeakOutImage, "scaleX", new float[]{1.0f, 1.4f});
        // Both axes grow from 1.0 to 1.4 together; the duration set on the AnimatorSet applies to
        // each child animator.
        ObjectAnimator animatorSenderY = ObjectAnimator.ofFloat(pressSpeakOutImage, "scaleY", new float[]{1.0f, 1.4f});
        animatorSenderX.setRepeatCount(0);
        animatorSenderY.setRepeatCount(0);
        scaleUpSet.setDuration(1000);
        scaleUpSet.playTogether(animatorSenderX, animatorSenderY);

        // 按住说话动作动画: 缩小
        ObjectAnimator animatorSenderX0 = ObjectAnimator.ofFloat(pressSpeakOutImage, "scaleX", new float[]{1.4f, 1.0f});
        // Same range reversed, so after a press and release the ring ends at its rest size.
        ObjectAnimator animatorSenderY0 = ObjectAnimator.ofFloat(pressSpeakOutImage, "scaleY", new float[]{1.4f, 1.0f});
        animatorSenderX0.setRepeatCount(0);
        animatorSenderY0.setRepeatCount(0);
        scaleDownSet.setDuration(1000);
        scaleDownSet.playTogether(animatorSenderX0, animatorSenderY0);

        // 按住说话提示框动作动画 : 根据监听获取移动高度
        pressSpeakLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed on the first callback, so the distance is measured once and later layout
                // passes do not rebuild the animation.
                pressSpeakLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] pressLocation = new int[2];
                pressSpeakLayout.getLocationInWindow(pressLocation);

                int[] tipLocation = new int[2];
                pressSpeakTipLayout.getLocationInWindow(tipLocation);

                // Distance in window pixels from the tip layout's top down to the middle of the
                // press layout. Example: press top 1500, tip top 1200, press height 200 gives 1500
                // - 1200 + 100 = 400.
                moveDistanceY = pressLocation[1] - tipLocation[1] + (pressSpeakLayout.getHeight() / 2);
                LogUtils.debug(TAG, "按住说话提示动画移动Y : " + moveDistanceY);

                setupMoveAnimation();
            }
        });

        // Idle state: normal image shown, parse image hidden. The isShown() guard in
        // stopListeningAndRecognize depends on this starting state.
        pressSpeakInNormalImage.setVisibility(View.VISIBLE);
        pressSpeakInParseImage.setVisibility(View.GONE);

        // onDestroy removes this listener only while it is still the one registered.
        VoiceSDK.setEventListener(voiceEventListener);

        requestAudioPermission();

        ready = true;
    }

    @Override
    protected void setListener() {
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 按住说话按钮触摸事件
        pressSpeakLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down starts a session. Up and cancel both go through stopListeningAndRecognize,
                // which stops recording and shows the parsing state.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // press down
                    startListening();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // press up
                    stopListeningAndRecognize(true, true);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // press cancel
                    stopListeningAndRecognize(false, true);
                }
                // Consuming the down event is what makes Android deliver the later up and cancel
                // events of the same gesture to this listener.
                return true;
            }
        });
    }

    private void requestAudioPermission() {
        // Asks for microphone and phone-state permissions together. Once both are granted, it also
        // sends the user to the write-settings screen if the app may not change system settings.
        XXPermissions.with(this)
                .permission(Manifest.permission.RECORD_AUDIO)
                .permission(Manifest.permission.READ_PHONE_STATE)
                .request(new OnPermissionCallback() {

            @Override
            public void onGranted(List<String> permissions, boolean all) {
                boolean canWriteSettings = checkWriteSettingPermission();

                LogUtils.debug(TAG, "Permission onGranted all WritePermission: " + all + "," + canWriteSettings);
                // A partial grant stops here; onDenied handles the refused permissions.
                if (!all) {
                    return;
                }

                if (!canWriteSettings) {
                    requestWriteSettings();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                LogUtils.debug(TAG, "Permission onDenied: " + never);

                // If neither permission is granted: a permanent refusal opens the app's permission
                // page, otherwise the same callback asks again. If one of the two is granted, the
                // user is sent to the permission page with a toast.
                if (!XXPermissions.isGranted(VoiceActivity.this, Manifest.permission.RECORD_AUDIO) && !XXPermissions.isGranted(VoiceActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                    if(never) {
                        ToastUtils.showToast(R.string.leak_audio_permission_tip);
                        XXPermissions.startPermissionActivity(VoiceActivity.this, permissions);
                    } else {
                        XXPermissions.with(VoiceActivity.this).permission(new String[] {
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_PHONE_STATE,
                        }).request(this);
                    }
                } else {
                    ToastUtils.showToast(R.string.leak_audio_permission_tip);
                    XXPermissions.startPermissionActivity(VoiceActivity.this, permissions);
                }
            }
        });
    }

    /**
     * Below API 23 the answer is always true without a check; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean checkWriteSettingPermission() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(getApplicationContext());
        }

        LogUtils.debug(TAG, "checkWriteSettingPermission :" + result);

        return result;
    }

    /**
     * Runs when recognition fails, on the raw speech text. It checks in order: network, a device
     * named in the speech, and a voice scene for that device's model. Any failure ends the session
     * with its specific message and returns false; true lets the caller show the generic retry
     * message.
     */
    private boolean checkSpeechPrecondition(String speech) {
        String errMsg = null;

        if (!NetworkUtils.isNetworkAvailable(VoiceActivity.this)) {
            errMsg = getString(R.string.network_unavailable_please_open);
        } else {
            Device2 device = findDeviceByName(speech);
            if (device == null) {
                errMsg = getString(R.string.please_speak_again);
            } else {
                List<Scene> scenes = VoiceSDK.getScenes();
                if (scenes == null || scenes.isEmpty()) {
                    errMsg = getString(R.string.device_not_support_speech);
                } else {
                    boolean sceneFound = false;
                    for (Scene scene : scenes) {
                        // A scene fits when its model equals the device's model id; the scan stops
                        // at the first match.
                        if (device.getModelId().equals(scene.getModel())) {
                            sceneFound = true;
                            break;
                        }
                    }
                    if (!sceneFound) {
                        errMsg = getString(R.string.device_not_support_speech);
                    }
                }
            }
        }

        if (errMsg != null) {
            finishRecognition(errMsg);
            return false;
        }

        return true;
    }

    private void setupMoveAnimation() {
        // 仅需要移动y轴
        moveAnimation = new TranslateAnimation(Animation.ABSOLUTE,
                0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, moveDistanceY);

        // Shrinks to 70% around the view's own centre while it moves and fades.
        scaleAnimation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f,
                Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        moveAnimation.setZAdjustment(Animation.ZORDER_TOP);
        fadeAnimation.setZAdjustment(Animation.ZORDER_TOP);

        // true makes every child share the set's interpolator, here the accelerating one.
        tipAnimationSet = new AnimationSet(true);
        tipAnimationSet.addAnimation(moveAnimation);
        tipAnimationSet.addAnimation(fadeAnimation);
        tipAnimationSet.addAnimation(scaleAnimation);

        // All three children run together for 800 ms.
        tipAnimationSet.setDuration(800);
        tipAnimationSet.setInterpolator(new AccelerateInterpolator());
        // Without fill-after the transform is dropped at the end. The tip stays hidden anyway,
        // because animationListener makes it invisible on start and finishRecognition shows it
        // again.
        tipAnimationSet.setFillAfter(false);
        tipAnimationSet.setFillBefore(true);
        tipAnimationSet.setRepeatCount(0);
        tipAnimationSet.setZAdjustment(Animation.ZORDER_TOP);
        tipAnimationSet.setAnimationListener(animationListener);
    }

    /**
     * A null or empty text shows as blank. The answer replaces the example-commands layout.
     */
    private void showResultText(String text) {
        if (!TextUtils.isEmpty(text)) {
            answerText.setText(text);
        } else {
            answerText.setText("");
        }

        answerText.setVisibility(View.VISIBLE);
        orderSimpleLayout.setVisibility(View.GONE);
    }

    @TargetApi(23)
    private void requestWriteSettings(){
        // Opens the system screen where the user allows this package to change system settings;
        // the outcome returns through onActivityResult.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:"+getPackageName()));
        startActivityForResult(intent,REQUEST_WRITE_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // If the permission is still missing after the user returns, the screen shows a toast and
        // closes.
        if(requestCode ==REQUEST_WRITE_SETTINGS){
            if(checkWriteSettingPermission()){
                LogUtils.info(TAG, "onActivityResult write settings granted");
            }else{
                ToastUtils.showToast(R.string.leak_audio_permission_tip);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Recording, speech and the pending timeouts are stopped first, so no callback or timeout
        // reaches a destroyed screen.
        VoiceSDK.stopRecording();
        VoiceSDK.stopSpeaking();
        handler.removeCallbacksAndMessages(null);
        // Cleared only if still ours, so a listener registered by other code after this one stays
        // in place.
        if (VoiceSDK.getEventListener() == voiceEventListener) {
            VoiceSDK.setEventListener(null);
        }

        if (tipAnimation != null && tipAnimation.isRunning()) {
            // Rewinds to the first frame before stopping, so the drawable is left in its rest
            // frame.
            tipAnimation.selectDrawable(0);
            tipAnimation.stop();
        }

        if (parseAnimation.isRunning()) {
            parseAnimation.selectDrawable(0);
            parseAnimation.stop();
        }

        if (scaleUpSet != null) scaleUpSet.cancel();
        if (scaleDownSet != null) scaleDownSet.cancel();
        if (tipAnimationSet != null) tipAnimationSet.cancel();

        super.onDestroy();
    }

    /**
     * Starts one recording session. The ready guard drops presses while a session runs;
     * finishRecognition sets ready again.
     */
    private void startListening() {
        if (!ready) {
            return;
        }

        ready = false;

        // Per-session state is reset here: retry count, recognized words, displayed texts and the
        // two end-of-session flags.
        queryRetryCount = 0;

        originWords = "";

        showOrderText(getString(R.string.i_am_listening), false);
        orderSimpleLayout.setVisibility(View.GONE);
        answerText.setText("");

        recognizeFinished = false;
        speakOverPlayed = false;

        scaleUpSet.start();
        // Any speech still playing is stopped before recording starts.
        VoiceSDK.stopSpeaking();
        VoiceSDK.startRecording();

        pressSpeakInNormalImage.setVisibility(View.VISIBLE);
        pressSpeakInParseImage.setVisibility(View.GONE);
        // Plays the tip's move, fade and shrink towards the button.
        pressSpeakTipLayout.startAnimation(tipAnimationSet);

        // Removing first keeps at most one pending listen timeout, even on repeated presses.
        handler.removeCallbacks(listenTimeoutTask);
        handler.postDelayed(listenTimeoutTask, listenTimeoutMs);
    }

    /**
     * Only the start callback does work: it hides the tip layout, and finishRecognition makes it
     * visible again.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            pressSpeakTipLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };

    /**
     * Starts the shrink once per session. A run already in progress is not restarted.
     */
    private void startScaleDownAnimation() {
        if (!speakOverPlayed) {
            speakOverPlayed = true;
            if (!scaleDownSet.isRunning()) {
                scaleDownSet.start();
            }
        }
    }

    /**
     * Runs on successful recognition. It resolves the target device into currentOptDevice and
     * returns true only if that device has a voice scene for its model and is online or locally
     * online. Every failure ends the session and clears currentOptDevice.
     */
    private boolean checkDevicesAvailable(List<Command> deviceList) {
        String errMsg = null;

        // On false, checkNetworkAndDevices has already ended the session, so nothing more is
        // reported here.
        if (checkNetworkAndDevices()) {
            if (deviceList == null) {
                // With no command list, the raw words decide the message: a named device means its
                // voice control is not supported; no name means no such device.
                if (findDeviceByName(originWords) == null) {
                    errMsg = getString(R.string.voice_has_no_device);
                } else {
                    errMsg = getString(R.string.device_not_support_speech);
                }
            } else {
                currentOptDevice = findDeviceByCommands(deviceList);
                if (currentOptDevice == null) {
                    errMsg = getString(R.string.voice_has_no_device);
                } else {
                    List<Scene> scenes = VoiceSDK.getScenes();
                    if (scenes == null || scenes.isEmpty()) {
                        errMsg = getString(R.string.device_not_support_speech);
                    } else {
                        boolean sceneFound = false;
                        for (Scene scene : scenes) {
                            if (currentOptDevice.getModelId().equals(scene.getModel())) {
                                sceneFound = true;
                                break;
                            }
                        }
                        if (!sceneFound) {
                            errMsg = getString(R.string.device_not_support_speech);
                        } else if (!currentOptDevice.isOnline() && !currentOptDevice.isLocalOnline()) {
                            errMsg = getString(R.string.device_not_connect);
                        }
                    }
                }
            }
        } else {
            return false;
        }

        if (errMsg != null) {
            currentOptDevice = null;
            finishRecognition(errMsg);

            return false;
        }

        return true;
    }

    /**
     * Collects each device whose normalized name occurs in the speech and keeps one entry per id.
     * It returns the longest-named match, or null if none matches. Example: for "turn on bedroom
     * light", both "light" and "bedroom light" match and "bedroom light" wins.
     */
    private Device2 findDeviceByName(String speech) {
        List<Device2> deviceList = DeviceService.getInstance().getDevices();
        List<Device2> existDeviceList = new ArrayList<Device2>();
        for (Device2 device : deviceList) {
            if (matchSpeechToDevice(speech, device, "")) {
                boolean isExist = false;
                // The same id found again in the device list is not added twice.
                for (Device2 mDevice : existDeviceList) {
                    if (device.getId().equals(mDevice.getId())) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    existDeviceList.add(device);
                }
            }
        }

        return pickBestDevice(existDeviceList);
    }

    /**
     * Ends the session and returns false when there is no network or the device list is empty;
     * otherwise returns true and leaves the UI as it is.
     */
    private boolean checkNetworkAndDevices() {
        String errMsg = null;
        if (!NetworkUtils.isNetworkAvailable(VoiceActivity.this)) {
            errMsg = getString(R.string.network_unavailable_please_open);
        } else if (DeviceService.getInstance().getDevices().isEmpty()) {
            errMsg = getString(R.string.voice_has_no_device);
        }

        if (errMsg != null) {
            finishRecognition(errMsg);
        }

        return errMsg == null;
    }

    /**
     * Stops recording and shows the parsing animation while the result is awaited. The guard skips
     * everything after the session has finished or parsing is already shown, so a timeout followed
     * by a release does the work only once; the listen timeout is removed in every case.
     */
    private void stopListeningAndRecognize(boolean autoRecognize, boolean microPress) {
        handler.removeCallbacks(listenTimeoutTask);
        if (!recognizeFinished && !pressSpeakInParseImage.isShown()) {
            if (scaleUpSet.isRunning()) {
                // Jumps the grow animation to its end size so the shrink starts from 1.4.
                scaleUpSet.end();
            }
            VoiceSDK.stopRecording();

            LogUtils.debug(TAG, "pressSpeakOver");

            pressSpeakInNormalImage.setVisibility(View.GONE);
            pressSpeakInParseImage.setVisibility(View.VISIBLE);
            if (!parseAnimation.isRunning()) {
                parseAnimation.start();
            }
            startScaleDownAnimation();
        }
    }

    /**
     * Like findDeviceByName, but matches each command's own recognized words against every device.
     * A device matched by several commands is kept once, and the longest name wins.
     */
    private Device2 findDeviceByCommands(List<Command> deviceList) {
        List<Device2> allDeviceList = DeviceService.getInstance().getDevices();
        List<Device2> existDeviceList = new ArrayList<Device2>();
        for (Device2 device : allDeviceList) {
            for (Command bean : deviceList) {
                if (matchSpeechToDevice(bean.getOriginWords(), device, "")) {
                    boolean isExist = false;
                    for (Device2 mDevice : existDeviceList) {
                        if (device.getId().equals(mDevice.getId())) {
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        existDeviceList.add(device);
                    }
                }
            }
        }

        return pickBestDevice(existDeviceList);
    }

    /**
     * Picks the first command whose model id equals the chosen device's model. If none fits,
     * currentOptBean stays null and operateSelectedDevice ends the session.
     */
    private void handleDeviceList(List<Command> list) {
        commandList.clear();
        currentOptBean = null;

        if (currentOptDevice != null) {
            commandList.addAll(list);
            for (Command command : commandList) {
                if (currentOptDevice.getModelId().equals(command.getModelId())) {
                    currentOptBean = command;
                    break;
                }
            }

            operateSelectedDevice();
        } else {
            // 提示语音指令不存在
            finishRecognition(getString(R.string.please_speak_again));
        }
    }

    /**
     * Common end of a session. It cancels the operate timeout, marks the session finished, stops
     * the parse animation, plays the shrink and restores the idle images and the tip. It then sets
     * ready so the next press is accepted. It does not clear currentOptDevice or currentOptBean;
     * callers do that.
     */
    private void finishRecognition(String result) {
        handler.removeCallbacks(operateTimeoutTask);

        recognizeFinished = true;

        if (parseAnimation != null) {
            parseAnimation.selectDrawable(0);
            parseAnimation.stop();
        }

        LogUtils.debug(TAG, "recognizeFinish");
        startScaleDownAnimation();

        pressSpeakInParseImage.clearAnimation();

        pressSpeakTipLayout.setVisibility(View.VISIBLE);

        pressSpeakInNormalImage.setVisibility(View.VISIBLE);
        pressSpeakInParseImage.setVisibility(View.GONE);

        ready = true;

        // A missing network overrides whatever result was passed in and also restores the example
        // prompt.
        if (!NetworkUtils.isNetworkAvailable(GlobalData.appContext)) {
            result = getString(R.string.network_unavailable_please_open);
            showOrderText(getString(R.string.voice_you_can_speak_this), false);
        }

        // An empty or null result is shown as the please-speak-again text.
        showResultText(TextUtils.isEmpty(result)?getString(R.string.please_speak_again):result);
    }

    /**
     * Forwards synthesis and recognition events from the voice SDK to this screen's handlers.
     */
    private IVoiceEventListener voiceEventListener = new IVoiceEventListener() {
        @Override
        public void onSynthetiseStatus(SynthetiseStatus synthetiseStatus) {
            VoiceActivity.this.showSynthetiseError(synthetiseStatus);
        }

        @Override
        public void onRecognizeStatus(RecognizeStatus recognizeStatus, Object data) {
            VoiceActivity.this.handleRecognizeStatus(recognizeStatus, data);
        }
    };

    /**
     * Only the init-failure and synthesis-failure statuses show a toast; any other status is
     * ignored.
     */
    private void showSynthetiseError(SynthetiseStatus status) {
        if (status == SynthetiseStatus.SYNTHETISE_INIT_FAIL) {
            ToastUtils.showToast(R.string.voice_tts_init_fail);
        } else if (status == SynthetiseStatus.SYNTHETISE_FAIL) {
            ToastUtils.showToast(R.string.voice_tts_fail);
        }
    }

    /**
     * Reply to a status query. It resets the retry count and runs the operation again only if the
     * reply's sender id equals the current device's id.
     */
    private void onDeviceQueryResult(String from) {
        queryRetryCount = 0;
        if (currentOptDevice == null) {
            LogUtils.debug(TAG, "handleDeviceQueryRsp mCurrentOptDevice null");
            return;
        }
        if (from != null && from.equals(currentOptDevice.getId())) {
            operateSelectedDevice();
        }
    }

    /**
     * Turns currentOptBean into a value for currentOptDevice and sends it. If the command's target
     * is already reached, it ends the session without sending. For a relative number command, it
     * reads the current value from the device's "as" status and adds or subtracts the step. The
     * result is range-checked against min and max. A device that needs a status query first gets a
     * query instead of the command, and the reply comes back through onDeviceQueryResult.
     */
    private void operateSelectedDevice() {
        if (currentOptDevice == null) {
            LogUtils.debug(TAG, "doOptSelDevice mCurrentOptDevice null");
            return;
        }

        JSONObject currentDeviceStatus = null;
        if (currentOptDevice.getStatus() != null) {
            currentDeviceStatus = currentOptDevice.getStatus().optJSONObject("as");
        }

        if (currentOptBean == null) {
            LogUtils.debug(TAG, "doOptSelDevice mCurrentOptBean null");
            // No matching command: an empty result shows the please-speak-again text.
            finishRecognition("");
            currentOptDevice = null;
            return;
        } else {
            LogUtils.debug(TAG, "doOptSelDevice mCurrentOptBean:" + currentOptBean);
            // Only absolute commands (fixed value, enum, or number with step -1) can be checked
            // against the current status before sending; relative steps always send.
            if (currentOptBean.getType() == VoiceSDK.TYPE_FIXED_VALUE || currentOptBean.getType() == VoiceSDK.TYPE_ENUM ||
                    (currentOptBean.getType() == VoiceSDK.TYPE_NUMBER && currentOptBean.getStep() == -1)) {
                if (currentDeviceStatus != null) {
                    LogUtils.debug(TAG, "doOptSelDevice currentDeviceStatus:" + currentDeviceStatus.toString());
                    if (checkDeviceStatusReached(currentDeviceStatus)) {
                        return;
                    }
                }
            }
        }

        try {
            if (currentOptBean != null) {
                // Armed before the value is computed. Every early exit below goes through
                // finishRecognition, which cancels it again.
                handler.removeCallbacks(operateTimeoutTask);
                handler.postDelayed(operateTimeoutTask, recognizeTimeoutMs);

                String value = null;
                sendValue = null;
                if (currentOptBean.getType() == VoiceSDK.TYPE_NUMBER) {
                    if (currentOptBean.getStep() != -1) {
                        if (currentDeviceStatus != null) {
                            // Looks up the command key in the status object; if it is absent,
                            // value stays null and the number check below fails, so the session
                            // ends with please-speak-again.
                            Iterator<String> keys = currentDeviceStatus.keys();
                            while (keys.hasNext()) {
                                String keyCond = keys.next();
                                if (currentOptBean.getKey().equals(keyCond)) {
                                    value = currentDeviceStatus.optString(keyCond);
                                    break;
                                }
                            }
                        }

                        if (ToastUtils.isNumber(value)) {
                            if (currentOptBean.isRiseEnabled()) {//加
                                // Example: current 20, step 2: raising gives 22 and lowering gives
                                // 18. With max 30, a current value of 29 raised gives 31, which is
                                // over the range.
                                sendValue = Integer.valueOf(value) + currentOptBean.getStep();
                            } else {//减
                                sendValue = Integer.valueOf(value) - currentOptBean.getStep();
                            }
                            // Out of range with a tip: the tip ends the session. Without a tip,
                            // sendValue and the session state are cleared, and the null check
                            // further down ends it with please-speak-again.
                            if (sendValue > currentOptBean.getMax()) {
                                if (!TextUtils.isEmpty(currentOptBean.getMaxTip())) {
                                    finishRecognition(currentOptBean.getMaxTip());
                                    currentOptBean = null;
                                    currentOptDevice = null;
                                    return;
                                } else {
                                    sendValue = null;
                                    currentOptBean = null;
                                    currentOptDevice = null;
                                }
                            } else if (sendValue < currentOptBean.getMin()) {
                                if (!TextUtils.isEmpty(currentOptBean.getMinTip())) {
                                    finishRecognition(currentOptBean.getMinTip());
                                    currentOptBean = null;
                                    currentOptDevice = null;
                                    return;
                                } else {
                                    sendValue = null;
                                    currentOptBean = null;
                                    currentOptDevice = null;
                                }
                            }
                        }
                    } else {
                        // Step -1 means an absolute number: the command's own value is parsed and
                        // range-checked in the same way.
                        if (ToastUtils.isNumber(currentOptBean.getValue())) {
                            sendValue = Integer.valueOf(currentOptBean.getValue());
                            if (sendValue > currentOptBean.getMax()) {
                                if (!TextUtils.isEmpty(currentOptBean.getMaxTip())) {
                                    finishRecognition(currentOptBean.getMaxTip());
                                    currentOptBean = null;
                                    currentOptDevice = null;
                                    return;
                                } else {
                                    sendValue = null;
                                    currentOptBean = null;
                                    currentOptDevice = null;
                                }
                            } else if (sendValue < currentOptBean.getMin()) {
                                if (!TextUtils.isEmpty(currentOptBean.getMinTip())) {
                                    finishRecognition(currentOptBean.getMinTip());
                                    currentOptBean = null;
                                    currentOptDevice = null;
                                    return;
                                } else {
                                    sendValue = null;
                                    currentOptBean = null;
                                    currentOptDevice = null;
                                }
                            }
                        }
                    }
                } else {
                    // Fixed-value and enum commands must also carry a numeric value; anything else
                    // ends the session.
                    if (ToastUtils.isNumber(currentOptBean.getValue())) {
                        sendValue = Integer.valueOf(currentOptBean.getValue());
                    } else {
                        LogUtils.error(TAG, "非法值2");
                        finishRecognition(getString(R.string.please_speak_again));
                        currentOptBean = null;
                        currentOptDevice = null;
                        return;
                    }
                }

                LogUtils.debug(TAG, "doOptSelDevice sendValue : " + sendValue);
                if (sendValue != null) {
                    if (currentOptBean.getType() == VoiceSDK.TYPE_NUMBER) {
                        // The computed number is written back into the command, so the command now
                        // holds the absolute value that is sent.
                        currentOptBean.setValue(String.valueOf(sendValue));
                    }
                    LogUtils.debug(TAG, "doOptSelDevice 发送 : " + currentOptDevice.getId() + "," + currentOptBean.getKey() + "," + sendValue);
                    // Devices that need their status queried first get a query instead of the
                    // command. Once the counter passes 2 the session ends instead of sending
                    // another query.
                    if (currentOptDevice.needQueryStatus()) {
                        queryRetryCount++;
                        if (queryRetryCount > 2) {
                            queryRetryCount = 0;
                            finishRecognition(getString(R.string.please_speak_again));
                            currentOptBean = null;
                            currentOptDevice = null;
                        } else {
                            RalvitraSDK.getMessageManager().queryDeviceStatus(currentOptDevice.getId());
                        }
                    } else {
                        RalvitraSDK.getMessageManager().operateDevice(currentOptDevice.getId(), currentOptBean.getKey(), String.valueOf(sendValue));
                    }
                } else {
                    finishRecognition(getString(R.string.please_speak_again));
                    currentOptBean = null;
                    currentOptDevice = null;
                }
            }
        } catch (Exception e) {
            LogUtils.debug(TAG, e.getMessage());
            finishRecognition(getString(R.string.please_speak_again));
            currentOptBean = null;
            currentOptDevice = null;
        }
    }

    /**
     * Maps each recognition status to the UI. Interim words only update the displayed text, a
     * success goes on to device selection and operation, and every other status ends the session.
     */
    private void handleRecognizeStatus(RecognizeStatus recognizeStatus, Object data) {
        if (recognizeStatus == RecognizeStatus.RECOGNIZE_ORIGIN_WORDS) {
            // Interim words are shown in the smaller command style and do not end the session.
            originWords = (String) data;
            LogUtils.debug(TAG, "origin words : " + originWords);
            if (!TextUtils.isEmpty(originWords)) {
                showOrderText(originWords, true);
            }
        } else if (recognizeStatus == RecognizeStatus.RECOGNIZE_NO_VOICE) {
            showOrderText(getString(R.string.voice_you_can_speak_this), false);
            finishRecognition(getString(R.string.user_not_speech));
        } else if (recognizeStatus == RecognizeStatus.RECOGNIZE_FAIL) {
            // data is taken as the raw speech; specific messages come from
            // checkSpeechPrecondition, and the generic retry message is used only when all its
            // checks pass.
            if (checkSpeechPrecondition((String) data)) {
                finishRecognition(getString(R.string.please_speak_again));
            }
        } else if (recognizeStatus == RecognizeStatus.RECOGNIZE_SUCCESS) {
            // data is taken as the command list; checkDevicesAvailable also accepts null.
            List<Command> operList = (List<Command>) data;
            if (checkDevicesAvailable(operList)) {
                handleDeviceList(operList);
            }
        } else if (recognizeStatus == RecognizeStatus.RECOGNIZE_ERROR) {
            finishRecognition(getString(R.string.user_not_speech));
            showOrderText(getString(R.string.voice_you_can_speak_this), false);
        } else if (recognizeStatus == RecognizeStatus.RECOGNIZE_OFFLINE_ERROR) {
            finishRecognition(getString(R.string.please_speak_again));
            showOrderText(getString(R.string.voice_you_can_speak_this), false);
        } else {
            // For a missing permission: if both are still refused, the request runs again; if one
            // is granted, the user is sent to the app's permission page. Either way the session
            // ends below.
            if (recognizeStatus == RecognizeStatus.NO_PERMISSION) {
                if (!XXPermissions.isGranted(VoiceActivity.this, Manifest.permission.RECORD_AUDIO) && !XXPermissions.isGranted(VoiceActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                    requestAudioPermission();
                } else {
                    ToastUtils.showToast(R.string.leak_audio_permission_tip);
                    XXPermissions.startPermissionActivity(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE});
                }
            }

            finishRecognition("");
        }
    }

    private boolean userSelected = false;

    private void showDeviceChooser(final List<Device2> devices) {
        if (devices != null && !devices.isEmpty()) {
            String[] names = new String[devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                names[i] = devices.get(i).getName();
            }

            final CommonDialog builder = DialogUtils.createDialog(this, 3);
            builder.setTitle(getString(R.string.sel_device));
            builder.setItems(names);
            builder.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    userSelected = true;
                    currentOptDevice = devices.get(position);
                    operateSelectedDevice();
                    builder.dismiss();
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!userSelected) {
                        finishRecognition("");
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * Recognized speech uses the smaller 13 sp style in the ca colour. Prompts and examples use 18
     * sp white.
     */
    private void showOrderText(String text, boolean isOrder) {
        orderText.setText(text);
        if (!isOrder) {
            orderText.setTextColor(ContextCompat.getColor(this, R.color.white));
            orderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            orderText.setTextColor(ContextCompat.getColor(this, R.color.ca));
            orderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }
    }

    /**
     * True when the normalized device name is a substring of the speech after spaces, ASCII and
     * full-width commas and semicolons, and the other listed separators are removed. An empty sec
     * accepts any model; otherwise the device's model id must equal it. speech must not be null.
     */
    private boolean matchSpeechToDevice(String speech, Device2 device, String sec) {
        if (TextUtils.isEmpty(sec) || sec.equals(device.getModelId())) {
            String devNameReal = ToastUtils.normalize(device.getName());
            speech = speech.replaceAll(" |,|;|，|；| ", "");
            LogUtils.debug(TAG, "替换------------ ： " + speech);
            if (ToastUtils.normalize(speech).contains(devNameReal)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the device with the longest name, the first one on ties, or null for an empty list.
     * A device with a null name never replaces the current pick, and a null-named pick is never
     * replaced.
     */
    private Device2 pickBestDevice(List<Device2> existDeviceList) {
        Device2 maxDevice = null;
        for (Device2 device : existDeviceList) {
            if (maxDevice == null) {
                maxDevice = device;
            } else {
                if (maxDevice.getName() != null
                        && device.getName() != null
                        && maxDevice.getName().length() < device.getName().length()) {
                    maxDevice = device;
                }
            }
        }

        return maxDevice;
    }

    public void onDeviceSelected(Device2 device) {
        operateSelectedDevice();
    }

    /**
     * Returns true when the status holds the command's status key with a string value equal to its
     * target value. In that case it ends the session with the command's finish tip for the device
     * name and clears both current fields. A null status or command gives false.
     */
    private boolean checkDeviceStatusReached(JSONObject currentDeviceStatus) {
        if (currentDeviceStatus != null && currentOptBean != null) {
            Iterator<String> keys = currentDeviceStatus.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = currentDeviceStatus.optString(key);
                if (currentOptBean.getStatusKey().equals(key) && currentOptBean.getStatusValue().equals(value)) {
                    if (currentOptDevice != null) {
                        finishRecognition(currentOptBean.formatFinishTip(currentOptDevice.getName()));
                    }
                    currentOptBean = null;
                    currentOptDevice = null;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * On success the result is applied only if it came from the current device; if its "as" status
     * does not yet show the target, nothing happens and the armed operate timeout ends the session
     * later. On failure the text is shown and the session cleared, and unparsable JSON ends the
     * session with please-speak-again.
     */
    private void onOperateResult(boolean success, String text) {
        LogUtils.debug(TAG, "receiveOptResult :" + success + "," + text);
        if (success) {
            try {
                JSONObject jsonObject = new JSONObject(text);
                String from = jsonObject.optString("from");
                if (currentOptDevice != null && currentOptBean != null && currentOptDevice.getId().equals(from)) {
                    LogUtils.debug(TAG, "receiveOptResult mCurrentOptBean:" + currentOptBean.toString());
                    JSONObject statusObject = jsonObject.optJSONObject("as");
                    checkDeviceStatusReached(statusObject);
                }
            } catch (Exception e) {
                finishRecognition("");
                LogUtils.error(TAG, e.getMessage());
            }
        } else {
            finishRecognition(text);
            currentOptBean = null;
            currentOptDevice = null;
        }
    }
}
