/*
 * Runs one process-wide BLE session for configuring a device: scanning for advertisers, opening a
 * GATT link, binding the setup service and streaming packets, then relaying results to registered
 * listeners. Scan entry points store session parameters and call startScan. connectWithConfig and
 * reconnectDevice load ssid, password and product key into protocolSender before connectGatt.
 * After discovery, discoverServices binds the write, log and notify characteristics. writeData,
 * sendLogData and doSendData share sendQueue under writeLock and write only its head. Flags such
 * as configScanning, connectPending and connectionActive are package-visible state that the
 * callback objects built in the constructor can reach.
 */
package com.ralvitra.bleconfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.content.PermissionChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class BleDeviceManager {
    static final String TAG = "h";
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902);
     * enableNotification writes to it to switch notifications on at the peer.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, so the
     * constructor runs once per process and the JVM serializes that first build.
     */
    private static class InstanceHolder {
        private static BleDeviceManager instance = new BleDeviceManager();
    }
    /**
     * Null when the device has no Bluetooth; startScan, stopScan and connectWithConfig dereference
     * it without checking.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * Current GATT handle; replaced by connectDevice and connectWithConfig, and set to null under
     * gattLock while an old handle is torn down.
     */
    BluetoothGatt gatt;
    BleConfigProtocol protocolSender;
    private BluetoothManager bluetoothManager;
    /**
     * Every notify path iterates over a copy of this list, so callbacks may add or remove
     * listeners without disturbing the loop.
     */
    List<DeviceEventListener> listeners = new ArrayList();
    /**
     * Cleared by every scan entry point and by resetAndScan.
     */
    List<String> discoveredAddresses = new ArrayList();
    LocationManager locationManager;
    /**
     * True while a config scan runs; stopScan ignores non-forced calls while it is set.
     */
    boolean configScanning;
    /**
     * Set only on API 23 and later; startScan fetches it again when it is null, since the adapter
     * may have been off at construction.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private BluetoothLeScanner leScanner;
    @RequiresApi(api = Build.VERSION_CODES.M)
    private ScanCallback scanCallback;
    /**
     * Used instead of scanCallback below API 23, with the older startLeScan and stopLeScan calls.
     */
    private BluetoothAdapter.LeScanCallback legacyScanCallback;

    /**
     * Builds one device-name filter on the first call and caches it; later changes to deviceName
     * leave the cached filter as it was.
     */
    @SuppressLint("NewApi")
    private List<ScanFilter> createScanFilters() {
        ScanFilter filter;
        if (this.scanFilters == null) {
            this.scanFilters = new ArrayList<>();
            filter = new ScanFilter.Builder().setDeviceName(deviceName).build();
            this.scanFilters.add(filter);
        }
        return this.scanFilters;
    }

    /**
     * Built once and cached. Low-latency mode scans fastest; on API 23+ every matching
     * advertisement is reported and aggressive matching accepts few or weak sightings. A report
     * delay of 0 asks for each result at once instead of in batches.
     */
    @SuppressLint("NewApi")

    private ScanSettings createScanSettings() {
        if (this.scanSettings == null) {
            ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
            if (this.bluetoothAdapter.isOffloadedScanBatchingSupported()) {
                builder.setReportDelay(0L);
            }
            this.scanSettings = builder.build();
        }
        return this.scanSettings;
    }

    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;

    /**
     * Requires AppContextHolder.appContext to be set before the first getInstance call. Without an
     * adapter, the scanner, scan callbacks and system services stay null, yet the state receiver
     * and location observer are still registered; release() unregisters both.
     */
    private BleDeviceManager() {
        this.configScanning = false;
        this.connectPending = false;
        this.currentDevice = null;
        this.nameFilters = null;
        // 20 bytes is the payload of one write at the default ATT MTU of 23, less its 3-byte
        // header.
        this.packetSize = 20;
        this.sendQueue = new ArrayList();
        // Zero-length arrays serve only as monitor objects: writeLock guards sendQueue in the
        // write paths, gattLock guards disconnecting and clearing gatt.
        this.writeLock = new byte[0];
        this.gattLock = new byte[0];
        this.deviceModelInput = false;
        this.connectionActive = false;
        this.forceRescan = false;
        this.scheduler = null;
        this.logReceiveEnabled = false;
        this.retryCount = 0;
        this.reconnectTask = new ReconnectRunnable(this);
        this.stateReceiver = new BluetoothStateReceiver(this);
        this.locationObserver = new LocationObserver(this, null);
        this.gattCallback = new GattCallback(this);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (this.bluetoothAdapter == null) {
            Logger.debug(TAG, "mBtAdapter null");
        } else {
            this.locationManager = (LocationManager) AppContextHolder.appContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            this.bluetoothManager = (BluetoothManager) AppContextHolder.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (!this.bluetoothAdapter.isEnabled()) {
                Logger.debug(TAG, "mBtAdapter ble disable");
            }
            // The newer scanner API is used from API 23 on; older systems fall back to the
            // adapter's LeScanCallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
                this.scanCallback = new BleScanCallback(this);
            } else {
                this.legacyScanCallback = new LegacyScanCallback(this);
            }
        }
         IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        AppContextHolder.appContext.getApplicationContext().registerReceiver(stateReceiver, localIntentFilter);
        // Registers for changes to the allowed-location-providers setting; locationObserver
        // receives them.
        AppContextHolder.appContext.getApplicationContext().getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, locationObserver);
        this.protocolSender = new BleConfigProtocol();
    }

    /**
     * Creates a one-thread scheduler when none exists or release() has shut the old one down, so
     * the returned executor is not shut down.
     */
    final ScheduledExecutorService getScheduler() {
        ScheduledExecutorService service = this.scheduler;
        if (service == null || service.isShutdown()) {
            this.scheduler = Executors.newScheduledThreadPool(1);
        }
        return this.scheduler;
    }

    /**
     * Expects services to have been discovered on gatt already. Looks up the setup service and
     * binds the three characteristics by UUIDs taken from protocolSender, then enables
     * notifications on the notify one. A missing service reports CONFIG_FAIL. A failed
     * notification setup triggers reconnectDevice, and success reports CONN_DEVICE_SUCCESS. A null
     * gatt does nothing.
     */
    final void discoverServices() {
        BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(UUID.fromString(protocolSender.getUuidA00A()));
            if (service != null) {
                writeCharacteristic = service.getCharacteristic(UUID.fromString(protocolSender.getUuidB002()));
                if (writeCharacteristic == null) {
                    Logger.debug(TAG, "未发现WriteCharacteristic");
                }
                // A missing log characteristic is only logged; sendLogData then cannot write and
                // clears its queue.
                logCharacteristic = service.getCharacteristic(UUID.fromString(protocolSender.getUuidB006()));
                if (logCharacteristic == null) {
                    Logger.debug(TAG, "未发现模块日志接收特征值");
                }
                notifyCharacteristic = service.getCharacteristic(UUID.fromString(protocolSender.getUuidB003()));
                if (notifyCharacteristic == null) {
                    Logger.debug(TAG, "未发现NotifyCharacteristic");
                }
                // enableNotification returns false for a null characteristic, so a missing notify
                // characteristic also ends in a reconnect.
                boolean enabled = enableNotification(true, notifyCharacteristic);
                Logger.debug(TAG, new StringBuilder().append("enableNotification : ").append(enabled).toString());
                if (!enabled) {
                    reconnectDevice();
                } else {
                    Iterator<DeviceEventListener> iterator = new ArrayList<>(listeners).iterator();
                    while (iterator.hasNext()) {
                        DeviceEventListener listener = iterator.next();
                        if (listener != null) {
                            listener.onConfigMessage(BleNetConfig.ConfigMessage.CONN_DEVICE_SUCCESS);
                        }
                    }
                }
            } else {
                Logger.debug(TAG, "未发现服务");
                notifyConfigMessage(BleNetConfig.ConfigMessage.CONFIG_FAIL);
            }
        }
    }

    public static BleDeviceManager getInstance() {
        return BleDeviceManager.InstanceHolder.instance;
    }

    /**
     * BLE_OFF here and BLE_ON below go to a copy of the listener list, so callbacks may change
     * registrations.
     */
    final void notifyBleOff() {
        Iterator<DeviceEventListener> localIterator = new ArrayList<>(this.listeners).iterator();
        while (localIterator.hasNext()) {
            DeviceEventListener localDeviceEventListener = localIterator.next();
            if (localDeviceEventListener != null) {
                localDeviceEventListener.onConfigMessage(BleNetConfig.ConfigMessage.BLE_OFF);
            }
        }
    }

    final void notifyBleOn() {
        Iterator<DeviceEventListener> localIterator = new ArrayList<>(this.listeners).iterator();
        while (localIterator.hasNext()) {
            DeviceEventListener localDeviceEventListener = localIterator.next();
            if (localDeviceEventListener != null) {
                localDeviceEventListener.onConfigMessage(BleNetConfig.ConfigMessage.BLE_ON);
            }
        }
    }

    /**
     * Reopens a link to currentDevice with the stored ssid, password and product key, looking the
     * device up again by address. Flags are set for a direct connection rather than a config scan.
     * Queued packets are dropped and any scan is force-stopped before connectDevice closes the old
     * handle and opens a new one. Returns quietly when the adapter or currentDevice is null.
     */
    final void reconnectDevice() {
        Logger.debug(TAG, "reConnectDevice");
        if (this.bluetoothAdapter == null) {
            Logger.warn(TAG, "mBtAdapter null");
            return;
        }

        BluetoothDevice localDevice = currentDevice;
        if (localDevice == null) {
            Logger.warn(TAG, "mCurrentConnDevice null");
            return;
        }

        BluetoothDevice connDevice = this.bluetoothAdapter.getRemoteDevice(localDevice.getAddress());
        if (connDevice == null) {
            Logger.warn(TAG, "======蓝牙设备没有找到，不能连接");
            return;
        }
        configScanning = false;
        connectPending = true;
        connectionActive = true;
        protocolSender.setConfigInfo(ssid, password, productKey, deviceModelInput);
        sendQueue.clear();
        stopScan(true);
        connectDevice(connDevice);
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection to drop the services cached
     * for the peer, returning its boolean result. Any exception, for example when the method does
     * not exist, is logged and yields false, as does a null gatt.
     */
    final boolean refreshDeviceCache() {
        BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            try {
                Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                if (localMethod != null) {
                    return ((Boolean) localMethod.invoke(gatt, new Object[0])).booleanValue();
                }
            } catch (Exception localException) {
                localException.printStackTrace();
                Logger.error(TAG, "refreshDeviceCache error : " + localException.getMessage());
            }
        }
        return false;
    }

    /**
     * Does nothing while Bluetooth is off. On API 23+ the scanner is fetched lazily and started
     * with null filters, so every advertisement reaches scanCallback; exceptions from startScan
     * are logged and swallowed. bluetoothAdapter must be non-null.
     */
    private void startScan() {
        if (bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Logger.debug(TAG, "startScanLeDevice ");
                    if (leScanner == null) {
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }

                    if (leScanner != null) {
                        leScanner.startScan(null, createScanSettings(), scanCallback);
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                    Logger.debug(TAG, "startScanLeDevice e : " + localException.getMessage());
                }
            } else {
                bluetoothAdapter.startLeScan(legacyScanCallback);
            }
        }
    }

    /**
     * Reset to 0 by startConfigScan and disconnect.
     */
    int retryCount;
    final byte[] writeLock;
    private void startSendSchedule() {
        Logger.debug(TAG, "startSendSchedule : ");
    }

    Runnable reconnectTask;
    private BroadcastReceiver stateReceiver;
    private final ContentObserver locationObserver;
    final BluetoothGattCallback gattCallback;
    /**
     * Outgoing packets: the head is the one being written and later entries wait. Writes take
     * writeLock, while the session entry points clear it directly.
     */
    List<byte[]> sendQueue;
    final byte[] gattLock;
    private String ssid;
    private String password;
    private boolean deviceModelInput;
    /**
     * Set true when a session starts or CONFIG_SUCCESS arrives; set false by disconnect and
     * notifyDeviceInfo.
     */
    boolean connectionActive;
    /**
     * Stored by startConfigScan for use elsewhere in the package.
     */
    boolean forceRescan;
    private ScheduledExecutorService scheduler;
    private boolean logReceiveEnabled;
    String deviceName;
    /**
     * Optional name list from startScanByNames; stopScan resets it to null.
     */
    String[] nameFilters;
    String productKey;
    String secretKey;
    int packetSize;
    BluetoothDevice currentDevice;
    /**
     * True once a direct connection has been requested; startConfigScan and resetAndScan reset it.
     */
    boolean connectPending;
    BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothGattCharacteristic logCharacteristic;

    /**
     * False when there is no adapter.
     */
    public boolean isBluetoothEnabled() {
        boolean enabled = false;
        if (this.bluetoothAdapter != null) {
            enabled = this.bluetoothAdapter.isEnabled();
        }
        return enabled;
    }

    /**
     * Below API 23 this reports true without checking. Otherwise either the GPS or the network
     * provider being on counts, and a missing LocationManager gives false.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (locationManager == null) {
            return false;
        }

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled || networkEnabled; // 只要有一种定位方式开启即可
    }

    public boolean isBluetoothSupported() {
        return bluetoothAdapter != null;
    }

    /**
     * Returns true at once if Bluetooth is already on. Otherwise it returns the result of
     * adapter.enable(), which says only whether switching on has started, not that it has
     * finished.
     */
    public boolean enableBluetooth() {
        if (this.bluetoothAdapter == null) {
            Logger.debug(TAG, "不支持蓝牙");
            return false;
        }
        if (this.bluetoothAdapter.isEnabled()) {
            Logger.debug(TAG, "已经打开蓝牙了");
            return true;
        }
        final boolean bool = bluetoothAdapter.enable();
        Logger.warn(TAG, "已经打开蓝牙了" + bool);
        return bool;
    }

    /**
     * Restarts a config scan with the parameters already stored. The old link is disconnected
     * under gattLock but not closed here. Discovered addresses and queued packets are dropped,
     * protocolSender is reset and reloaded, and startScan runs again.
     */
    void resetAndScan() {
        stopScan(true);
        synchronized (gattLock) {
            if ((this.bluetoothAdapter != null)
                    && (this.bluetoothAdapter.isEnabled())) {
                BluetoothGatt localBluetoothGatt = this.gatt;
                if (localBluetoothGatt != null) {
                    localBluetoothGatt.disconnect();
                }
            }
        }
        this.protocolSender.reset();
        this.configScanning = true;
        this.connectionActive = true;
        this.discoveredAddresses.clear();
        this.sendQueue.clear();
        this.connectPending = false;
        this.protocolSender.setConfigInfo(this.ssid, this.password, this.productKey, this.deviceModelInput);
        startScan();
    }

    /**
     * Undoes the two registrations made in the constructor and interrupts scheduler tasks.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
     * registered, so a second call fails.
     */
    public void release() {
        AppContextHolder.appContext.getApplicationContext().unregisterReceiver(this.stateReceiver);
        AppContextHolder.appContext.getApplicationContext().getContentResolver().unregisterContentObserver(this.locationObserver);

        if ((this.scheduler != null) && (!this.scheduler.isShutdown())) {
            this.scheduler.shutdownNow();
        }
    }

    /**
     * Needs both coarse and fine location. On API 23+, apps targeting 23+ use checkSelfPermission,
     * while older targets go through PermissionChecker, which also honours app-op restrictions. If
     * the package lookup fails, targetVersion stays 0 and the PermissionChecker branch is taken.
     * Below API 23 the result is true.
     */
    public boolean hasLocationPermission() {
        int targetVersion = 0;
        try {
            PackageInfo info = AppContextHolder.appContext.getApplicationContext().getPackageManager().getPackageInfo(AppContextHolder.appContext.getApplicationContext().getPackageName(), 0);
            targetVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetVersion >= Build.VERSION_CODES.M) {
                return (AppContextHolder.appContext.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                        && (AppContextHolder.appContext.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
            } else {
                return (PermissionChecker.checkSelfPermission(AppContextHolder.appContext.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PermissionChecker.PERMISSION_GRANTED)
                        && (PermissionChecker.checkSelfPermission(AppContextHolder.appContext.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PermissionChecker.PERMISSION_GRANTED);
            }
        } else {
            return true;
        }
    }

    /**
     * Ends the session. It clears currentDevice and the retry count and force-stops scanning.
     * Then, only while Bluetooth is on, it disconnects, refreshes the cache and closes gatt under
     * gattLock. protocolSender is reset either way.
     */
    public void disconnect() {
        this.connectionActive = false;
        this.currentDevice = null;
        this.retryCount = 0;
        this.stopScan(true);
        synchronized (this.gattLock) {
            if (this.bluetoothAdapter != null
                    && this.bluetoothAdapter.isEnabled() && this.gatt != null) {
                this.gatt.disconnect();
                this.refreshDeviceCache();
                this.gatt.close();
            }
        }
        this.protocolSender.reset();
    }

    /**
     * force true stops the scan in every case; force false is ignored while configScanning is set.
     * nameFilters is cleared even when Bluetooth is off. Requires a non-null adapter.
     */
    public void stopScan(boolean force) {
        if (force || !this.configScanning) {
            if (this.bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (this.leScanner != null) {
                        this.leScanner.stopScan(this.scanCallback);
                        Logger.debug(TAG, "stopScanLeDevice");
                    }
                } else {
                    Logger.debug(TAG, "stopScanLeDevice old");
                    this.bluetoothAdapter.stopLeScan(this.legacyScanCallback);
                }
            }
            this.nameFilters = null;
        }
    }

    /**
     * Tears down any previous handle before opening a new one.
     * autoConnect false makes a direct, one-shot attempt. On API 23+, TRANSPORT_LE stops dual-mode
     * devices from being reached over the classic transport.
     */
    void connectDevice(BluetoothDevice device) {
        if (device != null) {
            // Only an existing handle needs tearing down; a first connection goes straight to
            // connectGatt.
            if (this.gatt != null && this.bluetoothManager != null) {
                List<BluetoothDevice> devices = this.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                if (devices != null) {
                    for (BluetoothDevice currentDev : devices) {
                        Logger.debug(TAG, new StringBuilder().append("connectDevice 当前还在连接的设备: ").append(currentDev.getAddress()).toString());
                        // Only a still-connected device with the target's address is disconnected;
                        // other connected devices are left alone.
                        if (currentDev.getAddress().equals(device.getAddress())) {
                            this.gatt.disconnect();
                        }
                    }
                }
                // Refreshing before close makes the next connection rediscover services instead of
                // using cached ones.
                boolean refreshed = this.refreshDeviceCache();
                Logger.debug(TAG, "connectDevice refreshDeviceCache : " + refreshed);
                this.gatt.close();
                synchronized (this.gattLock) {
                    this.gatt = null;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.gatt = device.connectGatt(AppContextHolder.appContext, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                this.gatt = device.connectGatt(AppContextHolder.appContext, false, this.gattCallback);
            }
        }
    }

    /**
     * Turns on notification locally, then writes ENABLE_NOTIFICATION_VALUE to the client
     * configuration descriptor, but only if the characteristic has PROPERTY_NOTIFY. The result only says whether
     * the descriptor write was queued. Returns false for a null gatt or characteristic, no
     * descriptors, or no notify property.
     */
    boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        if ((this.gatt != null) && (characteristic != null)) {
            boolean isSuccess = this.gatt.setCharacteristicNotification(characteristic, enable);
            if (!isSuccess) {
                return false;
            }
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                if (descriptor != null && CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                    int properties = characteristic.getProperties();
                    // An indicate-only characteristic fails this check, and the method returns
                    // false.
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean ret = this.gatt.writeDescriptor(descriptor);
                        Logger.debug(TAG, new StringBuilder().append("enableNotification ret : ").append(ret).toString());
                        return ret;
                    }
                }
            }
        }
        return false;
    }

    public void removeListener(DeviceEventListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Queues one packet and writes it at once only if the queue was empty before, i.e. nothing is
     * in flight. Example: empty queue, add A, size 1, so A is written; add B while A is pending,
     * size 2, so B only waits. A refused write clears the whole queue and returns false. With no
     * gatt or write characteristic the packet stays queued and true is returned.
     */
    boolean writeData(byte[] writeData) {
        synchronized (this.writeLock) {
            this.sendQueue.add(writeData);
            if (this.sendQueue.size() == 1) {
                if (this.gatt != null && this.writeCharacteristic != null) {
                    this.writeCharacteristic.setValue(writeData);
                    boolean sendResult = this.gatt.writeCharacteristic(this.writeCharacteristic);
                    Logger.debug(TAG, new StringBuilder().append("writeData writeCharacteristic: ").append(sendResult).toString());
                    if (!sendResult) {
                        this.sendQueue.clear();
                        return sendResult;
                    }
                } else {
                    Logger.debug(TAG, new StringBuilder().append("writeData : ").append(false).toString());
                }
            } else {
                Logger.debug(TAG, "放入代发列表中 : " + HexUtils.bytesToHex(writeData));
            }
        }
        return true;
    }

    /**
     * A null or empty name falls back to MTLINK. configScanning false allows a later non-forced
     * stopScan to end this scan.
     */
    public void startScanByName(String name) {
        this.configScanning = false;

        if (TextUtils.isEmpty(name)) {
            this.deviceName = "MTLINK";
        } else {
            this.deviceName = name;
        }
        this.nameFilters = null;
        this.discoveredAddresses.clear();
        startScan();
    }

    public int getPacketSize() {
        return this.packetSize;
    }

    /**
     * Callers must make sure gatt and writeCharacteristic are non-null; sendData checks this. A
     * failed write is handed to protocolSender.checkRetry().
     */
    private void doSendData(List<byte[]> dataPackets) {
        synchronized (this.writeLock) {
            // Writes whatever is at the head: the first new packet if the queue was empty,
            // otherwise the packet already waiting there.
            this.sendQueue.addAll(dataPackets);
            if (!this.sendQueue.isEmpty()) {
                byte[] packet = this.sendQueue.get(0);
                this.writeCharacteristic.setValue(packet);

                boolean ret = this.gatt.writeCharacteristic(this.writeCharacteristic);
                Logger.debug(TAG, new StringBuilder().append("doSendData sendResult: ").append(ret).toString());
                if (!ret) {
                    this.protocolSender.checkRetry();
                }
            }
        }
    }

    /**
     * A null array falls back to MTLINK, and an empty array keeps the previous deviceName.
     * Example: {"A","B"} sets deviceName to A and nameFilters to both names. configScanning is
     * cleared as in startScanByName.
     */
    public void startScanByNames(String[] names) {
        this.configScanning = false;

        if (names == null) {
            this.deviceName = "MTLINK";
        } else if (names.length > 0) {
            this.deviceName = names[0];
        }
        this.nameFilters = names;
        this.discoveredAddresses.clear();
        startScan();
    }

    /**
     * ssid and password go on to setConfigInfo in its first two slots. The adapter
     * must be non-null.
     */
    public void connectWithConfig(BleDevice device, String ssid, String password, boolean deviceModelInput) {
        if (device != null) {
            // getRemoteDevice throws IllegalArgumentException for a malformed MAC rather than
            // returning null.
            BluetoothDevice connDevice = this.bluetoothAdapter.getRemoteDevice(device.getMac());
            Logger.debug(TAG, new StringBuilder().append("connectDevice connDevice: ").append(connDevice).toString());
            if (connDevice == null) {
                Logger.warn(TAG, "======蓝牙设备没有找到，不能连接");
                notifyConfigMessage(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                return;
            }

            // Session state is replaced before any connect, and packets left from an earlier
            // session are dropped.
            this.stopScan(true);
            this.configScanning = false;
            this.connectPending = true;
            this.currentDevice = connDevice;
            this.deviceName = device.getName();
            this.productKey = device.getModelId();
            this.secretKey = device.getSecretKey();
            this.ssid = ssid;
            this.password = password;
            this.sendQueue.clear();
            this.deviceModelInput = deviceModelInput;
            this.protocolSender.setConfigInfo(this.ssid, this.password, this.productKey, deviceModelInput);
            this.connectionActive = true;

            // needDelay is set when any GATT device is still connected, whatever its address.
            boolean needDelay = false;
            if (this.gatt != null && this.bluetoothManager != null) {
                // 只处理第一个仍在连接的设备，之后在新线程中重新连接
                List<BluetoothDevice> devices = this.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                Iterator<BluetoothDevice> iterator;
                if (devices != null && (iterator = devices.iterator()).hasNext()) {
                    BluetoothDevice currentDev = iterator.next();
                    Logger.debug(TAG, new StringBuilder().append("connectDevice 当前还在连接的设备: ").append(currentDev.getAddress()).toString());
                    needDelay = true;
                    this.gatt.disconnect();
                }
                boolean refreshed = this.refreshDeviceCache();
                Logger.debug(TAG, "connectDevice refreshDeviceCache : " + refreshed);
                this.gatt.close();
                synchronized (this.gattLock) {
                    this.gatt = null;
                }
            }

            // After a live link was torn down, ConnectGattRunnable connects on a new thread.
            // Otherwise connectGatt runs here, with TRANSPORT_LE on API 23+ as in connectDevice.
            if (needDelay) {
                new Thread(new ConnectGattRunnable(this)).start();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.gatt = this.currentDevice.connectGatt(AppContextHolder.appContext, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    this.gatt = this.currentDevice.connectGatt(AppContextHolder.appContext, false, this.gattCallback);
                }
            }
        }
    }

    /**
     * Starts a fresh config session by clearing the device, retry count and queue. configScanning true
     * turns non-forced stopScan calls into no-ops until a forced stop happens.
     */
    public void startConfigScan(String deviceName, String productKey, String secretKey, String ssid, String password, boolean deviceModelInput, boolean forceRescan) {
        this.configScanning = true;
        this.connectionActive = true;
        // Only the name gets a default; productKey and secretKey are stored as given, even when
        // null.
        if (TextUtils.isEmpty(deviceName)) {
            this.deviceName = "MTLINK";
        } else {
            this.deviceName = deviceName;
        }
        this.productKey = productKey;
        this.secretKey = secretKey;
        this.ssid = ssid;
        this.password = password;
        this.discoveredAddresses.clear();
        this.sendQueue.clear();
        this.connectPending = false;
        this.currentDevice = null;
        this.retryCount = 0;
        this.deviceModelInput = deviceModelInput;
        this.forceRescan = forceRescan;
        // protocolSender gets the raw arguments; the device name is not part of its config.
        this.protocolSender.setConfigInfo(ssid, password, productKey, deviceModelInput);
        startScan();
    }

    /**
     * Duplicates by equals are ignored, so each registered listener hears an event once.
     */
    public void addListener(DeviceEventListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * When log receiving is off, nothing is sent and true is returned. Otherwise it shares
     * sendQueue and writeLock with writeData but writes to the log characteristic. A refused
     * write, or one impossible for lack of gatt or log characteristic, clears the queue and
     * returns false.
     */
    boolean sendLogData(byte[] data) {
        Logger.debug(TAG, "sendReceiveModelLogData 是否申请接收日志: " + this.logReceiveEnabled);
        if (this.logReceiveEnabled) {
            synchronized (this.writeLock) {
                this.sendQueue.add(data);
                if (this.sendQueue.size() == 1) {
                    boolean sendResult = false;
                    if (this.gatt != null && this.logCharacteristic != null) {
                        this.logCharacteristic.setValue(data);
                        sendResult = this.gatt.writeCharacteristic(this.logCharacteristic);
                        Logger.debug(TAG, "sendReceiveModelLogData : " + HexUtils.bytesToHex(data));
                    }
                    Logger.debug(TAG, "sendReceiveModelLogData writeData : " + sendResult);
                    if (!sendResult) {
                        this.sendQueue.clear();
                        return sendResult;
                    }
                } else {
                    Logger.debug(TAG, "放入代发列表中 : " + HexUtils.bytesToHex(data));
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Drops the packets when there is no gatt or write characteristic, which keeps doSendData's
     * precondition.
     */
    void sendData(List<byte[]> dataList) {
        if (this.gatt != null && this.writeCharacteristic != null) {
            doSendData(dataList);
        }
    }

    /**
     * Forwards model and product key to each listener over a copy of the list.
     */
    void notifyDeviceModelInfo(String deviceModel, String productKey) {
        for (DeviceEventListener listener : new ArrayList<DeviceEventListener>(this.listeners)) {
            if (listener != null) {
                Logger.debug(TAG, new StringBuilder().append("getDeviceModelInfoByThirdModel------ : ").append(deviceModel).append(",").append(productKey).toString());
                listener.onDeviceModelInfo(deviceModel, productKey);
            }
        }
    }

    /**
     * CONFIG_SUCCESS marks the session active before listeners are told. Like the other notify
     * methods it iterates over a copy, so a listener can leave or add one inside its callback.
     */
    void notifyConfigMessage(BleNetConfig.ConfigMessage message) {
        if (message == BleNetConfig.ConfigMessage.CONFIG_SUCCESS) {
            this.connectionActive = true;
        }
        for (DeviceEventListener listener : new ArrayList<DeviceEventListener>(this.listeners)) {
            if (listener != null) {
                listener.onConfigMessage(message);
            }
        }
    }

    /**
     * Final step of a config run: sends the finish command, marks the session inactive, then hands
     * the device info to listeners.
     */
    void notifyDeviceInfo(DeviceInfo deviceInfo) {
        this.protocolSender.sendFinishCommand();
        this.connectionActive = false;
        for (DeviceEventListener listener : new ArrayList<DeviceEventListener>(this.listeners)) {
            if (listener != null) {
                listener.onDeviceInfo(deviceInfo);
            }
        }
    }

    public void sendDeviceModelInfo(DeviceModelInfo modelInfo) {
        this.protocolSender.sendDeviceModelInfo(modelInfo);
    }

    public void sendDeviceSearch(WifiSearchInfo wifiInfo) {
        this.protocolSender.sendDeviceSearch(wifiInfo);
    }

    /**
     * Gates sendLogData; false by default.
     */
    public void setLogReceiveEnabled(boolean enabled) {
        this.logReceiveEnabled = enabled;
    }

    public void init() {
    }

    /**
     * Callbacks from this manager; BleNetConfigRelay implements it to forward them to a
     * ConfigEventListener.
     */
    public static interface DeviceEventListener {
        void onConfigMessage(BleNetConfig.ConfigMessage state);

        void onDeviceFound(BleDevice device);

        void onDeviceModelInfo(String deviceModel, String productKey);

        void onDeviceInfo(DeviceInfo deviceInfo);
    }
}
