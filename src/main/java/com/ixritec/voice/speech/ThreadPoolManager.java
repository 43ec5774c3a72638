/*
 * Hands out one lazily created instance, guarded by the class lock. Its single worker runs the
 * jobs passed to execute one at a time, in the order they were submitted.
 */
package com.ixritec.voice.speech;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程: one worker thread for slow jobs such as the TTS re-init.
 */
public class ThreadPoolManager {
    private static ThreadPoolManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
