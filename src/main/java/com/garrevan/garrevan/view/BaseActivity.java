/*
 * Gives every screen a fixed setup sequence through overridable hooks, a MessageDispatcher
 * registration that lasts from onCreate until onDestroy, and one timed loading dialog. Subclasses
 * override the hooks, not onCreate. The base findViewById binds the shared title view, so
 * overrides call super before using titleText. The activity owns its loading dialog: showDialog
 * always closes the previous dialog and its timer, and closeDialog, run by the timer or on
 * destroy, leaves no dialog and no pending task.
 */
package com.garrevan.garrevan.view;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.garrevan.base.core.MessageDispatcher;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.util.LoadingUtils;
import com.gyf.immersionbar.ImmersionBar;

/**
 * Base of the screens. onCreate runs loadViewLayout, initImmersionBar, findViewById, setListener,
 * registers for dispatcher messages (handed to handleMsg) and then runs processLogic.
 */
public abstract class BaseActivity extends RootActivity {

    protected static String TAG = "BaseActivity";

    protected ImmersionBar mImmersionBar;
    protected TextView titleText;

    private MessageDispatcher dispatcher;
    private Dialog loadingDialog;
    /**
     * Bound to the main looper, so the timeout closes the dialog on the UI thread.
     */
    private final Handler dialogHandler = new Handler(Looper.getMainLooper());
    /**
     * One reusable task, so removeCallbacks can cancel any pending timeout.
     */
    private final Runnable closeDialogTask = new Runnable() {
        @Override
        public void run() {
            closeDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadViewLayout();
        initImmersionBar();
        findViewById();
        setListener();
        // Each delivered message goes to handleMsg and is reported as handled.
        dispatcher = new MessageDispatcher(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                handleMsg(msg);
                return true;
            }
        });
        // Registered after setListener and before processLogic, and removed in onDestroy, so a
        // screen is registered only while it exists.
        dispatcher.addSelf(dispatcher);
        // An exception from processLogic is logged, and the screen stays open with whatever was
        // set up until then.
        try {
            processLogic();
        } catch (Exception e) {
            LogUtils.error(TAG, "processLogic()出现了异常 " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dispatcher.removeSelf(dispatcher);
        // Also cancels a pending timeout so it cannot fire after destroy.
        closeDialog();
    }

    protected void loadViewLayout() {
    }

    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
    }

    protected void findViewById() {
        titleText = findViewById(R.id.title);
    }

    protected void setListener() {
    }

    protected void processLogic() throws Exception {
    }

    protected void handleMsg(Message msg) {
    }

    /**
     * A modal loading dialog that closes itself after the given seconds.
     */
    protected void showDialog(String text, int seconds, boolean cancelable) {
        // Closing first also cancels the earlier timeout, so an old timer cannot close this new
        // dialog.
        closeDialog();
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        ((TextView) loadingDialog.findViewById(R.id.loading_text)).setText(text);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
        LoadingUtils.startAnim(loadingDialog.findViewById(R.id.loading_image));
        // The long multiplier avoids int overflow; 5 seconds gives 5000 ms, and 0 closes the
        // dialog as soon as the main thread is free.
        dialogHandler.postDelayed(closeDialogTask, seconds * 1000L);
    }

    protected void closeDialog() {
        dialogHandler.removeCallbacks(closeDialogTask);
        // Skips dismiss when no dialog exists or it is no longer showing, for example after the
        // user cancelled it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }
}
