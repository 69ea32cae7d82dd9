package net.calrotia.lib;

import android.content.Context;

/**
 * Stand-in for the sound-code recognizer SDK, which listens on the microphone under a licence and
 * reports the codes it hears. This stand-in accepts no licence: start() reports EmptyLicense for an
 * empty key and LicenseReadFail for any other, and it never listens or detects a code.
 */
public final class STRRecognizer {

    private static final STRRecognizer instance = new STRRecognizer();

    private String license;
    private STRDelegator delegator;

    private STRRecognizer() {
    }

    public static STRRecognizer getInstance() {
        return instance;
    }

    public String getVersion() {
        return "stand-in";
    }

    public void setLicenseAndDelegator(Context context, String license, STRDelegator delegator) {
        this.license = license;
        this.delegator = delegator;
    }

    public void start(Context context) {
        if (delegator == null) {
            return;
        }
        STREventCode code = license == null || license.isEmpty()
                ? STREventCode.EmptyLicense : STREventCode.LicenseReadFail;
        delegator.onEventSTR(STREvent.Error, code, "licence refused");
    }

    public void stop() {
    }

    public void reset() {
    }
}
