/**
 * Stand-in for the Baidu ASR engine: its managers keep the registered listeners and record what is
 * sent to them; they read no grammar and answer nothing by themselves. The host plays the engine's
 * part: {@link #postEvent} delivers an engine event, {@link #getSentEvents} reads the sends.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class EventManagerFactory {
    private static final List<Manager> managers = new ArrayList<>();
    private static final List<Pair<String, String>> sentEvents = new ArrayList<>();

    /**
     * Context and name are ignored: every manager here records sends and receives postEvent's
     * events, whereas the Baidu SDK returns a recognition or wake-up engine by name.
     */
    public static EventManager create(Context context, String name) {
        Manager manager = new Manager();
        synchronized (managers) {
            managers.add(manager);
        }
        return manager;
    }

    /**
     * Host side: delivers the event to every registered listener as onEvent(name, params, null, 0, 0),
     * on the main thread.
     */
    public static void postEvent(final String name, final String params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<EventListener> listeners = new ArrayList<>();
                synchronized (managers) {
                    for (Manager manager : managers) {
                        listeners.addAll(manager.listeners);
                    }
                }
                for (EventListener listener : listeners) {
                    listener.onEvent(name, params, null, 0, 0);
                }
            }
        });
    }

    /**
     * Host side: every (name, params) sent to the engine so far, oldest first.
     */
    public static List<Pair<String, String>> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<>(sentEvents);
        }
    }

    private static class Manager implements EventManager {
        private final List<EventListener> listeners = new ArrayList<>();

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            synchronized (sentEvents) {
                sentEvents.add(Pair.create(name, params));
            }
        }

        @Override
        public void registerListener(EventListener listener) {
            synchronized (managers) {
                listeners.add(listener);
            }
        }

        @Override
        public void unregisterListener(EventListener listener) {
            synchronized (managers) {
                listeners.remove(listener);
            }
        }
    }
}
