package net.calrotia.demo.wallet.util;

/**
 * The licence key of the sound-code recognizer. No key ships with the demo, so it is empty and the
 * recognizer refuses to start.
 */
public class LicenseHelper {

    public static String getLicense() {
        return "";
    }
}
