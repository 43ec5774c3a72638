/*
 * Runs one reconnect step after a dropped connection and counts attempts in manager.retryCount.
 */
package com.ralvitra.bleconfig;

class ReconnectRunnable implements Runnable {
    final BleDeviceManager manager;

    ReconnectRunnable(BleDeviceManager bleDeviceManager) {
        this.manager = bleDeviceManager;
    }

    @Override
    public void run() {
        this.manager.retryCount++;
        Logger.debug(BleDeviceManager.TAG, "mReconnectDeviceRunnable mReConnectCount: " + this.manager.retryCount);
        // The first run (count 1) resets and scans again. The second and later runs call
        // reconnectDevice, since the count is not reset here.
        if (this.manager.retryCount >= 2) {
            this.manager.reconnectDevice();
        } else {
            this.manager.resetAndScan();
        }
    }
}
