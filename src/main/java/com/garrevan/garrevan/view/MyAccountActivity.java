/*
 * Shows the signed-in account and signs it out. The name comes from the preferences that
 * LoginActivity writes on sign-in, so it is empty if nothing was stored. Sign-out is confirmed in
 * a dialog whose OK button calls ProductAdapterHelper.logout. The reply comes back through
 * handleMsg: on 2013 the token is cleared and the screen closes, and on 2014 the error is shown
 * and the screen stays open.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.util.DialogUtils;
import com.garrevan.base.util.ToastUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.garrevan.garrevan.util.AccountUtils;

/**
 * My account: the signed-in account's name and a sign-out button (confirmed in a dialog). Closes
 * after signing out.
 */
public class MyAccountActivity extends BaseActivity implements View.OnClickListener {

    private TextView accountNameText;
    private View logoutButton;
    private View backImage;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_my_account);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        accountNameText = findViewById(R.id.tv_account_name);
        logoutButton = findViewById(R.id.btn_logout);
        backImage = findViewById(R.id.back_img);
    }

    @Override
    protected void setListener() {
        logoutButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleText.setText(R.string.my_account);
        // Falls back to an empty string when no account name was ever stored.
        accountNameText.setText(getSharedPreferences(LoginActivity.PREFS, Context.MODE_PRIVATE)
                .getString(LoginActivity.KEY_ACCOUNT, ""));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            finish();
        } else if (id == R.id.btn_logout) {
            // The cast on the next line requires this dialog to be a CommonDialog.MessageDialog;
            // otherwise it throws ClassCastException.
            final CommonDialog dialog = DialogUtils.createDialog(this, 1);
            dialog.setTitle(getString(R.string.logout));
            dialog.setMessage(getString(R.string.logout_confirm));
            ((CommonDialog.MessageDialog) dialog).initButtons();
            dialog.setPositiveButton(getString(R.string.ok), new CommonDialog.OnButtonClickListener() {
                @Override
                public void onClick() {
                    // The dialog is dismissed before the request is sent, so it is already gone
                    // whatever the reply turns out to be.
                    dialog.dismiss();
                    // The result is not handled here; it arrives later as a Message in handleMsg.
                    ProductAdapterHelper.logout();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        if (msg.what == 2013) {
            // The token is cleared before finish, so screens resumed after this one already see
            // the signed-out state.
            handleLogoutResult(msg, true);
            finish();
        } else if (msg.what == 2014) {
            handleLogoutResult(msg, false);
        }
    }

    /**
     * Sign-out reply: ok clears the token, else the error is shown.
     */
    protected void handleLogoutResult(Message msg, boolean ok) {
        if (ok) {
            AccountUtils.setToken(null);
        } else {
            showErrorMsg(msg.obj);
        }
    }

    /**
     * Toasts a String, or the string resource of an Integer; anything else shows nothing.
     */
    protected void showErrorMsg(Object error) {
        if (error instanceof String) {
            ToastUtils.showToast((String) error);
        } else if (error instanceof Integer) {
            // The cast to Integer picks the resource-id overload of showToast rather than the
            // String one.
            ToastUtils.showToast((Integer) error);
        }
    }
}
