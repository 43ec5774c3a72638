/*
 * Adapts BleDeviceManager's listener interface to the owning BleNetConfig, passing each callback
 * unchanged to owner.listener. The listener field is read on every call, so replacing or clearing
 * it takes effect at the next event. Events that arrive while it is null are dropped.
 */
package com.ralvitra.bleconfig;

class BleNetConfigRelay implements BleDeviceManager.DeviceEventListener {
    /**
     * Its listener field may be null; each method checks it before forwarding.
     */
    final BleNetConfig owner;

    BleNetConfigRelay(BleNetConfig owner) {
        this.owner = owner;
    }

    @Override // com.ralvitra.bleconfig.BleDeviceManager.DeviceEventListener
    public void onConfigMessage(BleNetConfig.ConfigMessage state) {
        if (this.owner.listener != null) {
            this.owner.listener.onConfigMessage(state);
        }
    }

    @Override // com.ralvitra.bleconfig.BleDeviceManager.DeviceEventListener
    public void onDeviceModelInfo(String deviceModel, String productKey) {
        if (this.owner.listener != null) {
            this.owner.listener.onDeviceModelInfo(deviceModel, productKey);
        }
    }

    @Override // com.ralvitra.bleconfig.BleDeviceManager.DeviceEventListener
    public void onDeviceFound(BleDevice device) {
        if (this.owner.listener != null) {
            this.owner.listener.onDeviceFound(device);
        }
    }

    @Override // com.ralvitra.bleconfig.BleDeviceManager.DeviceEventListener
    public void onDeviceInfo(DeviceInfo deviceInfo) {
        if (this.owner.listener != null) {
            this.owner.listener.onDeviceInfo(deviceInfo);
        }
    }
}
