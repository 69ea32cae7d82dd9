package net.calrotia.demo.wallet.util;

import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.Build;

/**
 * Makes a catalyst code heard while a screen plays it: snapshotVolume keeps the ringer mode and the
 * code's stream volume and turns both up, recoveryVolume puts back what was kept.
 */
public enum AudioUtils {
    instance;

    private static final int STREAM = AudioManager.STREAM_DTMF;

    private int ringerMode = -1;
    private int volume = -1;

    public void snapshotVolume(AudioManager audioManager, NotificationManager notificationManager) {
        ringerMode = audioManager.getRingerMode();
        volume = audioManager.getStreamVolume(STREAM);
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL && mayChangeRinger(notificationManager)) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        audioManager.setStreamVolume(STREAM, audioManager.getStreamMaxVolume(STREAM), 0);
    }

    public void recoveryVolume(AudioManager audioManager, NotificationManager notificationManager) {
        if (volume < 0) {
            return;
        }
        audioManager.setStreamVolume(STREAM, volume, 0);
        if (audioManager.getRingerMode() != ringerMode && mayChangeRinger(notificationManager)) {
            audioManager.setRingerMode(ringerMode);
        }
        volume = -1;
    }

    /**
     * From Android N on, leaving or entering Do Not Disturb needs notification policy access.
     */
    private boolean mayChangeRinger(NotificationManager notificationManager) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || notificationManager.isNotificationPolicyAccessGranted();
    }
}
