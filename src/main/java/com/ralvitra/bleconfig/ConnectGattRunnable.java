/*
 * Opens the GATT connection to manager.currentDevice after a half-second pause, with gattCallback
 * receiving its events, and stores the result in manager.gatt. currentDevice must be set before
 * this runs.
 */
package com.ralvitra.bleconfig;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

class ConnectGattRunnable implements Runnable {
    final BleDeviceManager manager;

    ConnectGattRunnable(BleDeviceManager bleDeviceManager) {
        this.manager = bleDeviceManager;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
            // An interrupted pause is only logged; the connection attempt still goes ahead.
            Logger.debug(BleDeviceManager.TAG, e.getMessage());
        }
        // On API 23+ TRANSPORT_LE asks for an LE connection. autoConnect false makes it a direct
        // attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.manager.gatt = this.manager.currentDevice.connectGatt(AppContextHolder.appContext, false, this.manager.gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            this.manager.gatt = this.manager.currentDevice.connectGatt(AppContextHolder.appContext, false, this.manager.gattCallback);
        }
    }
}
