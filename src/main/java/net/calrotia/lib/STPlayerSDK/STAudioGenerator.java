package net.calrotia.lib.STPlayerSDK;

import android.media.AudioTrack;
import android.util.Log;

/**
 * Runnable that fills one block of 16-bit mono samples natively, then writes that same block to
 * the track over and over until playback stops.
 */
final class STAudioGenerator implements Runnable {
    private static final String TAG = "STPlayerSDK";

    private static final int FadeInOutTime = 32;

    private volatile float[] frequencies;

    private double _amplitude = 0.3;
    /**
     * 44100 samples at 44100 Hz is one second of audio.
     */
    private int _sampleSize = 44100; // 1s/44100Hz

    private volatile AudioTrack audioTrack;

    public native void generate(float[] frequs, int frequs_length, short[] samples, int _sampleSize, double _amplitude, int FadeInOutTime);

    void setFrequencies(float[] frequencies) {
        this.frequencies = frequencies;
    }

    /**
     * A generator keeps the first track it is given and ignores later ones.
     */
    void setAudioTrack(AudioTrack audioTrack) {
        if (this.audioTrack != null) {
            Log.e(TAG, "audioTrack is not clean.");
            return;
        }
        this.audioTrack = audioTrack;
    }

    /**
     * Play starts only from an initialized, stopped track. Synchronized with stopPlay, so the
     * track is not released between the checks and play().
     */
    private synchronized void startPlayAudioTrack() {
        if (audioTrack == null) {
            Log.d(TAG, "audioTrack is null.");
            return;
        }

        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.d(TAG, "Not initialized.");
            return;
        }

        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            Log.d(TAG, "Not stopped.");
            return;
        }

        audioTrack.play();
    }

    @Override
    public void run() {
        // The samples are built once, and each loop pass writes the whole block again. stop() may
        // come before this thread runs, and clears the frequencies.
        final float[] frequencies = this.frequencies;
        if (frequencies == null) {
            return;
        }
        final short samples[] = new short[_sampleSize];

        generate(frequencies, frequencies.length, samples, _sampleSize, _amplitude, FadeInOutTime);

        startPlayAudioTrack();

        while (true) {
            // stopPlay clearing or stopping the track is what ends this loop. An interrupt only
            // cuts the sleep short. The track is read once, as stopPlay clears it from another thread.
            final AudioTrack audioTrack = this.audioTrack;
            if (audioTrack == null) {
                break;
            }
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                break;
            }

            audioTrack.write(samples, 0, _sampleSize);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // nop.
            }
        }
    }

    synchronized void stopPlay() {
        if (audioTrack == null) {
            Log.d(TAG, "Already stopped..");
        } else {
            try {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                }
            } finally {
                // The track is released even if stop throws.
                audioTrack.release();

                // Clearing the track makes isFinished true and ends the run loop.
                audioTrack = null;
                frequencies = null;
            }
        }
    }

    void setAmplitude(double amplitude) {
        this._amplitude = amplitude;
    }

    void setBlockTime(int blockTime) {
        // Converts milliseconds to samples at 44100 Hz, e.g. 200 ms gives 8820. The product
        // overflows int once blockTime is 48696 or more.
        this._sampleSize = blockTime * 44100 / 1000;
    }

    boolean isFinished() {
        return (audioTrack == null || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
    }
}
