/*
 * Only type 1 gives a MessageDialog, and its button shows only after initButtons; other types give
 * the plain dialog.
 */
package com.garrevan.base.util;

import android.content.Context;

import com.garrevan.base.core.CommonDialog;

public class DialogUtils {

    /**
     * Type 1 is a message dialog with a button row; type 3 (and any other) a list dialog.
     */
    public static CommonDialog createDialog(Context context, int type) {
        if (type == 1) {
            return new CommonDialog.MessageDialog(context);
        }
        return new CommonDialog(context);
    }
}
