package com.ralvitra.bleconfig;

import android.content.Context;

/**
 * 厂家配网SDK接口调用类
 */
public class BleNetConfig {

    /**
     * Status codes sent through onConfigMessage. The precondition check only ever emits
     * NO_PERMISSION, LOCATION_DISABLE, BLE_NOT_SUPPORT or BLE_DISABLE.
     */
    public enum ConfigMessage {
        BLE_OFF,                    //蓝牙未打开
        BLE_ON,                     //蓝牙打开
        LOCATION_OFF,               //位置信息未打开
        LOCATION_ON,                //位置信息打开
        CONFIG_FAIL,                //配置失败
        CONFIG_SUCCESS,             //配置成功
        CONN_DEVICE_SUCCESS,        //连接设备成功
        DEVICE_CONNING_WIFI,        //正在连接设备WiFi
        DEVICE_CONNING_SERVER,      //正在连接服务器
        DEVICE_CONN_SERVER_SUCCESS, //连接服务器成功
        BLE_NOT_SUPPORT,            //不支持低功耗蓝牙
        BLE_DISABLE,                //手机蓝牙未打开
        LOCATION_DISABLE,           //手机位置信息未打开
        NO_PERMISSION,              //没有蓝牙配网权限
        DEVICE_MODEL_ERROR          //配网产品模型出错
    }

    private static final String TAG = BleNetConfig.class.getSimpleName();

    ConfigEventListener listener;
    private BleDeviceManager.DeviceEventListener configListener;

    private boolean started = false;

    /**
     * Only the application context is stored in the static holder, and every later connectGatt
     * call uses it. The relay is created and registered only when a listener is given. With null,
     * this instance registers for events only once setListener gives one.
     */
    public BleNetConfig(Context context, ConfigEventListener listener) {
        AppContextHolder.appContext = context.getApplicationContext();
        this.listener = listener;
        if (listener != null) {
            configListener = new BleNetConfigRelay(this);
            BleDeviceManager.getInstance().addListener(configListener);
        }
    }

    /**
     * 检查配网的前提条件
     *
     * @return true表示可以继续配网false表示不能继续配网
     */
    private boolean checkPreconditions() {
        // Checks run in a fixed order and only the first failure is reported. For example, with
        // the permission missing and Bluetooth off, only NO_PERMISSION is sent.
        ConfigMessage configMessage = null;
        if (!BleDeviceManager.getInstance().hasLocationPermission()) {
            configMessage = ConfigMessage.NO_PERMISSION;
        } else if (!BleDeviceManager.getInstance().isLocationEnabled()) {
            configMessage = ConfigMessage.LOCATION_DISABLE;
        } else if (!BleDeviceManager.getInstance().isBluetoothSupported()) {
            configMessage = ConfigMessage.BLE_NOT_SUPPORT;
        } else if (!BleDeviceManager.getInstance().isBluetoothEnabled()) {
            configMessage = ConfigMessage.BLE_DISABLE;
        }
        if (configMessage != null) {
            // With no relay the failure is silent. The caller just sees no scan start.
            if (configListener != null) {
                configListener.onConfigMessage(configMessage);
            }
            return false;
        }
        return true;
    }

    /**
     * 获取厂家配网SDK版本号
     *
     * @return 厂家配网SDK 版本号
     */
    public static String getSdkVersion() {
        // Static, so it works without an instance or a stored context.
        return ModelLogManager.getInstance().getVersion();
    }

    /**
     * 手机蓝牙是否开启
     *
     * @return 开启返回true，否则返回false
     */
    public boolean isBleEnabled() {
        return BleDeviceManager.getInstance().isBluetoothEnabled();
    }

    /**
     * 手机蓝牙是否支持
     *
     * @return 支持返回true，否则返回false
     */
    public boolean isBleSupported() {
        return BleDeviceManager.getInstance().isBluetoothSupported();
    }

    /**
     * 调起手机蓝牙
     *
     * @return 开启成功返回true，否则返回false
     */
    public boolean enableBluetooth() {
        // Hands on to the manager's enableBluetooth and returns its result.
        return BleDeviceManager.getInstance().enableBluetooth();
    }

    /**
     * 停止配网服务
     */
    public void stopConfig() {
        // Detaches the listener and disconnects first, then releases the shared manager.
        detachListener();
        BleDeviceManager.getInstance().release();
    }

    /**
     * 和设备断开连接
     */
    public void detachListener() {
        if (configListener != null) {
            BleDeviceManager.getInstance().removeListener(configListener);
        }
        // Disconnect runs even when no listener was ever registered.
        BleDeviceManager.getInstance().disconnect();
    }

    /**
     * 断开配网连接
     */
    public void releaseConfigMode() {
        // Only the listener and the scan are dropped. An open connection is left as it is.
        BleDeviceManager.getInstance().removeListener(configListener);
        BleDeviceManager.getInstance().stopScan(false);
    }

    /**
     * 关闭蓝牙扫描
     */
    public void disableScan() {
        BleDeviceManager.getInstance().stopScan(false);
    }

    /**
     * 设置配网灯和日志控制
     *
     * @param led               配网灯
     * @param isSavedLog        日志接收
     * @param isNotificationLog 是否显示接收日志通知栏
     */
    public void setLedAndLogControl(boolean led, boolean isSavedLog, int isNotificationLog) {
        Logger.configure(led, isSavedLog, isNotificationLog);
    }

    /**
     * The context argument is not used. The stored application context is passed instead.
     */
    public void initLog(Context context, String logUrl) {
        Logger.init(AppContextHolder.appContext, logUrl);
    }

    public void cancelConfig() {
        Logger.debug(TAG, "取消配网");
        detachListener();
    }

    /**
     * 设置蓝牙扫描名称
     *
     * @param name 扫描蓝牙名称
     */
    public void startConfig(String name) {
        // A start happens only when every precondition passes. Otherwise one failure message goes
        // out and nothing is scanned.
        if (checkPreconditions()) {
            // Remove then add keeps a single registration of the relay when start is called
            // repeatedly.
            if (configListener != null) {
                BleDeviceManager.getInstance().removeListener(configListener);
                BleDeviceManager.getInstance().addListener(configListener);
            }
            BleDeviceManager.getInstance().startScanByName(name);
        }
    }

    /**
     * 设置蓝牙扫描名称
     *
     * @param names 扫描蓝牙名称
     */
    public void startConfigWithNames(String[] names) {
        if (checkPreconditions()) {
            // Remove then add keeps the relay registered once.
            if (configListener != null) {
                BleDeviceManager.getInstance().removeListener(configListener);
                BleDeviceManager.getInstance().addListener(configListener);
            }
            BleDeviceManager.getInstance().startScanByNames(names);
        }
    }

    public void startConfigForDevice(BleDevice device, String ssid, String password, boolean deviceModelInput) {
        if (checkPreconditions()) {
            // Remove then add keeps the relay registered once before connecting.
            if (configListener != null) {
                BleDeviceManager.getInstance().removeListener(configListener);
                BleDeviceManager.getInstance().addListener(configListener);
            }
            BleDeviceManager.getInstance().connectWithConfig(device, ssid, password, deviceModelInput);
        }
    }

    /**
     * 配网开始API
     *
     * @param deviceName       设备别名
     * @param productKey       设备productKey
     * @param secretKey        设备secretKey
     * @param ssid             WiFi SSID名称
     * @param password         WiFi 密码
     * @param deviceModelInput 是否由用户输入设备型号
     * @param forceRescan      also connect to a module whose model is part of the default model
     */
    public void startConfigWithWifi(String deviceName, String productKey, String secretKey, String ssid, String password,
                                    boolean deviceModelInput, boolean forceRescan) {
        if (checkPreconditions()) {
            if (configListener != null) {
                BleDeviceManager.getInstance().addListener(configListener);
            }
            BleDeviceManager.getInstance().startConfigScan(deviceName, productKey, secretKey, ssid, password, deviceModelInput, forceRescan);
        }
    }

    public void setListener(ConfigEventListener configEventListener) {
        this.listener = configEventListener;
        if (this.configListener == null) {
            this.configListener = new BleNetConfigRelay(this);
        }
        // The same relay instance is re-registered by remove then add, so it appears once in the
        // manager.
        BleDeviceManager.getInstance().removeListener(this.configListener);
        BleDeviceManager.getInstance().addListener(this.configListener);
    }

    /**
     * 模型日志上报回调接口
     *
     * @param deviceModelInfo 日志上报回调函数
     */
    public void sendDeviceModelInfo(DeviceModelInfo deviceModelInfo) {
        BleDeviceManager.getInstance().sendDeviceModelInfo(deviceModelInfo);
    }

    public void sendCommand(boolean isLed, int controlType, String value) {
        ModelLogManager.getInstance().sendControl(isLed, controlType, value);
    }

    /**
     * 日志接收
     *
     * @param isReceived 日志接收
     */
    public void setLogReceiveEnabled(boolean isReceived) {
        BleDeviceManager.getInstance().setLogReceiveEnabled(isReceived);
    }
}
