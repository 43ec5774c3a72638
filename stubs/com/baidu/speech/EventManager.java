/** Stand-in for the Baidu ASR engine's event manager: what the app sends to the engine and where its events go. */
package com.baidu.speech;

public interface EventManager {
    void send(String name, String params, byte[] data, int offset, int length);

    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);
}
