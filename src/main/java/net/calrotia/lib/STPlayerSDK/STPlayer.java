/*
 * Plays a set of tones: a Base64 string is decoded into floats and handed, with the amplitude and
 * block time, to an STAudioGenerator that feeds a 44100 Hz mono 16-bit streaming AudioTrack from
 * its own daemon thread. One static instance, made once the native library is loaded, holds at
 * most one generator and thread at a time. play does nothing while either exists, and stop
 * interrupts the thread, stops and releases the track, and clears both so that play can run again.
 * Amplitude and block time take effect only at the next play.
 */
package net.calrotia.lib.STPlayerSDK;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class STPlayer {
    private static final String TAG = "STPlayerSDK";
    private static final String STPlayer_Version = "2.3";

    private static final STPlayer instance;

    static {
        System.loadLibrary("st-player-native-lib");
        instance = new STPlayer();
    }

    private STAudioGenerator audioGenerator;
    private Thread playerThread;

    private double _amplitude = 0.3;
    private int _blockTime = 1000;

    private STPlayer() {
        // nop
    }

    public static STPlayer getInstance() {
        return instance;
    }

    public void play(String base64Str) {
        if (playerThread != null) {
            Log.d(TAG, "Player thread is not null.");
            return;
        }

        if (audioGenerator != null) {
            Log.d(TAG, "Generator is not null.");
            return;
        }

        final float[] frequs = decodeLocationFloat(base64Str);
        final int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack aTrack = new AudioTrack(AudioManager.STREAM_DTMF, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

        audioGenerator = new STAudioGenerator();
        audioGenerator.setAudioTrack(aTrack);
        audioGenerator.setAmplitude(_amplitude);
        // The block time in milliseconds becomes a sample count, so 1000 ms gives 1000 * 44100 /
        // 1000 = 44100 samples and 200 ms gives 8820.
        audioGenerator.setBlockTime(_blockTime);
        audioGenerator.setFrequencies(frequs);

        playerThread = new Thread(audioGenerator);
        playerThread.setDaemon(true);
        playerThread.start();
    }

    public void stop() {
        if (audioGenerator == null) {
            Log.d(TAG, "Generator is null.");
            return;
        }

        if (audioGenerator.isFinished()) {
            // A track that has not started yet, or has stopped, is still released below.
            Log.d(TAG, "Generator is finished.");
        }

        try {
            playerThread.interrupt();

            audioGenerator.stopPlay();
        } finally {
            // Both fields are cleared even when stopPlay throws, so a later play is not blocked.
            audioGenerator = null;
            playerThread = null;
        }
    }

    public void setAmplitude(double amplitude) {
        _amplitude = amplitude;
    }

    public void setBlockTime(int blockTime) {
        _blockTime = blockTime;
    }

    private float[] decodeLocationFloat(String base64Str) {
        final byte[] decodedBytes = Base64.decode(base64Str, Base64.DEFAULT);
        return byteToFloat(decodedBytes);
    }

    /**
     * The buffer reads big-endian by default, and every 4 bytes make one float, so 10 decoded
     * bytes give 2 floats and the last 2 bytes are dropped.
     */
    private float[] byteToFloat(byte[] input) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(input);
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        float[] array = new float[floatBuffer.limit()];
        floatBuffer.get(array);
        return array;
    }

    public String getVersion() {
        return STPlayer_Version;
    }
}
