/*
 * Reacts to location setting changes by telling every registered listener whether location is now
 * available, as LOCATION_ON or LOCATION_OFF.
 */
package com.ralvitra.bleconfig;

import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Handler;

class LocationObserver extends ContentObserver {
    final BleDeviceManager manager;

    LocationObserver(BleDeviceManager bleDeviceManager, Handler handler) {
        super(handler);
        this.manager = bleDeviceManager;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        boolean locationEnabled = true;
        // Location counts as off only when both the GPS and network providers are disabled; either
        // one enabled reports LOCATION_ON. locationManager must be set before a change arrives.
        if (!this.manager.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !this.manager.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationEnabled = false;
        }
        Logger.debug(BleDeviceManager.TAG, "location change : " + locationEnabled);
        for (BleDeviceManager.DeviceEventListener listener : this.manager.listeners) {
            if (listener != null) {
                if (locationEnabled) {
                    listener.onConfigMessage(BleNetConfig.ConfigMessage.LOCATION_ON);
                } else {
                    listener.onConfigMessage(BleNetConfig.ConfigMessage.LOCATION_OFF);
                }
            }
        }
    }
}
