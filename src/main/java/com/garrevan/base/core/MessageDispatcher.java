/*
 * A static list of handlers bound to the main looper is shared by all instances. sendMsg copies
 * the list under its lock and then posts outside the lock, so handlers added or removed during a
 * send don't change that send. Handlers join with addSelf and leave with removeSelf, which also
 * drops their pending messages.
 */
package com.garrevan.base.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide message bus. sendMsg may be called from any thread; every registered dispatcher,
 * the sender's own included, receives the message on the main thread.
 */
public class MessageDispatcher extends Handler {

    private static final List<MessageDispatcher> DISPATCHERS = new ArrayList<>();

    public MessageDispatcher(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }

    public static void sendMsg(int what) {
        sendMsg(what, null);
    }

    public static void sendMsg(int what, Object obj) {
        List<MessageDispatcher> targets;
        synchronized (DISPATCHERS) {
            targets = new ArrayList<>(DISPATCHERS);
        }
        for (MessageDispatcher dispatcher : targets) {
            dispatcher.obtainMessage(what, obj).sendToTarget();
        }
    }

    public void addSelf(MessageDispatcher dispatcher) {
        synchronized (DISPATCHERS) {
            // A handler is listed at most once, so registering twice does not deliver each message
            // twice.
            if (!DISPATCHERS.contains(dispatcher)) {
                DISPATCHERS.add(dispatcher);
            }
        }
    }

    public void removeSelf(MessageDispatcher dispatcher) {
        synchronized (DISPATCHERS) {
            DISPATCHERS.remove(dispatcher);
        }
        dispatcher.removeCallbacksAndMessages(null);
    }
}
