/*
 * Runnable that sends one search packet each time the protocol's scheduler fires; 7 is the search
 * command.
 */
package com.ralvitra.bleconfig;

/**
 * <p>设备搜索任务
 */

class SearchTask implements Runnable {
    final BleConfigProtocol protocol;

    SearchTask(BleConfigProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void run() {
        protocol.sendPacket(protocol.buildPacket(7));
    }
}
