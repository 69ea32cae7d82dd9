package net.calrotia.demo.wallet.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a message to the user. HTTP and web socket callbacks call it from their own threads, so
 * the dialog is always built on the activity's UI thread.
 */
public class ErrorDialog {

    public static void show(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
