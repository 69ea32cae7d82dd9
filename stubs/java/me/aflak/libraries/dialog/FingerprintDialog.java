/*
 * The builder methods only store values, so they must come before show(). show() calls the
 * callback without a null check and builds a non-cancelable alert, so back and outside taps leave
 * it open.
 */
package me.aflak.libraries.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import me.aflak.libraries.callback.FingerprintDialogCallback;

/**
 * Stand-in for the fingerprint dialog library: a plain dialog over the platform's
 * FingerprintManager. A recognised finger reports success, Cancel reports the cancel.
 */
public class FingerprintDialog {

    private final Context context;
    private int title;
    private String message;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintDialogCallback callback;

    private FingerprintDialog(Context context) {
        this.context = context;
    }

    public static FingerprintDialog initialize(Context context) {
        return new FingerprintDialog(context);
    }

    public FingerprintDialog title(int title) {
        this.title = title;
        return this;
    }

    public FingerprintDialog message(String message) {
        this.message = message;
        return this;
    }

    public FingerprintDialog cryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
        return this;
    }

    public FingerprintDialog callback(FingerprintDialogCallback callback) {
        this.callback = callback;
        return this;
    }

    public void show() {
        final CancellationSignal cancellation = new CancellationSignal();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        cancellation.cancel();
                        callback.onAuthenticationCancel();
                    }
                })
                .show();
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        manager.authenticate(cryptoObject, cancellation, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                callback.onAuthenticationSucceeded();
            }
        }, null);
    }
}
