/*
 * Overrides the logout result: success clears only the stored token, and failure shows the error
 * carried in the message.
 */
package com.wellevan.wellevan;

import android.os.Message;

import com.garrevan.garrevan.util.AccountUtils;

public class MyAccountActivity extends com.garrevan.garrevan.view.MyAccountActivity {


    @Override
    protected void handleLogoutResult(Message msg, boolean dataResult) {
        if (dataResult) {
            AccountUtils.setToken(null);
        } else {
            showErrorMsg(msg.obj);
        }
    }
}
