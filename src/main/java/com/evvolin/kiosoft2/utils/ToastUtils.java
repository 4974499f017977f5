/*
 * Shows short toasts through the application context.
 */
package com.evvolin.kiosoft2.utils;

import android.widget.Toast;

import com.evvolin.kiosoft2.MainApplication;

public class ToastUtils {

    public static void showShort(int resId) {
        Toast.makeText(MainApplication.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
