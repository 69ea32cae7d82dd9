package net.calrotia.lib;

/**
 * Stand-in: the recognizer's event codes that its app handles.
 */
public enum STREventCode {
    Start,
    Stop,
    LicenseExpired,
    EmptyLicense,
    LicenseReadFail,
    LicenseOSNotMatched,
    BundleIdNotMatched,
    MICAccessFailed,
    Timeout,
    InitializingFailed,
    AlreadyRunning
}
