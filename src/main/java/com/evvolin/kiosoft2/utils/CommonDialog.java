package com.evvolin.kiosoft2.utils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class CommonDialog {

    /** A dialog with a title, a message and one OK button that closes it. */
    public static void openSingleDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
