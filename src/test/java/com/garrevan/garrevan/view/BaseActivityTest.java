package com.garrevan.garrevan.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garrevan.base.core.MessageDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private ActivityController<FeedbackActivity> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
    }

    @Test
    public void messagesReachScreenUntilItIsDestroyed() {
        ActivityController<FeedbackActivity> live = Robolectric.buildActivity(FeedbackActivity.class).setup();
        MessageDispatcher.sendMsg(2025);
        controller.destroy();
        MessageDispatcher.sendMsg(2025);
        ShadowLooper.idleMainLooper();
        assertTrue(live.get().isFinishing());
        assertFalse(controller.get().isFinishing());
        live.destroy();
    }

    @Test
    public void loadingDialogClosesAfterItsSeconds() {
        controller.get().showDialog("wait", 60, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
        controller.destroy();
    }
}
