package com.garrevan.base.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ToastUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showToast(int resId) {
        showToast(GlobalData.appContext, resId);
    }

    public static void showToast(final Context context, final int resId) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final String text) {
        if (text == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GlobalData.appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * True when the text is an integer.
     */
    public static boolean isNumber(String text) {
        try {
            Integer.valueOf(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Lower case without spaces or punctuation, for comparing names with speech. A null name gives
     * a text that no speech contains.
     */
    public static String normalize(String text) {
        if (text == null) {
            return "\u0000";
        }
        return text.toLowerCase(Locale.ROOT).replaceAll("[\\p{P}\\p{S}\\s]", "");
    }
}
