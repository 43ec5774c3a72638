/*
 * Reads the new adapter state from a state-change broadcast and calls back into the manager it was
 * built with, which then tells its listeners.
 */
package com.ralvitra.bleconfig;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns adapter state broadcasts into BLE_OFF and BLE_ON for the manager's listeners.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
    final BleDeviceManager manager;

    BluetoothStateReceiver(BleDeviceManager bleDeviceManager) {
        this.manager = bleDeviceManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Because ERROR is the default, an intent without the extra matches neither branch. The
        // turning-on and turning-off states are ignored as well.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_OFF) {
            this.manager.notifyBleOff();
        } else if (state == BluetoothAdapter.STATE_ON) {
            this.manager.notifyBleOn();
        }
    }
}
