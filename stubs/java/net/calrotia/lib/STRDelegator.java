package net.calrotia.lib;

/**
 * Stand-in: what the sound-code recognizer reports to its app.
 */
public interface STRDelegator {

    void detectedSTR(String eventCode, String hmac, String payload);

    void onEventSTR(STREvent event, STREventCode code, String msg);
}
