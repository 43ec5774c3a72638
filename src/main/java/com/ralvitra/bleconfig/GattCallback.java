/*
 * Handles the GATT events of the chosen device and drives the setup chain. A connection leads to
 * service discovery, discovery leads to an MTU request of 512, and the MTU result leads to
 * manager.discoverServices. Outgoing packets wait in manager.sendQueue and are written one at a
 * time, each successful write sending the next. Notifications go to protocolSender. Disconnects
 * and failed connections close the GATT and, while connectionActive is set, schedule
 * reconnectTask.
 */
package com.ralvitra.bleconfig;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

class GattCallback extends BluetoothGattCallback {
    final BleDeviceManager manager;

    GattCallback(BleDeviceManager bleDeviceManager) {
        this.manager = bleDeviceManager;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        Logger.debug("TAG", "onCharacteristicChanged：" + characteristic.getUuid() + "," + HexUtils.bytesToHex(characteristic.getValue()));
        // Notifications from the characteristic whose UUID equals getUuidB006 go to onModelLog;
        // every other notification goes to onReceiveData.
        if (characteristic.getUuid().equals(UUID.fromString(this.manager.protocolSender.getUuidB006()))) {
            this.manager.protocolSender.onModelLog(characteristic.getValue());
        } else {
            this.manager.protocolSender.onReceiveData(characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        if (value != null) {
            Logger.debug(BleDeviceManager.TAG, "onCharacteristicWrite : " + status + "," + HexUtils.bytesToHex(value));
        } else {
            Logger.debug(BleDeviceManager.TAG, "onCharacteristicWrite : " + status);
        }
        // A failed write drops every queued packet and leaves recovery to checkRetry, so no
        // further packet is written from here.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.manager.sendQueue.clear();
            this.manager.protocolSender.checkRetry();
            return;
        }
        synchronized (this.manager.writeLock) {
            // The head of the queue is the packet whose write just completed, so removing it and
            // writing the new head chains the queue. E.g. with [p1, p2] queued, p1's success
            // writes p2, and p2's success empties the queue and stops.
            if (!this.manager.sendQueue.isEmpty()) {
                this.manager.sendQueue.remove(0);
            }
            if (!this.manager.sendQueue.isEmpty()) {
                byte[] packet = this.manager.sendQueue.get(0);
                this.manager.writeCharacteristic.setValue(packet);
                Logger.debug(BleDeviceManager.TAG, "onCharacteristicWrite write data : " + HexUtils.bytesToHex(packet) + "," + this.manager.gatt.writeCharacteristic(this.manager.writeCharacteristic));
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Queued packets are discarded on every successful state change, whether connect or
            // disconnect.
            this.manager.sendQueue.clear();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.debug(BleDeviceManager.TAG, "设备连接上 开始扫描服务");
                if (this.manager.gatt != null) {
                    this.manager.gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.debug(BleDeviceManager.TAG, "设备断开连接");
                if (this.manager.gatt != null) {
                    // The cache is refreshed while the GATT is still open, then the GATT is closed
                    // and the field cleared under gattLock.
                    Logger.debug(BleDeviceManager.TAG, "refreshDeviceCache : " + this.manager.refreshDeviceCache());
                    this.manager.gatt.close();
                    synchronized (this.manager.gattLock) {
                        this.manager.gatt = null;
                    }
                }
                this.manager.sendQueue.clear();
                // reconnectTask is rescheduled one second after a disconnect only while
                // connectionActive is set.
                if (this.manager.connectionActive) {
                    this.manager.getScheduler().schedule(this.manager.reconnectTask, 1L, TimeUnit.SECONDS);
                }
            }
        } else {
            Logger.debug(BleDeviceManager.TAG, "onConnectionStateChange received: " + status);
            // On an error status, cleanup and the reconnect happen only while the adapter is on
            // and a GATT exists; otherwise the status is just logged.
            if (this.manager.bluetoothAdapter != null && this.manager.bluetoothAdapter.isEnabled() && this.manager.gatt != null) {
                this.manager.sendQueue.clear();
                this.manager.gatt.disconnect();
                Logger.debug(BleDeviceManager.TAG, "onConnectionStateChange refreshDeviceCache : " + this.manager.refreshDeviceCache());
                this.manager.gatt.close();
                if (this.manager.connectionActive) {
                    this.manager.getScheduler().schedule(this.manager.reconnectTask, 1L, TimeUnit.SECONDS);
                }
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        Logger.debug(BleDeviceManager.TAG, "onDescriptorWrite : " + bluetoothGattDescriptor.getCharacteristic().getUuid() + "," + status);
        // Notification on logCharacteristic is enabled only after the descriptor write for the
        // B003 characteristic completes, because Android GATT carries out one operation at a time.
        if (bluetoothGattDescriptor.getCharacteristic().getUuid().equals(UUID.fromString(this.manager.protocolSender.getUuidB003()))) {
            Logger.debug(BleDeviceManager.TAG, "enableNotification 日志接收特征值: " + this.manager.enableNotification(true, this.manager.logCharacteristic));
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
        super.onMtuChanged(bluetoothGatt, mtu, status);
        Logger.debug("TAG", "onMtuChanged：" + status + "," + mtu);
        // packetSize takes the MTU the device agreed to, whatever the status; e.g. a 512 request
        // answered with 247 stores 247.
        this.manager.packetSize = mtu;
        this.manager.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger.debug(BleDeviceManager.TAG, "发现服务成功、设置mtu");
            this.manager.sendQueue.clear();
            if (this.manager.gatt != null) {
                // requestMtu exists from API 21, so older devices skip the MTU step and go
                // straight to manager.discoverServices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.manager.gatt.requestMtu(512);
                    return;
                } else {
                    this.manager.discoverServices();
                    return;
                }
            } else {
                return;
            }
        }
        // A successful discovery with no GATT left ends silently; only a failed status reports
        // CONFIG_FAIL.
        Logger.debug(BleDeviceManager.TAG, "onServicesDiscovered error : " + status);
        this.manager.notifyConfigMessage(BleNetConfig.ConfigMessage.CONFIG_FAIL);
    }
}
