/*
 * Shows toasts through one shared Toast built on the application context. The first call creates
 * it; later calls change its text and duration and show it again, so a new message replaces the
 * one on screen instead of queueing behind it.
 */
package com.ixbenix.pda.utils;

import android.widget.Toast;

import com.ixbenix.pda.BaseApplication;

public class ToastUtil {
    private static Toast toast;

    public static void showShort(CharSequence message) {
        if (toast == null) {
            toast = Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void showLong(CharSequence message) {
        if (toast == null) {
            toast = Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    public static void showLong(int resId) {
        // Resolves the resource text first, so an unknown id throws before the shared toast
        // changes.
        CharSequence charSequence = BaseApplication.getInstance().getResources().getText(resId);
        if (toast == null) {
            toast = Toast.makeText(BaseApplication.getInstance(), charSequence, Toast.LENGTH_LONG);
        } else {
            toast.setText(charSequence);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    public static void hideToast() {
        if (toast != null) {
            // Cancels the current toast but keeps the reference, so the next show call reuses it.
            toast.cancel();
        }
    }

}
