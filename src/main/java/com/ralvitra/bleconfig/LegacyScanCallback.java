/*
 * Does the same matching, one-time reporting and connection choice as the ScanCallback-based
 * handler, but for the older BluetoothAdapter.LeScanCallback API. It reads and writes the same
 * BleDeviceManager fields.
 */
package com.ralvitra.bleconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    final BleDeviceManager manager;

    LegacyScanCallback(BleDeviceManager bleDeviceManager) {
        this.manager = bleDeviceManager;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        if (bluetoothDevice.getName() != null) {
            String upperCase = bluetoothDevice.getName().toUpperCase();
            boolean matched = false;
            // A chosen device matches only by exact name. With no choice, a non-config scan with
            // filters accepts any case-insensitive filter prefix. Anything else needs deviceName
            // as a prefix, so deviceName must be non-null.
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
                // Addresses already seen end processing here, so listeners hear of each device
                // once and the connection check runs only on first sighting.
                if (this.manager.discoveredAddresses.contains(bluetoothDevice.getAddress())) {
                    return;
                }
                String[] split = bluetoothDevice.getName().split("_");
                this.manager.discoveredAddresses.add(bluetoothDevice.getAddress());
                for (BleDeviceManager.DeviceEventListener listener : this.manager.listeners) {
                    if (listener != null) {
                        BleDevice bleDevice = new BleDevice();
                        bleDevice.setName(bluetoothDevice.getName());
                        // The raw scan record is parsed again for each listener, together with the
                        // device address.
                        bleDevice.setAdvertisement(this.manager.protocolSender.parseAdvertisement(scanRecord, bluetoothDevice.getAddress()));
                        if (split.length > 1) {
                            bleDevice.setModel(split[1].toLowerCase());
                        } else {
                            bleDevice.setModel("yhsqgg");
                        }
                        bleDevice.setAddress(bluetoothDevice.getAddress());
                        listener.onDeviceFound(bleDevice);
                    }
                }
                // Connects when scanning for configuration with no connect pending, and one of
                // these holds: the model part equals productKey or secretKey ignoring case, or
                // forceRescan is set and the model part occurs in the fallback literal, or the
                // whole name equals deviceName. E.g. "Lamp_AbC12" with secretKey "ABC12" connects.
                if (this.manager.configScanning && !this.manager.connectPending
                        && (split.length > 1 && (split[1].equalsIgnoreCase(this.manager.productKey)
                        || split[1].equalsIgnoreCase(this.manager.secretKey)
                        || this.manager.forceRescan && "yhsqgg".contains(split[1]))
                        || upperCase.equalsIgnoreCase(this.manager.deviceName))) {
                    this.manager.stopScan(true);
                    // connectPending blocks a second connection, and currentDevice narrows later
                    // matching to this device's name.
                    this.manager.connectPending = true;
                    this.manager.currentDevice = bluetoothDevice;
                    this.manager.connectDevice(this.manager.currentDevice);
                }
            }
        }
    }
}
