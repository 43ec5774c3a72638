/** Stand-in for the Baidu TTS SDK's log switch: keeps the flag. */
package com.baidu.tts.chainofresponsibility.logger;

public class LoggerProxy {
    private static boolean printable;

    public static void printable(boolean enable) {
        // Only stored here, and nothing reads it; in the Baidu SDK this turns its log output on or
        // off.
        printable = enable;
    }
}
