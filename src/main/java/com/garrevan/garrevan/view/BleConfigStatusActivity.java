/*
 * Runs the screen that puts a device on Wi-Fi over Bluetooth. It reads the Wi-Fi credentials,
 * model and operation type from the launching intent. It then makes sure location permission,
 * location services and Bluetooth are available before starting a BleNetConfig session. SDK
 * callbacks are moved onto the UI thread, where progress messages advance configStage and swap the
 * step icons, while a one-second timer counts toward a 120-second timeout. When device info
 * arrives, operType decides whether the device is added, a Wi-Fi change is reported, or a reset is
 * requested. Failures from the SDK, the timer and app messages all funnel into onConfigFailed,
 * which stops the animations and shows the retry and reason views.
 */
package com.garrevan.garrevan.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.gyf.immersionbar.ImmersionBar;
import com.ralvitra.bleconfig.BleDevice;
import com.ralvitra.bleconfig.BleDeviceManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.ralvitra.bleconfig.ConfigEventListener;
import com.ralvitra.bleconfig.DeviceInfo;
import com.ralvitra.bleconfig.DeviceModelInfo;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.LocationManager2;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.MessageDispatcher;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DialogUtils;
import com.garrevan.base.util.GlobalData;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtils;
import com.garrevan.base.util.ToastUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.garrevan.garrevan.logic.ModelChecker;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONObject;

/**
 * The activity is its own click listener; setListener attaches it to the back, retry and
 * see-reason views.
 */
public class BleConfigStatusActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the system location settings screen; onActivityResult matches on it to
     * resume the Bluetooth check.
     */
    public static final int REQUEST_CODE_LOCATION_SETTINGS = 101;
    /**
     * Kept in milliseconds; elapsedTimerRunnable divides it by 1000, so the session fails on the
     * 120th one-second tick.
     */
    private static final int CONFIG_TIMEOUT_MS = 1000 * 120;
    /**
     * Taken from the application object in processLogic. It is started only when soundEnabled is
     * set, and is stopped after the first network fix or in onDestroy.
     */
    protected LocationManager2 locationManager;
    private View backImg;
    private TextView titleView;
    private View topBar;
    private BleNetConfig bleNetConfig;
    private Animation connDeviceAnim;
    private Animation sendInfoAnim;
    private Animation deviceConnNetworkAnim;
    private Animation circleRotateAnim;
    private View configingStatusImage;
    private View errStatusImage;
    private TextView deviceConnNetworkText;
    private ImageView connDeviceImage;
    private ImageView sendInfoImage;
    private ImageView deviceConnNetworkImage;
    private View retryButton;
    private TextView connTipText;
    private View configErrReasonLayout;
    private View seeReasonButton;
    private View configingStatusLayout;
    private String wifiPassword;
    private String wifiSsid;
    /**
     * Sent to the device by startConfigWithWifi; model is what reported models are compared
     * against, and the two can differ.
     */
    private String deviceModel;
    private String model;
    /**
     * Defaults to 4, which is the add path in handleDeviceInfo and the 2005/2003 branches. It also
     * selects the failure toast in onConfigFailed.
     */
    private int operType;
    private int deviceConfigType;
    /**
     * Filled from the intent for operType 5 or 6, or after addDevice for operType 4. While it is
     * null, the 9017, 2005 and 2003 branches do nothing.
     */
    private String deviceId;
    private int deviceConfigFrom;
    private String deviceAddType;
    /**
     * Last info reported by the SDK. The bind-limit reset dialog in onConfigFailed is only offered
     * while this is non-null, and it reads the id and key from here.
     */
    private DeviceInfo deviceInfo;
    /**
     * Set in startConfig and cleared by onConfigFailed and cancelAndFinish. The timer reschedules
     * itself only while this is true, and messages 2005/2003 act only while it is true.
     */
    private boolean configuring = false;
    /**
     * Incremented by elapsedTimerRunnable. It is reset in onConfigFailed and handleDeviceInfo but
     * not in startConfig, so a BLE_ON restart keeps counting from the earlier start.
     */
    private int elapsedSeconds = 0;
    private final int STEP_IDLE = 0;
    private final int STEP_DEVICE_CONN = 1;
    private final int STEP_SERVER_CONN = 2;
    private final int STEP_SEND_INFO = 3;
    /**
     * Last stage reached. onConfigFailed marks a failed step icon only for the first three values;
     * STEP_SEND_INFO matches none of its branches.
     */
    private int configStage;
    /**
     * 是否已发起恢复出厂设置
     */
    private boolean resetRequested = false;
    private ImageView circle1Image;
    private TextView seeFailReasonText;
    private ImageView circle3Image;
    /**
     * Built at field initialisation so it exists before processLogic adds the animators.
     * startConfig restarts it only when it is not already running.
     */
    private AnimatorSet circleAnimatorSet = new AnimatorSet();
    /**
     * Accepts only network-type fixes. Usable coordinates are stored as strings in GlobalData, and
     * ProductAdapterHelper.addDevice later sends them.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation != null && bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                    // A coordinate equal to Double.MIN_VALUE is treated as missing and only logged
                    // as an error.
                    if (bdLocation.getLatitude() != Double.MIN_VALUE
                            && bdLocation.getLongitude() != Double.MIN_VALUE) {
                        GlobalData.longitude = String.valueOf(bdLocation.getLongitude());
                        GlobalData.latitude = String.valueOf(bdLocation.getLatitude());
                        LogUtils.info(BaseActivity.TAG, "设备添加时所在位置：lon=" + GlobalData.longitude + " lat=" + GlobalData.latitude);
                    } else {
                        LogUtils.info(BaseActivity.TAG, "设备添加时所在位置:error");
                    }
                }
                // Stops after the first network-type fix even if its coordinates were unusable.
                // Other fix types leave the manager running until onDestroy.
                locationManager.stop();
            }
        }
    };

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ble_config_status);
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        // Light status-bar text; the keyboard setting keeps the soft input hidden and the layout
        // unadjusted.
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING).init();
    }

    @Override
    protected void findViewById() {
        backImg = findViewById(R.id.back_img);
        titleView = findViewById(R.id.title);
        topBar = findViewById(R.id.top);
        configingStatusImage = findViewById(R.id.img_conn_status_configing);
        errStatusImage = findViewById(R.id.img_conn_status_err);
        circle1Image = findViewById(R.id.img_config_circle1);
        circle3Image = findViewById(R.id.img_config_circle3);
        deviceConnNetworkText = findViewById(R.id.tv_device_conn_network);
        connDeviceImage = findViewById(R.id.img_conn_device);
        sendInfoImage = findViewById(R.id.img_send_info);
        deviceConnNetworkImage = findViewById(R.id.img_device_conn_network);
        seeFailReasonText = findViewById(R.id.tv_see_fail_reason);
        retryButton = findViewById(R.id.retry_btn);
        connTipText = findViewById(R.id.tv_conn_tip);
        configErrReasonLayout = findViewById(R.id.config_err_reason_layout);
        seeReasonButton = findViewById(R.id.tv_config_err_see_reason);
        configingStatusLayout = findViewById(R.id.configing_status_layout);
    }

    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topBar);
        titleView.setText(R.string.conn_device);
        Intent intent = this.getIntent();
        // Credentials are passed on to startConfigWithWifi unchanged, including null when the
        // extra is absent.
        wifiSsid = intent.getStringExtra("wifiSSID");
        wifiPassword = intent.getStringExtra("wifiPwd");
        deviceAddType = intent.getStringExtra("deviceAddType");
        // Missing extras default to deviceConfigFrom 1, oper_type 4 and deviceConfigType 3.
        deviceConfigFrom = intent.getIntExtra("deviceConfigFrom", 1);
        LogUtils.debug(BaseActivity.TAG, "配置来自 ：" + deviceConfigFrom);

        // For add type "700" the model sent to the device is a fixed string instead of the
        // intent's model.
        if ("700".equals(deviceAddType)) {
            deviceModel = "yhsqgg";
        } else {
            deviceModel = intent.getStringExtra("deviceModel");
        }
        // When deviceConfigFrom is 1, model keeps the intent's value even if deviceModel was
        // replaced. Example: add type "700", from 1, intent model "A1" gives deviceModel the fixed
        // string and model "A1", so the device's reported model is checked against "A1".
        if (deviceConfigFrom == 1) {
            model = intent.getStringExtra("deviceModel");
        } else {
            model = deviceModel;
        }
        operType = intent.getIntExtra("oper_type", 4);
        deviceConfigType = intent.getIntExtra("deviceConfigType", 3);
        // 5：修改wifi，6：恢复出厂设置
        if (operType == 5 || operType == 6) {
            deviceId = intent.getStringExtra("deviceId");
        }
        // The cast assumes the Application instance is a CloudWindowApp.
        locationManager = ((CloudWindowApp) getApplication()).locationManager;

        // Created before any permission check, so every later path into startConfig finds it.
        // configListener is a field initialiser, so it is already non-null here.
        bleNetConfig = new BleNetConfig(GlobalData.appContext, configListener);
        bleNetConfig.setLedAndLogControl(false, true, 7);
        bleNetConfig.initLog(GlobalData.appContext, Constant.logUrl);
        circleRotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        circleRotateAnim.setDuration(3000);
        circleRotateAnim.setInterpolator(new LinearInterpolator());

        // Pulses circle1 through scale 1 → 1.2 → 1 on both axes, repeating forever. The set's 3000
        // ms duration is applied to both children.
        ObjectAnimator circleToBigX = ObjectAnimator.ofFloat(circle1Image, "scaleX", 1f, 1.2f, 1f);
        ObjectAnimator circleToBigY = ObjectAnimator.ofFloat(circle1Image, "scaleY", 1f, 1.2f, 1f);
        circleToBigX.setRepeatCount(ObjectAnimator.INFINITE);
        circleToBigX.setRepeatMode(ObjectAnimator.RESTART);
        circleToBigY.setRepeatCount(ObjectAnimator.INFINITE);
        circleToBigY.setRepeatMode(ObjectAnimator.RESTART);
        circleAnimatorSet.setDuration(3000);
        circleAnimatorSet.playTogether(circleToBigX, circleToBigY);
        circleAnimatorSet.start();

        // circle3 spins in a 3-second linear loop alongside the pulse.
        circle3Image.startAnimation(circleRotateAnim);

        // Each step icon has its own Animation instance, so finishing one step can clear its spin
        // without touching the others.
        connDeviceAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connDeviceAnim.setDuration(2000);
        connDeviceAnim.setInterpolator(new LinearInterpolator());
        sendInfoAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        sendInfoAnim.setDuration(2000);
        sendInfoAnim.setInterpolator(new LinearInterpolator());
        deviceConnNetworkAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        deviceConnNetworkAnim.setDuration(2000);
        deviceConnNetworkAnim.setInterpolator(new LinearInterpolator());
        //蓝牙配置需要权限和位置服务打开 M 运行时判断权限(M以上)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BleDeviceManager.getInstance().hasLocationPermission()) {
                PermissionUtils.requestLocationPermission(this);
            } else {
                checkLocationPermission();
            }
        } else {
            //M以前
            if (BleDeviceManager.getInstance().isBluetoothEnabled()) {
                // startConfig is posted to run on a later loop pass rather than inline. If
                // Bluetooth is off, enableBluetooth is asked for instead, and config then starts
                // when BLE_ON arrives in handleConfigMessage.
                new Handler().post(new Runnable() {
                    public void run() {
                        startConfig();
                    }
                });
            } else {
                BleDeviceManager.getInstance().enableBluetooth();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is examined.
        switch (requestCode) {
            // 定位权限请求
            case PermissionUtils.REQUEST_LOCATION:
                // A denied or empty result ends the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationPermission();
                } else {
                    ToastUtils.showToast(GlobalData.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void setListener() {
        backImg.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        seeReasonButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        if (bleNetConfig != null) {
            bleNetConfig.detachListener();
        }
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // resultCode is ignored; the location switch and Bluetooth state are queried again
        // instead.
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_SETTINGS:
                if (BleDeviceManager.getInstance().isLocationEnabled()) {
                    if (BleDeviceManager.getInstance().isBluetoothEnabled()) {
                        startConfig();
                    } else {
                        BleDeviceManager.getInstance().enableBluetooth();
                    }
                } else {
                    //定位开关未打开
                    ToastUtils.showToast(GlobalData.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        // Handles app-wide message codes. Several branches depend on deviceId, operType and
        // configuring having been set earlier.
        switch (msg.what) {
            // The string payload is parsed into a Msg. The screen closes only for operType 5 or 6
            // when the message names this deviceId with officialId "unbind" or "reset".
            case 9017:
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String message = (String) obj;
                    Msg msgBean = MsgParser.parseMsg(message);
                    if (msgBean != null && deviceId != null) {
                        if (((operType == 6) || (operType == 5)) &&
                                deviceId.equals(msgBean.getDeviceId()) && ("unbind".equals(msgBean.getOfficialId()) || "reset".equals(msgBean.getOfficialId()))) {
                            //如果是解绑或恢复出厂设置
                            LogUtils.info(BaseActivity.TAG, "device has been deleted,finish");
                            finish();
                        }
                    }
                }

                break;
            // In add mode, once deviceId has been set by handleDeviceInfo, the screen closes as
            // soon as the SDK reports that device online.
            case 2005:
                if (configuring && deviceId != null && operType == 4) {
                    Device device = RalvitraSDK.getDeviceManager().getDevice(deviceId);
                    if (device != null && device.isOnline()) {
                        cancelAndFinish();
                    }
                }
                break;
            // Same online check. If the device is not yet online, exitRunnable closes the screen
            // 10 seconds later anyway.
            case 2003:
                if (configuring && deviceId != null && operType == 4) {
                    Device device = RalvitraSDK.getDeviceManager().getDevice(deviceId);
                    if (device != null && device.isOnline()) {
                        cancelAndFinish();
                    } else {
                        handler.postDelayed(exitRunnable, 10000);
                    }
                }
                break;
            // For deviceConfigFrom 1, a null model or a different model (case ignored) fails the
            // session. Otherwise the returned model replaces model and is sent to the device with
            // its pin.
            case 2095:
                DeviceModelMapInfo modelInfo = (DeviceModelMapInfo) msg.obj;
                if (modelInfo != null) {
                    if (deviceConfigFrom == 1 && (model == null || !model.equalsIgnoreCase(modelInfo.getModel()))) {
                        onConfigFailed(getString(R.string.device_model_not_match));
                    } else {
                        model = modelInfo.getModel();
                        DeviceModelInfo moduleInfo = new DeviceModelInfo();
                        moduleInfo.setDeviceModel(model);
                        moduleInfo.setDevicePin(modelInfo.getModelPin());
                        bleNetConfig.sendDeviceModelInfo(moduleInfo);
                    }
                }
                break;
            // Shows the payload and detaches the listener but keeps the screen open. The timer
            // keeps running while configuring is true, so the timeout can still fire.
            case 2096:
                ToastUtils.showToast((String) msg.obj);
                if (bleNetConfig != null) {
                    bleNetConfig.detachListener();
                }
                break;
            // 3018 fails and then closes the screen, 9028 fails and stays, and 9027 only closes.
            // 3015 passes its payload through, where a JSONObject can open the bind-limit dialog.
            case 3018:
                onConfigFailed(null);
                finish();
                break;
            case 9028:
                onConfigFailed(null);
                break;
            case 9027:
                finish();
                break;
            case 3015:
                onConfigFailed(msg.obj);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            if (bleNetConfig != null) {
                bleNetConfig.detachListener();
            }
            finish();
        } else if (id == R.id.retry_btn) {
            // Retry reuses the same bleNetConfig; startConfig resets the visible state before
            // starting again.
            startConfig();
        } else if (id == R.id.tv_config_err_see_reason) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_config_device_fail_reason));
            intent.putExtra("title", getString(R.string.conn_device));
            startActivity(intent);
        }

    }

    /**
     * A single shared instance posted by message 2003, so the screen closes even if the device
     * never appears online.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            cancelAndFinish();
        }
    };

    private void cancelAndFinish() {
        // Clearing configuring first stops the timer chain from rescheduling. bleNetConfig is
        // assumed non-null because processLogic has already run.
        configuring = false;
        bleNetConfig.detachListener();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the timer keeps onConfigFailed from running against views of a destroyed
        // screen.
        handler.removeCallbacks(elapsedTimerRunnable);
        if (locationManager != null) {
            locationManager.removeListener(locationListener);
            locationManager.stop();
        }
        if (bleNetConfig != null) {
            bleNetConfig.detachListener();
        }
        connDeviceImage.clearAnimation();
        sendInfoImage.clearAnimation();
        deviceConnNetworkImage.clearAnimation();
        connDeviceAnim.cancel();
        sendInfoAnim.cancel();
        deviceConnNetworkAnim.cancel();
        circleAnimatorSet.cancel();
    }

    /**
     * Message and device-info callbacks are moved to the UI thread because their handlers change
     * views. Model info is reported straight from the callback thread.
     */
    private ConfigEventListener configListener = new ConfigEventListener() {
        @Override
        public void onDeviceFound(BleDevice bleDevice) {
            LogUtils.debug(BaseActivity.TAG, "onFindDevice : " + bleDevice.getName());
        }

        @Override
        public void onConfigMessage(final BleNetConfig.ConfigMessage message) {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleConfigMessage(message);
                }
            });
        }

        @Override
        public void onDeviceModelInfo(String deviceModel, String productKey) {
            ProductAdapterHelper.reportModelInfo(deviceModel);
        }

        @Override
        public void onDeviceInfo(final DeviceInfo deviceInfo) {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleDeviceInfo(deviceInfo);
                }
            });
        }
    };

    /**
     * Checks the location-services switch; callers have already ensured the permission. If the
     * switch is off, a non-cancelable dialog forces a choice: cancel closes the screen, and
     * settings opens the system screen so onActivityResult can resume.
     */
    private void checkLocationPermission() {
        //判断手机Gps是否打开
        if (BleDeviceManager.getInstance().isLocationEnabled()) {
            if (BleDeviceManager.getInstance().isBluetoothEnabled()) {
                startConfig();
            } else {
                BleDeviceManager.getInstance().enableBluetooth();
            }
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.notify_title).setMessage(R.string.need_open_gps_notify).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    ToastUtils.showToast(GlobalData.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
            }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    //弹出设置Gps权限
                    openLocationSettings(ActivityHolder.currentActivity);
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Serves as the first start, the retry button and the BLE_ON restart. It puts every step icon
     * back into its spinning, not-started state before starting the SDK session.
     */
    private void startConfig() {
        configuring = true;
        configingStatusImage.setVisibility(View.VISIBLE);
        errStatusImage.setVisibility(View.GONE);

        // onConfigFailed cancels the set, so after a failure it is started again here. While it is
        // running it is left alone.
        if (!circleAnimatorSet.isRunning()) {
            circleAnimatorSet.start();
        }
        circle3Image.startAnimation(circleRotateAnim);

        // The location listener is only attached, and the location manager started, when
        // soundEnabled is set. Otherwise GlobalData latitude and longitude keep whatever values
        // they already held, and those are what bindDevice sends.
        if (AppConfig.soundEnabled) {
            locationManager.addListener(locationListener);
            locationManager.start();
        }

        retryButton.setVisibility(View.INVISIBLE);

        // Resetting to idle means a failure before any progress marks the first step.
        configStage = STEP_IDLE;
        connDeviceImage.setImageResource(R.drawable.icon_not_start);
        sendInfoImage.setImageResource(R.drawable.icon_not_start);
        deviceConnNetworkImage.setImageResource(R.drawable.icon_not_start);
        connDeviceImage.startAnimation(connDeviceAnim);
        sendInfoImage.startAnimation(sendInfoAnim);
        deviceConnNetworkImage.startAnimation(deviceConnNetworkAnim);
        configErrReasonLayout.setVisibility(View.GONE);
        configingStatusLayout.setVisibility(View.VISIBLE);
        connTipText.setText(R.string.device_config_connecting);
        connTipText.setTextColor(ContextCompat.getColor(this, R.color.c3));
        // Sends deviceModel, not model. The boolean argument is true only for add type "700";
        // bleConfigParam comes from GlobalData.
        bleNetConfig.startConfigWithWifi("MTLINK", deviceModel, null, wifiSsid, wifiPassword, "700".equals(deviceAddType), GlobalData.bleConfigParam);
        // Removing before posting keeps a single timer chain when startConfig runs again through
        // retry or BLE_ON.
        handler.removeCallbacks(elapsedTimerRunnable);
        handler.postDelayed(elapsedTimerRunnable, 1000);
    }

    /**
     * errorData may be null, a String or a JSONObject. Only a JSONObject is inspected, so a String
     * is handled like null and its text is not shown.
     */
    private void onConfigFailed(Object errorData) {
        configuring = false;
        elapsedSeconds = 0;
        bleNetConfig.detachListener();
        circleAnimatorSet.cancel();
        circle3Image.clearAnimation();
        configingStatusImage.setVisibility(View.GONE);
        errStatusImage.setVisibility(View.VISIBLE);

        // Marks only the step that was in progress. Idle fails the connect step, DEVICE_CONN fails
        // send-info, and SERVER_CONN fails the network step with timeout text. Icons of other
        // steps keep any animation they had.
        if (configStage == STEP_IDLE) {
            connDeviceImage.clearAnimation();
            connDeviceImage.setImageResource(R.drawable.icon_not_finish);
        } else if (configStage == STEP_DEVICE_CONN) {
            sendInfoImage.clearAnimation();
            sendInfoImage.setImageResource(R.drawable.icon_not_finish);
        } else if (configStage == STEP_SERVER_CONN) {
            deviceConnNetworkImage.clearAnimation();
            deviceConnNetworkImage.setImageResource(R.drawable.icon_not_finish);
            deviceConnNetworkText.setText(R.string.device_con_net_timeout);
        }
        retryButton.setVisibility(View.VISIBLE);
        configErrReasonLayout.setVisibility(View.VISIBLE);
        configingStatusLayout.setVisibility(View.GONE);
        connTipText.setText(R.string.config_err_phone_net_err);
        connTipText.setTextColor(ContextCompat.getColor(this, R.color.theme_color_blue));

        // Wi-Fi change and reset get their own toasts. Only the add path reaches the payload
        // checks.
        if (operType == 5) {
            ToastUtils.showToast(R.string.tip_update_wifi_fail);
        } else if (operType == 6) {
            ToastUtils.showToast(R.string.tip_reset_device_fail);
        } else {
            if (errorData instanceof JSONObject) {
                JSONObject data = (JSONObject) errorData;
                int code = data.optInt("code", -1);
                // Code 20069 with known deviceInfo opens a dialog offering a reset; any other code
                // gives the generic add-failure toast.
                if (20069 == code && deviceInfo != null) {
                    final CommonDialog dialog = DialogUtils.createDialog(
                            this, 1);
                    dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));

                    // optString gives an empty string when bindLimit is missing, so
                    // Integer.valueOf throws and the dialog shows 0. A non-numeric value does the
                    // same.
                    int maxCount = 0;
                    try {
                        maxCount = Integer.valueOf(data.optString("bindLimit"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dialog.setMessage(getString(R.string.tip_add_max_count, maxCount));
                    ((CommonDialog.MessageDialog) dialog).initButtons();
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(getString(R.string.reset), new
                            CommonDialog.OnButtonClickListener() {
                                @Override
                                public void onClick() {
                                    // The dialog stays open unless the network is available and
                                    // the message server is connected. Only then is resetRequested
                                    // set, the reset requested with the stored deviceInfo, and the
                                    // loading dialog shown.
                                    if (!NetworkUtils.isNetworkAvailable(BleConfigStatusActivity.this)) {
                                        ToastUtils.showToast(R.string.tip_network_unavailable);
                                    } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                                        ToastUtils.showToast(R.string.reset_fail);
                                    } else {
                                        resetRequested = true;
                                        ProductAdapterHelper.resetDevice(deviceInfo.getDeviceId(), deviceInfo.getKey(), String.valueOf(deviceInfo.getTimestamp()));
                                        showDialog(getString(R.string.reset_loading), 60, false);
                                        dialog.dismiss();
                                    }
                                }
                            });
                    dialog.show();
                } else {
                    ToastUtils.showToast(R.string.tip_add_device_fail);
                }
            } else {
                // A later non-JSON failure while a reset is pending reports the reset as failed,
                // clears the flag and closes the loading dialog.
                if (resetRequested) {
                    ToastUtils.showToast(R.string.reset_fail);
                    resetRequested = false;
                    closeDialog();
                } else {
                    ToastUtils.showToast(R.string.tip_add_device_fail);
                }
            }
        }
    }

    /**
     * Stops the timer and detaches the listener, marks the network step done and keeps deviceInfo
     * for the reset dialog. The local deviceId shadows the field, and device is non-null when the
     * SDK's device manager already holds that id.
     */
    private void handleDeviceInfo(DeviceInfo deviceInfo) {
        handler.removeCallbacks(elapsedTimerRunnable);
        elapsedSeconds = 0;
        LogUtils.debug(BaseActivity.TAG, "handleDeviceInfo 1");
        if (bleNetConfig != null) {
            bleNetConfig.detachListener();
        }
        deviceConnNetworkImage.clearAnimation();
        deviceConnNetworkImage.setImageResource(R.drawable.icon_finish);
        this.deviceInfo = deviceInfo;
        String deviceId = deviceInfo.getDeviceId();
        Device device = RalvitraSDK.getDeviceManager().getDevice(deviceId);
        if (operType == 4) {
            //校验配置获取到的设备型号是否一致
            LogUtils.debug(BaseActivity.TAG, "handleDeviceInfo 2 :" + model + "," + deviceInfo.getDeviceModel());
            // The comparison ignores case, so model "A1" and a reported "a1" pass. A mismatch
            // fails with the mismatch text, which onConfigFailed does not display.
            if (!model.equalsIgnoreCase(deviceInfo.getDeviceModel())) {
                onConfigFailed(getString(R.string.device_model_not_match));
                return;
            }
            // A device the SDK already knows is reported as already bound, message 3022 is sent
            // and the screen closes.
            if (device != null) {
                ToastUtils.showToast(R.string.tip_user_device_binded);
                MessageDispatcher.sendMsg(3022, null);
                finish();
            } else {
                configStage = STEP_SEND_INFO;

                LogUtils.debug(BaseActivity.TAG, "handleDeviceInfo 3 : ");
                // Adds only when the id is non-null and ModelChecker supports the model. Storing
                // the id lets messages 2005/2003 watch for it coming online; the coordinates are
                // whatever GlobalData holds.
                if (deviceInfo.getDeviceId() != null && ModelChecker.isSupported(deviceInfo.getDeviceModel())) {
                    this.deviceId = deviceInfo.getDeviceId();
                    ProductAdapterHelper.addDevice(deviceInfo.getDeviceId(), deviceInfo.getDeviceModel(),
                            deviceInfo.getKey(), String.valueOf(deviceInfo.getTimestamp()), null, GlobalData.latitude, GlobalData.longitude);
                } else {
                    LogUtils.debug(BaseActivity.TAG, "handleDeviceInfo 4 : ");
                    onConfigFailed(null);
                }
            }
        } else if (operType == 5) {  //修改wifi
            // A Wi-Fi change needs no server call here: messages 3005 and 3022 are sent, then the
            // screen closes.
            MessageDispatcher.sendMsg(3005);
            ToastUtils.showToast(R.string.tip_update_wifi_success);
            MessageDispatcher.sendMsg(3022, null);
            finish();
        } else if (operType == 6) {
            // The reset is requested only when the reported id matches the one from the intent;
            // any other id fails the session.
            if (this.deviceId != null && this.deviceId.equals(deviceId)) {
                ProductAdapterHelper.resetDevice(this.deviceId, deviceInfo.getKey(), String.valueOf(deviceInfo.getTimestamp()));
            } else {
                LogUtils.info(BaseActivity.TAG, "不该走到的地方，finish");
                onConfigFailed(null);
            }
        }


    }

    /**
     * Created during activity construction, so it posts to the main thread's looper where the
     * views live.
     */
    private Handler handler = new Handler();
    /**
     * Reposts before checking the limit. Example: on the 120th tick elapsedSeconds is 120 ≥
     * 120000/1000, so onConfigFailed clears configuring and the next tick does nothing. An
     * exception thrown after the repost is printed and the chain continues.
     */
    private Runnable elapsedTimerRunnable = new Runnable() {
        public void run() {
            try {
                if (configuring) {
                    elapsedSeconds++;
                    handler.postDelayed(this, 1000);
                    if (elapsedSeconds >= CONFIG_TIMEOUT_MS / 1000) {
                        onConfigFailed(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * CONFIG_SUCCESS marks send-info done without changing configStage. DEVICE_CONN_SERVER_SUCCESS
     * changes only the stage, and BLE_ON restarts config, which is how config starts after
     * enableBluetooth. Messages not listed are ignored.
     */
    private void handleConfigMessage(BleNetConfig.ConfigMessage message) {
        if (message == BleNetConfig.ConfigMessage.CONFIG_SUCCESS) {
            sendInfoImage.clearAnimation();
            sendInfoImage.setImageResource(R.drawable.icon_finish);
        } else if (message == BleNetConfig.ConfigMessage.CONFIG_FAIL) {
            onConfigFailed(null);
        } else if (message == BleNetConfig.ConfigMessage.CONN_DEVICE_SUCCESS) {
            configStage = STEP_DEVICE_CONN;
            connDeviceImage.clearAnimation();
            connDeviceImage.setImageResource(R.drawable.icon_finish);
        } else if (message == BleNetConfig.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS) {
            configStage = STEP_SERVER_CONN;
        } else if (message == BleNetConfig.ConfigMessage.BLE_ON) {
            startConfig();
        } else if (message == BleNetConfig.ConfigMessage.BLE_OFF) {
            onConfigFailed(null);
        } else if (message == BleNetConfig.ConfigMessage.DEVICE_MODEL_ERROR) {
            onConfigFailed(getString(R.string.device_model_not_match));
        }
    }

    //打开设置GPS权限
    private void openLocationSettings(Context context) {
        // The request code brings the result back to onActivityResult of the activity passed in.
        Intent openLocationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(openLocationSettings, REQUEST_CODE_LOCATION_SETTINGS);
    }
}
