package com.garrevan.base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {

    @Test
    public void sendFromBackgroundThreadArrivesOnMainThread() throws Exception {
        final List<Object> got = new ArrayList<>();
        MessageDispatcher dispatcher = new MessageDispatcher(msg -> msg.what == 4711
                && got.add(Looper.myLooper() == Looper.getMainLooper() ? msg.obj : "other thread"));
        dispatcher.addSelf(dispatcher);
        Thread sender = new Thread(() -> MessageDispatcher.sendMsg(4711, "payload"));
        sender.start();
        sender.join();
        assertTrue(got.isEmpty());
        ShadowLooper.idleMainLooper();
        dispatcher.removeSelf(dispatcher);
        assertEquals(Collections.singletonList("payload"), got);
    }
}
