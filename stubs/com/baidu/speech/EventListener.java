/** Stand-in for the Baidu ASR engine's event listener: receives the engine events. */
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
