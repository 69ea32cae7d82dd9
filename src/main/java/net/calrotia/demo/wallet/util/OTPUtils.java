package net.calrotia.demo.wallet.util;

import net.calrotia.demo.wallet.crypto.OCRA;

public class OTPUtils {

    /**
     * HMAC-SHA256 with 8 digits over the server's hex challenge and the detection's hmac as
     * session information.
     */
    private static final String OCRA_SUITE = "OCRA-1:HOTP-SHA256-8:QH40-S064";

    /**
     * The OTP answer to the server's challenge, keyed by the credential uuid (hex). Null when it
     * can't be made, e.g. when an input is missing or not hex.
     */
    public static String getOTPResponse(String uuid, String challenge, String hmac) {
        try {
            return OCRA.generateOCRA(OCRA_SUITE, uuid, "", challenge, "", hmac, "");
        } catch (RuntimeException e) {
            return null;
        }
    }
}
