/*
 * Turns Android LE scan results into device events and, during a configuration scan, picks the
 * device to connect to. Each result is name-matched against BleDeviceManager state and reported
 * once per address to every registered listener. A result that fits the product key, secret key or
 * device name leads to stopScan(true) and connectDevice, and the connectPending and currentDevice
 * it sets change how later results are matched.
 */
package com.ralvitra.bleconfig;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

class BleScanCallback extends ScanCallback {
    final BleDeviceManager manager;

    BleScanCallback(BleDeviceManager bleDeviceManager) {
        this.manager = bleDeviceManager;
    }

    /**
     * Batched results and scan failures only reach the base class, so they produce no device
     * events or messages.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> list) {
        super.onBatchScanResults(list);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    @Override
    @SuppressLint("NewApi")
    public void onScanResult(int callbackType, ScanResult scanResult) {
        if (scanResult != null && scanResult.getDevice() != null) {
            Logger.debug(BleDeviceManager.TAG, "onScanResult : " + scanResult.getDevice().getName() + "," + scanResult.getDevice().getAddress());
            if (scanResult.getDevice().getName() != null) {
                String upperCase = scanResult.getDevice().getName().toUpperCase();
                boolean matched = false;
                // Once a device has been chosen, only its exact name matches. Otherwise a
                // non-config scan with filters accepts any case-insensitive filter prefix, so
                // filter "ab" matches "ABC_1". Every other case needs deviceName as a prefix, so
                // deviceName must be non-null then.
                if (this.manager.currentDevice != null) {
                    matched = upperCase.equalsIgnoreCase(this.manager.currentDevice.getName());
                } else if (!this.manager.configScanning && this.manager.nameFilters != null && this.manager.nameFilters.length > 0) {
                    String[] filters = this.manager.nameFilters;
                    int length = filters.length;
                    int index = 0;
                    while (true) {
                        if (index >= length) {
                            break;
                        } else if (upperCase.toUpperCase().startsWith(filters[index].toUpperCase())) {
                            matched = true;
                            break;
                        } else {
                            index++;
                        }
                    }
                } else {
                    matched = upperCase.startsWith(this.manager.deviceName.toUpperCase());
                }
                if (matched) {
                    // The second underscore-separated part is the model: "Lamp_AbC12" gives
                    // "abc12". "Lamp" or "Lamp_" gives the fallback literal below, because split
                    // drops trailing empty parts.
                    String[] split = scanResult.getDevice().getName().split("_");
                    // The address set lets each device be reported, and considered for connection,
                    // only on its first sighting. A new BleDevice is built for each listener.
                    if (!this.manager.discoveredAddresses.contains(scanResult.getDevice().getAddress())) {
                        this.manager.discoveredAddresses.add(scanResult.getDevice().getAddress());
                        for (BleDeviceManager.DeviceEventListener listener : this.manager.listeners) {
                            if (listener != null) {
                                BleDevice bleDevice = new BleDevice();
                                bleDevice.setName(scanResult.getDevice().getName());
                                if (scanResult.getScanRecord() != null) {
                                    bleDevice.setAdvertisement(this.manager.protocolSender.parseAdvertisement(scanResult.getScanRecord().getBytes(), scanResult.getDevice().getAddress()));
                                }
                                if (split.length > 1) {
                                    bleDevice.setModel(split[1].toLowerCase());
                                } else {
                                    bleDevice.setModel("yhsqgg");
                                }
                                bleDevice.setAddress(scanResult.getDevice().getAddress());
                                listener.onDeviceFound(bleDevice);
                            }
                        }
                        // Connecting needs a config scan with no connect pending. It also needs
                        // one of two things: a model part equal to productKey or secretKey
                        // ignoring case (or, with forceRescan, found within the fallback literal),
                        // or a full name equal to deviceName. E.g. "Lamp_AbC12" with productKey
                        // "abc12" connects.
                        if (this.manager.configScanning && !this.manager.connectPending
                                && (split.length > 1 && (split[1].equalsIgnoreCase(this.manager.productKey)
                                || split[1].equalsIgnoreCase(this.manager.secretKey)
                                || this.manager.forceRescan && "yhsqgg".contains(split[1]))
                                || upperCase.equalsIgnoreCase(this.manager.deviceName))) {
                            this.manager.stopScan(true);
                            // Setting both before connecting keeps later results from starting a
                            // second connection.
                            this.manager.connectPending = true;
                            this.manager.currentDevice = scanResult.getDevice();
                            this.manager.connectDevice(this.manager.currentDevice);
                        }
                    }
                }
            }
        }
    }
}
