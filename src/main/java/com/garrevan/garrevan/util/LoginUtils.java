/*
 * Signed in means a stored token that is neither null nor empty.
 */
package com.garrevan.garrevan.util;

import android.text.TextUtils;

public class LoginUtils {

    public static boolean isLogin() {
        return !TextUtils.isEmpty(AccountUtils.getToken());
    }
}
