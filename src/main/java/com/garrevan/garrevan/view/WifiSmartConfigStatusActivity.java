/*
 * Runs the Bluetooth-assisted Wi-Fi provisioning screen for a device, then adds, rebinds or resets
 * that device depending on the requested operation. processLogic reads the Wi-Fi credentials,
 * expected model and operation type from the intent and builds the BLE config object and the
 * animations. It then checks the location permission, location service and Bluetooth before
 * calling startConfig. startConfig starts a one-second timeout timer and two parallel provisioning
 * runs: one through StatusReporter and one through BleNetConfig. Results arrive either as BLE
 * listener callbacks, moved onto the UI thread, or as MessageDispatcher codes routed by handleMsg.
 * The fields isConfiguring, elapsed, configStep, stepsPending and pendingDeviceId are shared
 * across these paths, and failure paths end in showConfigFailure.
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
import com.ralvitra.bleconfig.BleDeviceManager;
import com.ralvitra.bleconfig.BleDevice;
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
import com.garrevan.base.domain.Device2;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.GlobalData;
import com.garrevan.base.util.DialogUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtils;
import com.garrevan.base.util.ToastUtils;
import com.garrevan.baseapp.R;
import com.garrevan.util.ConfigListener;
import com.garrevan.util.ScanInfo;
import com.garrevan.view.util.ShareChecker;
import com.garrevan.garrevan.adapter.IntentUtils;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.garrevan.garrevan.config.StatusReporter;
import com.garrevan.garrevan.logic.ModelChecker;
import com.garrevan.garrevan.service.DeviceService;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONObject;

public class WifiSmartConfigStatusActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the system location settings screen; onActivityResult only rechecks
     * location and Bluetooth when the result carries this code.
     */
    public static final int LOCATION_REQUEST_CODE = 101;
    private static String TAG = WifiSmartConfigStatusActivity.class.getSimpleName();

    /**
     * Timeout in milliseconds; timerTask ticks once a second and compares elapsed with
     * CONFIG_TIMEOUT / 1000, so 60000 gives 60 ticks before failure.
     */
    private final static int CONFIG_TIMEOUT = 60000;
    protected LocationManager2 locationManager;
    private String wifiSsid;
    private String wifiPassword;
    /**
     * Read from the "oper_type" extra with default 4; 4 takes the add path, 5 the Wi-Fi change
     * path and 6 the path that calls ProductAdapterHelper.resetDevice.
     */
    private int operType;
    private String deviceId;
    /**
     * Set when the user starts a reset from the bind-limit dialog; the next failure with no String
     * or JSON payload shows the reset-fail toast, clears this flag and closes the loading dialog.
     */
    private boolean resetRequested = false;
    private int deviceConfigType;
    private String deviceModel;
    /**
     * Id of the device being added, taken from a scan result or BLE device info; the finish checks
     * look it up in DeviceService, and finishAfterShare clears it.
     */
    private String pendingDeviceId;
    /**
     * Last BLE device info; the reset button in the bind-limit dialog falls back to its id, key
     * and timestamp when no scan result was stored.
     */
    private DeviceInfo deviceInfoMessage;
    /**
     * Last accepted scan result; it is preferred over deviceInfoMessage as the key source for a
     * reset.
     */
    private ScanInfo scanResult;

    private View backButton;
    private TextView titleView;
    private View topBar;
    private View connErrView;
    private View configingStatusView;
    private ImageView circle1View;

    private Animation circleRotateAnim;
    private ImageView circle3View;
    private TextView connTipView;
    private View retryButton;
    private View configErrReasonLayout;
    private View seeReasonButton;
    private View configingStatusLayout;

    private TextView deviceConnNetworkText;
    private ImageView connDeviceImage;
    private ImageView sendInfoImage;
    private ImageView deviceConnNetworkImage;
    private TextView seeFailReasonText;

    private Animation connDeviceAnim;
    private Animation sendInfoAnim;
    private Animation deviceConnAnim;

    private BleNetConfig bleNetConfig;
    /**
     * Created with the field so startConfig, showConfigFailure and onDestroy can call it without a
     * null check; processLogic fills it with the pulse animators.
     */
    private AnimatorSet pulseAnimatorSet = new AnimatorSet();

    /**
     * 当前阶段
     */
    private final int stepIdle = 0;
    /**
     * Stage markers for configStep; on failure, showConfigFailure marks the icon of the stage
     * after the last one reached as not finished.
     */
    private final int stepDeviceConnected = 1;
    private final int stepServerConnected = 2;
    /**
     * Set once BLE device info arrives on the add path; showConfigFailure's default branch leaves
     * every icon unchanged for this stage.
     */
    private final int stepDeviceFound = 3;

    /**
     * Last BLE stage reached in the current attempt, written by handleConfigMessage,
     * startStepAnimations and handleDeviceInfo.
     */
    private int configStep;
    /**
     * True until startStepAnimations has run for the current attempt; resetConfigState sets it
     * back, and showConfigFailure only updates the step icons when it is false.
     */
    private boolean stepsPending = true;

    /**
     * Runs at most once per attempt, guarded by stepsPending. It resets configStep and all three
     * icons to not started, spins each icon and swaps the error-reason layout for the step layout.
     * It also reports an exit to statusReporter.
     */
    private void startStepAnimations() {
        if (stepsPending) {
            stepsPending = false;
            if (statusReporter != null) {
                statusReporter.reportExit(deviceModel);
            }
            configStep = stepIdle;
            connDeviceImage.setImageResource(R.drawable.icon_not_start);
            sendInfoImage.setImageResource(R.drawable.icon_not_start);
            deviceConnNetworkImage.setImageResource(R.drawable.icon_not_start);
            connDeviceImage.startAnimation(connDeviceAnim);
            sendInfoImage.startAnimation(sendInfoAnim);
            deviceConnNetworkImage.startAnimation(deviceConnAnim);
            configErrReasonLayout.setVisibility(View.GONE);
            configingStatusLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-arms startStepAnimations for a later attempt and stops BLE callbacks, because the scan or
     * bind path has taken over.
     */
    private void resetConfigState() {
        stepsPending = true;
        if (bleNetConfig != null) {
            bleNetConfig.detachListener();
        }
    }

    /**
     * ble配置事件监听
     */
    private ConfigEventListener bleConfigListener = new ConfigEventListener() {

        @Override
        public void onDeviceFound(final BleDevice device) {
            // Device names come from the BLE library and are logged only for tracing.
            LogUtils.debug(TAG, "onFindDevice : " + device.getName() + ", current model : " + deviceModel);
            // Only a device whose model id matches the expected model, ignoring case, starts the
            // step display; a null deviceModel never matches.
            if (deviceModel != null && deviceModel.equalsIgnoreCase(device.getModelId())) {
                startStepAnimations();
            }

        }

        @Override
        public void onConfigMessage(final BleNetConfig.ConfigMessage message) {
            // handleConfigMessage changes views, so it is posted to the UI thread with
            // runOnUiThread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    handleConfigMessage(message);

                }
            });
        }

        @Override
        public void onDeviceModelInfo(String deviceModel, String productKey) {
            // Only the model is forwarded; productKey is not used here.
            ProductAdapterHelper.reportModelInfo(deviceModel);
        }

        @Override
        public void onDeviceInfo(
                final DeviceInfo info) {
            // handleDeviceInfo updates views and may finish the activity, so it runs on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleDeviceInfo(info);
                }
            });

        }
    };

    private ConfigListener configCallback = new ConfigListener() {

        // Sends scan results back through MessageDispatcher. A device unknown to DeviceService
        // goes to handleScanResult as 3019, and a known one goes to handleBindResult as 3022.
        @Override
        public void onScanResult(ScanInfo info) {
            String newDeviceId = info.getDeviceId();
            Device2 newDev = DeviceService.getInstance().getDevice(newDeviceId);
            if (newDev == null) {
                MessageDispatcher.sendMsg(3019, info);

            } else {
                MessageDispatcher.sendMsg(3022, info);
            }
        }

        @Override
        public void onConfigFailed() {
            // The StatusReporter path reports failure here; showConfigFailure changes views, so it
            // is posted to the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showConfigFailure(null);
                }
            });
        }

        @Override
        public void onApCodeMessage(ConfigListener.ApConfigCodeMessage ap) {

        }
    };

    /**
     * True from startConfig until showConfigFailure or finishAfterShare; the timer and the 9001,
     * 2003 and 2005 handlers only act while it is set.
     */
    private boolean isConfiguring = false;
    /**
     * Whole seconds counted by timerTask in the current attempt; reset to zero whenever a new
     * stage or attempt begins.
     */
    private int elapsed = 0;
    private Handler handler = new Handler();
    /**
     * Reschedules itself every second while isConfiguring is true. At the 60th tick, elapsed
     * equals 60 and showConfigFailure clears isConfiguring. The tick already posted then does
     * nothing and stops the loop.
     */
    private Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            // An exception from the failure UI is printed and swallowed; the next tick has already
            // been posted by then.
            try {
                if (isConfiguring) {
                    elapsed++;
                    handler.postDelayed(this, 1000);
                    if (elapsed >= CONFIG_TIMEOUT / 1000) {
                        // 配置超时
                        showConfigFailure(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    protected StatusReporter statusReporter = null;

    /**
     * Stores coordinates that the add calls later pass to ProductAdapterHelper. Only network-type
     * fixes are used, and Double.MIN_VALUE in either coordinate is logged as an error. After the
     * first network fix the location manager is stopped.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null && location.getLocType() == BDLocation.TypeNetWorkLocation) {
                if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    if (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
                        GlobalData.longitude = String.valueOf(location.getLongitude());
                        GlobalData.latitude = String.valueOf(location.getLatitude());
                        LogUtils.info(TAG, "设备添加时所在位置：lon=" + GlobalData.longitude + " lat=" + GlobalData.latitude);
                    } else {
                        LogUtils.info(TAG, "设备添加时所在位置:error");
                    }
                    locationManager.stop();
                }
            }
        }
    };
    /**
     * Fallback posted by handleDeviceStatusCheck with a 10-second delay; finishAfterShare removes
     * it, so the activity is not finished twice.
     */
    private Runnable finishTask = new Runnable() {

        @Override
        public void run() {
            finishAfterShare();

        }
    };

    /**
     * Binds every view the other methods use; circle1View must be bound before processLogic builds
     * its scale animators on it.
     */
    @Override
    protected void findViewById() {
        backButton = findViewById(R.id.back_img);
        titleView = findViewById(R.id.title);
        topBar = findViewById(R.id.top);

        configingStatusView = findViewById(R.id.img_conn_status_configing);
        connErrView = findViewById(R.id.img_conn_status_err);
        circle1View = findViewById(R.id.img_config_circle1);
        circle3View = findViewById(R.id.img_config_circle3);
        connTipView = findViewById(R.id.tv_conn_tip);
        retryButton = findViewById(R.id.retry_btn);
        configErrReasonLayout = findViewById(R.id.config_err_reason_layout);
        seeReasonButton = findViewById(R.id.tv_config_err_see_reason);

        deviceConnNetworkText = findViewById(R.id.tv_device_conn_network);
        connDeviceImage = findViewById(R.id.img_conn_device);
        sendInfoImage = findViewById(R.id.img_send_info);
        deviceConnNetworkImage = findViewById(R.id.img_device_conn_network);
        seeFailReasonText = findViewById(R.id.tv_see_fail_reason);
        configingStatusLayout = findViewById(R.id.configing_status_layout);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Routes MessageDispatcher codes to their handlers; 3019 and 3022 come from configCallback
        // in this class, and codes not listed fall through to default.
        switch (msg.what) {
            case 2003:
                handleDeviceStatusCheck(msg);
                break;
            case 2005:
                handleDeviceAdded(msg);
                break;
            case 3015:
                handleDeviceStatusCheckFail(msg);
                break;
            case 3022:
                handleBindResult(msg);
                break;
            case 9001:
                handleFailMessageOrFinish(msg);
                break;
            case 9017:
                // 设备被删除
                handleDeviceDeleted(msg);
                break;
            case 2095:
                // msg.obj must be a DeviceModelMapInfo or null for this cast; null is ignored.
                DeviceModelMapInfo modelMapInfo = (DeviceModelMapInfo) msg.obj;
                if (modelMapInfo != null) {
                    // A missing expected model or a model that differs, ignoring case, ends the
                    // attempt with the model-mismatch message instead of sending the pin.
                    if (deviceModel == null || !deviceModel.equalsIgnoreCase(modelMapInfo.getModel())) {
                        showConfigFailure(getString(R.string.device_model_not_match));
                        return;
                    }
                    deviceModel = modelMapInfo.getModel();
                    DeviceModelInfo modelInfo = new DeviceModelInfo();
                    modelInfo.setDeviceModel(deviceModel);
                    modelInfo.setDevicePin(modelMapInfo.getModelPin());
                    // Passes the model and its pin from the map info back to the device over BLE.
                    bleNetConfig.sendDeviceModelInfo(modelInfo);
                }
                break;
            case 2096:
                // msg.obj must be a String for this toast; BLE callbacks are then stopped.
                ToastUtils.showToast((String) msg.obj);
                if (bleNetConfig != null) {
                    bleNetConfig.detachListener();
                }
                break;
            case 3018:
                handleServerUnconnected(msg);
                break;
            case 3019:
                handleScanResult(msg);
                break;
            case 9027:
                handleFinishOrFail(msg, true);
                break;
            case 9028:
                handleFinishOrFail(msg, false);
                break;
            // Unlisted codes are ignored.
            default:
                break;
        }
    }

    /**
     * Only applies to operations 5 and 6, where deviceId came from the intent. It finishes when
     * the pushed message names this device with official id "unbind" or "reset". Any payload that
     * is not a String, or that fails to parse, is ignored.
     */
    protected void handleDeviceDeleted(Message msg) {
        if (!(msg.obj instanceof String)) {
            return;
        }
        Msg parsedMsg = MsgParser.parseMsg((String) msg.obj);
        if (parsedMsg == null || deviceId == null) {
            return;
        }
        if (operType != 6 && operType != 5) {
            return;
        }
        if (deviceId.equals(parsedMsg.getDeviceId())
                && ("unbind".equals(parsedMsg.getOfficialId()) || "reset".equals(parsedMsg.getOfficialId()))) {
            LogUtils.info(TAG, "device has been deleted,finish");
            finish();
        }
    }

    /**
     * The exit is always reported, but the failure UI only appears if an attempt is still running,
     * so a late message after finishing does not reopen the error state.
     */
    protected void handleFailMessageOrFinish(Message msg) {
        if (statusReporter != null) {
            statusReporter.reportExit(deviceModel);
        }
        if (isConfiguring) {
            showConfigFailure(null);
        }
    }

    /**
     * Code 9027 passes true and closes the screen; 9028 passes false and shows the generic
     * failure.
     */
    protected void handleFinishOrFail(Message msg, boolean finish) {
        if (finish) {
            finish();
        } else {
            showConfigFailure(null);
        }
    }

    protected void handleServerUnconnected(Message msg) {
        showConfigFailure(getString(R.string.server_unconnect));
    }

    /**
     * On the add path while configuring, finishes as soon as the pending device is listed as
     * shared or owned; otherwise it waits for another message.
     */
    protected void handleDeviceAdded(Message msg) {
        if (isConfiguring && operType == 4) {
            Device2 device = DeviceService.getInstance().getDevice(pendingDeviceId);
            if (device != null
                    && (device.isShared() || device.isOwner())) {
                finishAfterShare();
            }
        }
    }

    /**
     * Like handleDeviceAdded, but when the device is not yet shared or owned it schedules
     * finishTask for 10 seconds later. finishTask finishes through finishAfterShare without
     * checking ownership again.
     */
    protected void handleDeviceStatusCheck(Message msg) {
        if (isConfiguring && pendingDeviceId != null && operType == 4) {
            Device2 device = DeviceService.getInstance().getDevice(pendingDeviceId);
            if (device != null
                    && (device.isShared() || device.isOwner())) {
                finishAfterShare();
            } else {
                handler.postDelayed(finishTask, 10000);
            }
        }
    }

    /**
     * Removes the delayed finishTask first so it cannot fire after this run. It opens the
     * device-type match screen only when ShareChecker allows sharing, shows the success toast, and
     * clears the pending id and the configuring flag. It then stops BLE callbacks and finishes.
     */
    private void finishAfterShare() {
        handler.removeCallbacks(finishTask);
        if (ShareChecker.isSharable(DeviceService.getInstance().getDevice(
                pendingDeviceId))) {
            Intent intent = IntentUtils
                    .createIntent("app_device_type_match");
            intent.putExtra("deviceId", pendingDeviceId);
            intent.putExtra("launchFrom", "addDevice");
            startActivity(intent);
        }
        ToastUtils.showToast(R.string.share_device_success);
        pendingDeviceId = null;
        isConfiguring = false;
        if (bleNetConfig != null) {
            bleNetConfig.detachListener();
        }
        finish();
    }

    protected void handleDeviceStatusCheckFail(Message msg) {
        // The payload decides the message: a String is shown as is, and a JSONObject is checked
        // for the bind-limit code in showConfigFailure.
        showConfigFailure(msg.obj);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from location settings: location must now be on, and then Bluetooth either
        // starts config directly or is enabled first; otherwise the screen closes.
        if (requestCode == LOCATION_REQUEST_CODE) {
            if (BleDeviceManager.getInstance().isLocationEnabled()) {
                if (BleDeviceManager.getInstance().isBluetoothEnabled()) {
                    startConfig();
                } else {
                    // After enabling Bluetooth, config is not started here; handleConfigMessage
                    // starts it when the BLE library reports BLE_ON.
                    BleDeviceManager.getInstance().enableBluetooth();
                }
            } else {
                ToastUtils.showToast(GlobalData.appContext.getApplicationContext(),
                        R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    /**
     * 检查定位与蓝牙是否开启
     */
    private void checkLocationPermission() {
        // Location service must be on before Bluetooth is checked; provisioning starts only when
        // both are on.
        if (BleDeviceManager.getInstance().isLocationEnabled()) {
            if (BleDeviceManager.getInstance().isBluetoothEnabled()) {
                startConfig();
            } else {
                BleDeviceManager.getInstance().enableBluetooth();
            }
        } else {
            // The dialog cannot be cancelled, so the user must either leave the screen or open
            // location settings.
            new AlertDialog.Builder(this).setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ToastUtils.showToast(GlobalData.appContext.getApplicationContext(),
                                    R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // openLocationSettings casts the current activity, and the result
                            // reaches onActivityResult here only when that activity is this
                            // screen.
                            openLocationSettings(ActivityHolder.currentActivity);
                        }
                    }).setCancelable(false).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports the exit and stops BLE callbacks before the default back handling closes the
        // screen.
        if (statusReporter != null) {
            statusReporter.reportExit(deviceModel);
        }
        if (bleNetConfig != null) {
            bleNetConfig.detachListener();
        }
        super.onBackPressed();
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        // Light status bar text; the soft keyboard stays hidden and the layout is not resized for
        // it.
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING).init();

    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_wifi_config_status);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Back does the same cleanup as onBackPressed and then finishes.
        if (viewId == R.id.back_img) {
            if (statusReporter != null) {
                statusReporter.reportExit(deviceModel);
            }
            if (bleNetConfig != null) {
                bleNetConfig.detachListener();
            }
            finish();
        } else if (viewId == R.id.retry_btn) {
            // Retry needs Wi-Fi on, a usable network and, except for operation 5, a server
            // connection; each failed check shows its own toast and stops.
            if (!NetworkUtils.isWifiEnabled(this)) {
                ToastUtils.showToast(R.string.tip_wifi_not_open);
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.showToast(R.string.tip_network_unavailable);
                return;
            }
            if (!RalvitraSDK.getMessageManager().isServerConnected()
                    && operType != 5) {
                ToastUtils.showToast(R.string.tip_server_unconnect);
                return;
            }
            // A retry reuses startConfig, which restarts the timer, the animations and both
            // provisioning runs.
            startConfig();
        } else if (viewId == R.id.tv_config_err_see_reason) {
            // 添加失败
            Intent intent = new Intent(this, WebViewActivity.class);
            // Opens the failure-reason page in a WebView with the connect-device title.
            intent.putExtra("url", getString(R.string.url_config_device_fail_reason));
            intent.putExtra("title", getString(R.string.conn_device));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timeout loop so it cannot touch views after destroy; the location listener,
        // pulse animation and BLE callbacks are also released.
        handler.removeCallbacks(timerTask);
        if (locationManager != null) {
            locationManager.removeListener(locationListener);
            locationManager.stop();
        }
        if (statusReporter != null) {
            statusReporter.reportExit(deviceModel);
        }
        if (pulseAnimatorSet != null) {
            pulseAnimatorSet.cancel();
        }
        if (bleNetConfig != null) {
            bleNetConfig.detachListener();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtils.REQUEST_LOCATION:
                // A denied or empty result (request interrupted) closes the screen. A granted first
                // result goes on to the location and Bluetooth checks.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationPermission();
                } else {
                    ToastUtils.showToast(GlobalData.appContext.getApplicationContext(),
                            R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topBar);
        titleView.setText(R.string.conn_device);
        Intent intent = getIntent();
        wifiSsid = intent.getStringExtra("wifiSSID");
        wifiPassword = intent.getStringExtra("wifiPwd");
        deviceModel = intent.getStringExtra("deviceModel");
        // Missing extras default to operation 4 and config type 1; deviceId is read only for
        // operations 5 and 6.
        operType = intent.getIntExtra("oper_type", 4);
        deviceConfigType = intent.getIntExtra("deviceConfigType", 1);
        if (operType == 5
                || operType == 6) {
            deviceId = intent.getStringExtra("deviceId");
        }
        // Uses the location manager owned by the application object, so the application must be a
        // CloudWindowApp.
        locationManager = ((CloudWindowApp) getApplication()).locationManager;

        // The BLE config object delivers its events to bleConfigListener; the control and log
        // settings are applied before any config is started.
        bleNetConfig = new BleNetConfig(GlobalData.appContext, bleConfigListener);
        bleNetConfig.setLedAndLogControl(false, true, 7);
        bleNetConfig.initLog(GlobalData.appContext, Constant.logUrl);
        circleRotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        // One full rotation takes 3 seconds, and the linear interpolator keeps the speed constant.
        circleRotateAnim.setDuration(3000);
        circleRotateAnim.setInterpolator(new LinearInterpolator());

        // The outer circle pulses from 1.0 to 1.2 and back on both axes, restarting forever; the
        // set's 3-second duration applies to both animators.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(circle1View, "scaleX", 1.0f, 1.2f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(circle1View, "scaleY", 1.0f, 1.2f, 1.0f);
        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
        pulseAnimatorSet.setDuration(3000);
        pulseAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        pulseAnimatorSet.start();
        circle3View.startAnimation(circleRotateAnim);

        // Each step icon gets its own Animation instance, so clearing one icon's spin does not
        // stop the others.
        connDeviceAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connDeviceAnim.setDuration(2000);
        connDeviceAnim.setInterpolator(new LinearInterpolator());

        sendInfoAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        sendInfoAnim.setDuration(2000);
        sendInfoAnim.setInterpolator(new LinearInterpolator());

        deviceConnAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        deviceConnAnim.setDuration(2000);
        deviceConnAnim.setInterpolator(new LinearInterpolator());
        // statusReporter must exist before startConfig runs, because startConfig calls it without
        // a null check.
        statusReporter = new StatusReporter(this);
        // Runtime permission is only requested on Android 6.0 and later. Older versions skip the
        // location-service check and go straight to Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0才用动态权限
            if (!BleDeviceManager.getInstance().hasLocationPermission()) {
                PermissionUtils.requestLocationPermission(this);
            } else {
                checkLocationPermission();
            }
        } else {
            // 配网，先打开蓝牙
            if (BleDeviceManager.getInstance().isBluetoothEnabled()) {
                // Posting to this handler on the main thread delays startConfig until processLogic
                // has returned.
                new Handler().post(new Runnable() {

                    @Override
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
    protected void setListener() {
        backButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        seeReasonButton.setOnClickListener(this);
    }

    /**
     * Reached through code 3019 for a device DeviceService does not know. BLE callbacks and the
     * timer are stopped because the scan path took over. A missing id or unsupported model fails.
     * Otherwise StatusReporter.matchModel must map the expected and scanned models to a cloud
     * model, and a null result means a mismatch.
     */
    protected void handleScanResult(Message msg) {
        resetConfigState();
        handler.removeCallbacks(timerTask);
        elapsed = 0;
        ScanInfo info = (ScanInfo) msg.obj;
        if (info.getDeviceId() == null || !ModelChecker.isSupported(info.getModel())) {
            showConfigFailure(null);
        } else {
            String cloudModel = StatusReporter.matchModel(deviceModel, info.getModel());
            if (cloudModel != null) {
                // Stored before adding, so the later 2003 and 2005 handlers can look the device
                // up.
                pendingDeviceId = info.getDeviceId();
                addDevice(info.getDeviceId(), cloudModel, info.getProductKey(),
                        info.getSecretKey());
                // Kept so the bind-limit reset can reuse this scan's id, product key and secret
                // key.
                scanResult = info;
            } else {
                showConfigFailure(null);
                ToastUtils.showToast(ActivityHolder.currentActivity, R.string.tip_device_type_not_matching);
                LogUtils.error(TAG, "扫码信息与设备信息不匹配");
            }
        }

        if (statusReporter != null) {
            // The result is reported whether the add was sent or the attempt failed.
            statusReporter.reportResult(deviceModel, info.getDeviceId());
        }
    }

    /**
     * Passes the coordinates that locationListener last stored in GlobalData along with the keys.
     */
    protected void addDevice(String deviceId, String cloudModel, String productKey, String secretKey) {
        ProductAdapterHelper.addDevice(deviceId, cloudModel, productKey, secretKey, null, GlobalData.latitude, GlobalData.longitude);
    }

    /**
     * Reached through 3022 when the device is already known. Operation 4 only shows a toast, and
     * operation 5 sends 3005 and reports success. Operation 6 resets the device when the scanned
     * id matches deviceId. handleDeviceInfo also sends 3022 with a null payload, so the result is
     * only reported when info is present.
     */
    protected void handleBindResult(Message msg) {
        resetConfigState();
        ScanInfo info = (ScanInfo) msg.obj;
        if (operType == 4) { // 添加
            ToastUtils.showToast(R.string.tip_user_device_binded);
        } else if (operType == 5) {// 修改wifi
            MessageDispatcher.sendMsg(3005);
            ToastUtils.showToast(R.string.tip_update_wifi_success);
        } else if (operType == 6) {
            if (info.getDeviceId() != null && info.getDeviceId().equals(deviceId)) {
                ProductAdapterHelper.resetDevice(info.getDeviceId(), info.getProductKey(), info.getSecretKey());
            } else {
                LogUtils.info(TAG, "不该走到的地方，finish");
                showConfigFailure(null);
            }

        }
        if (info != null && statusReporter != null) {
            statusReporter.reportResult(deviceModel, info.getDeviceId());
        }
        // Operation 6 stays open, because the reset outcome arrives through later messages.
        if (operType != 6) {
            finish();
        }
    }

    private void startConfig() {
        // Switches the screen back to the in-progress state and hides the step layout until a
        // matching device is found.
        connErrView.setVisibility(View.GONE);
        configingStatusView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        if (!pulseAnimatorSet.isRunning()) {
            pulseAnimatorSet.start();
        }

        circle3View.startAnimation(circleRotateAnim);
        connTipView.setText(R.string.device_config_connecting);
        connTipView.setTextColor(ContextCompat.getColor(this, R.color.c3));
        configErrReasonLayout.setVisibility(View.GONE);
        configingStatusLayout.setVisibility(View.GONE);

        isConfiguring = true;
        elapsed = 0;
        // Removing any earlier timer first keeps a retry from running two timeout loops at once.
        handler.removeCallbacks(timerTask);
        handler.postDelayed(timerTask, 1000);

        // StatusReporter gets mode 1 for the add operation and mode 2 for the others; its results
        // come back through configCallback.
        if (operType == 4) {
            statusReporter.startConfig(deviceModel, wifiSsid, wifiPassword, 1, configCallback);
        } else {
            statusReporter.startConfig(deviceModel, wifiSsid, wifiPassword, 2, configCallback);
        }
        // The BLE run sends the same SSID and password plus GlobalData.bleConfigParam; its events
        // come back through bleConfigListener.
        bleNetConfig.startConfigWithWifi("MTLINK", deviceModel, null, wifiSsid, wifiPassword, false, GlobalData.bleConfigParam);

        // The location fix used for adding a device is only requested when AppConfig.soundEnabled
        // is set.
        if (AppConfig.soundEnabled) {
            locationManager.addListener(locationListener);
            locationManager.start();
        }
    }

    /**
     * 配置过程中的信息,设备连接到网络
     */
    private void handleDeviceInfo(final DeviceInfo info) {
        // Device info means the device reached the network, so the timeout is stopped and BLE
        // callbacks are detached before the result is handled.
        handler.removeCallbacks(timerTask);
        elapsed = 0;
        LogUtils.debug(TAG, "handleDeviceInfo 1");
        if (bleNetConfig != null) {
            bleNetConfig.detachListener();
        }
        // Marks the third step as done before checking the result.
        deviceConnNetworkImage.clearAnimation();
        deviceConnNetworkImage.setImageResource(R.drawable.icon_finish);

        deviceInfoMessage = info;
        String msgDeviceId = info.getDeviceId();

        // Looks the id up in the SDK device list to tell an already bound device from a new one.
        Device device = RalvitraSDK.getDeviceManager().getDevice(msgDeviceId);
        if (operType == 4) {// 添加
            LogUtils.debug(TAG, "handleDeviceInfo 2 :" + deviceModel + "," + info.getDeviceModel());
            // The reported model must equal the expected one, ignoring case; otherwise the attempt
            // fails with the mismatch message.
            if (!deviceModel.equalsIgnoreCase(info.getDeviceModel())) {
                showConfigFailure(getString(R.string.device_model_not_match));

                return;
            }

            // A device the SDK already has counts as bound: the toast is shown, 3022 is sent with
            // no payload and the screen closes.
            if (device != null) {
                ToastUtils.showToast(R.string.tip_user_device_binded);
                MessageDispatcher.sendMsg(3022, null);
                finish();
            } else {
                //配网完成
                configStep = stepDeviceFound;
                LogUtils.debug(TAG, "handleDeviceInfo 3 : ");
                if (info.getDeviceId() == null || !ModelChecker.isSupported(info.getDeviceModel())) {
                    LogUtils.debug(TAG, "handleDeviceInfo 4 : ");
                    showConfigFailure(null);
                } else {

                    // Stored so the 2003 and 2005 handlers can wait for the new device to appear.
                    pendingDeviceId = info.getDeviceId();
                    // The device key is sent as the product key and the timestamp text as the
                    // secret; the bind-limit reset uses the same pair when no scan result was
                    // stored.
                    ProductAdapterHelper.addDevice(info.getDeviceId(), info.getDeviceModel(), info.getKey(), String.valueOf(info.getTimestamp()), null,
                            GlobalData.latitude, GlobalData.longitude);
                }
            }
        } else if (operType == 5) {// 修改wifi
            // Wi-Fi change: sends 3005 and 3022 with no payload, then closes without checking the
            // device id.
            MessageDispatcher.sendMsg(3005);
            ToastUtils.showToast(R.string.tip_update_wifi_success);
            MessageDispatcher.sendMsg(3022, null);
            finish();
        } else if (operType == 6) {
            // Reset only proceeds for the device named in the intent; any other id fails.
            if (deviceId != null && deviceId.equals(msgDeviceId)) {
                ProductAdapterHelper.resetDevice(deviceId, info.getKey(), String
                        .valueOf(info.getTimestamp()));
            } else {
                LogUtils.info(TAG, "不该走到的地方，finish");
                showConfigFailure(null);
            }
        }
    }

    private void handleConfigMessage(BleNetConfig.ConfigMessage message) {
        // CONFIG_SUCCESS only completes the send-info icon; it does not finish the flow.
        if (message == BleNetConfig.ConfigMessage.CONFIG_SUCCESS) {
            // 配网成功
            sendInfoImage.clearAnimation();
            sendInfoImage.setImageResource(R.drawable.icon_finish);
        } else if (message == BleNetConfig.ConfigMessage.CONFIG_FAIL) {
            showConfigFailure(null);
        } else if (message == BleNetConfig.ConfigMessage.CONN_DEVICE_SUCCESS) {
            //设备连接成功
            configStep = stepDeviceConnected;
            connDeviceImage.clearAnimation();
            connDeviceImage.setImageResource(R.drawable.icon_finish);
        } else if (message == BleNetConfig.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS) {
            //设备连接上服务器
            configStep = stepServerConnected;

        } else if (message == BleNetConfig.ConfigMessage.BLE_ON) {
            // Starts config once Bluetooth turns on, which completes the enableBluetooth branches
            // elsewhere.
            startConfig();
        } else if (message == BleNetConfig.ConfigMessage.BLE_OFF) {
            showConfigFailure(null);
        } else if (message == BleNetConfig.ConfigMessage.DEVICE_MODEL_ERROR) {
            showConfigFailure(getString(R.string.device_model_not_match));
        }
    }

    /**
     * 配置失败
     */
    private void showConfigFailure(Object msgObj) {
        // Clearing isConfiguring stops timerTask at its next tick and makes later 9001, 2003 and
        // 2005 messages ignore this attempt.
        isConfiguring = false;
        elapsed = 0;
        // This generic toast is shown before any more specific message below, so a String error
        // appears as a second toast.
        ToastUtils.showToast(R.string.tip_add_device_fail);
        pulseAnimatorSet.cancel();
        circle3View.clearAnimation();
        configingStatusView.setVisibility(View.GONE);
        connErrView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        connTipView.setText(R.string.config_err_phone_net_err);
        connTipView.setTextColor(ContextCompat.getColor(this, R.color.theme_color_blue));
        configErrReasonLayout.setVisibility(View.VISIBLE);
        configingStatusLayout.setVisibility(View.GONE);

        bleNetConfig.detachListener();
        // Step icons change only if startStepAnimations ran. For example, after
        // CONN_DEVICE_SUCCESS (stage 1), a timeout marks only the send-info icon as not finished
        // and leaves the connect icon done.
        if (!stepsPending) {
            switch (configStep) {
                case stepIdle:
                    connDeviceImage.clearAnimation();
                    connDeviceImage.setImageResource(R.drawable.icon_not_finish);
                    break;
                case stepDeviceConnected:
                    sendInfoImage.clearAnimation();
                    sendInfoImage.setImageResource(R.drawable.icon_not_finish);
                    break;
                case stepServerConnected:
                    deviceConnNetworkImage.clearAnimation();
                    deviceConnNetworkImage.setImageResource(R.drawable.icon_not_finish);
                    deviceConnNetworkText.setText(R.string.device_con_net_timeout);
                    break;
                default:
                    break;
            }
        }

        // Operations 5 and 6 always get their own failure toast, and the payload is then not
        // examined.
        if (operType == 5) {
            ToastUtils.showToast(R.string.tip_update_wifi_fail);
        } else if (operType == 6) {
            ToastUtils.showToast(R.string.tip_reset_device_fail);
        } else if (msgObj instanceof String) {
            String errMsg = (String) msgObj;
            ToastUtils.showToast(errMsg);
        } else if (msgObj instanceof JSONObject) {
            JSONObject body = (JSONObject) msgObj;
            // A missing code reads as -1, and any code other than 20069 adds nothing beyond the
            // earlier toast.
            int code = body.optInt("code", -1);
            if (20069 == code) {// 当前已经超限，请先重置设备
                final CommonDialog dialog = DialogUtils.createDialog(
                        this, 1);
                dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));
                int limitCount = 0;
                // A missing or non-numeric bindLimit fails to parse and is shown as 0; "3" is
                // shown as 3.
                try {
                    limitCount = Integer.valueOf(body.optString("bindLimit"));
                } catch (Exception e) {
                    limitCount = 0;
                    e.printStackTrace();
                }
                dialog.setMessage(getString(R.string.tip_add_max_count, limitCount));
                ((CommonDialog.MessageDialog) dialog).initButtons();
                // The dialog cannot be dismissed by cancelling; only the reset button handler
                // dismisses it, and only after a successful start.
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.reset), new CommonDialog.OnButtonClickListener() {

                    @Override
                    public void onClick() {
                        if (!NetworkUtils.isNetworkAvailable(
                                WifiSmartConfigStatusActivity.this)) {
                            ToastUtils.showToast(R.string.tip_network_unavailable);
                            return;
                        }
                        // Reset needs a server connection. It rebinds with the keys from the last
                        // scan result, or from the BLE device info, and resetRequested routes the
                        // next plain failure to the reset-failed path.
                        if (RalvitraSDK.getMessageManager().isServerConnected()) {
                            resetRequested = true;
                            ProductAdapterHelper.resetDevice(
                                    scanResult != null ? scanResult.getDeviceId() : deviceInfoMessage.getDeviceId(),
                                    scanResult != null ? scanResult.getProductKey() : deviceInfoMessage.getKey(),
                                    scanResult != null ? scanResult.getSecretKey() : String.valueOf(deviceInfoMessage.getTimestamp()));

                            // The loading dialog stays up until a later failure runs the
                            // resetRequested branch, which closes it.
                            showDialog(getString(R.string.reset_loading), 60, false);
                            dialog.dismiss();
                        } else {
                            ToastUtils.showToast(R.string.reset_fail);
                        }
                    }
                });
                dialog.show();

            }
        } else if (resetRequested) {
            // Reached only when the payload is neither a String nor a JSONObject and the operation
            // is not 5 or 6.
            ToastUtils.showToast(R.string.reset_fail);
            resetRequested = false;
            closeDialog();
        } else {
            ToastUtils.showToast(R.string.tip_add_device_fail);
        }

    }

    private void openLocationSettings(Context context) {
        // The context is cast to Activity so the settings screen can be started for a result with
        // LOCATION_REQUEST_CODE.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, LOCATION_REQUEST_CODE);
    }
}
