package me.aflak.libraries.callback;

/**
 * Stand-in: what the fingerprint dialog reports.
 */
public interface FingerprintDialogCallback {

    void onAuthenticationSucceeded();

    void onAuthenticationCancel();
}
