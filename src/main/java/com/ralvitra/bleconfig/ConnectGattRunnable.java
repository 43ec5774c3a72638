package com.ralvitra.bleconfig;

import android.os.Build;

class ConnectGattRunnable implements Runnable {
    final BleDeviceManager manager;

    ConnectGattRunnable(BleDeviceManager bleDeviceManager) {
        this.manager = bleDeviceManager;
    }

    @Override
    public void run() {
        try {
            // Waits 500 ms before connecting. An interruption is only logged and the connect still
            // runs.
            Thread.sleep(500L);
        } catch (Exception e) {
            Logger.debug(BleDeviceManager.TAG, e.getMessage());
        }
        // On API 23+ transport 2 asks for an LE connection. autoConnect false makes it a direct
        // attempt.
        if (Build.VERSION.SDK_INT >= 23) {
            this.manager.gatt = this.manager.currentDevice.connectGatt(AppContextHolder.appContext, false, this.manager.gattCallback, 2);
        } else {
            this.manager.gatt = this.manager.currentDevice.connectGatt(AppContextHolder.appContext, false, this.manager.gattCallback);
        }
    }
}
