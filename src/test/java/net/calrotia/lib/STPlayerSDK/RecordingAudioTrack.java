package net.calrotia.lib.STPlayerSDK;

import android.media.AudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The test device's speaker: keeps each block of 16-bit samples written to an AudioTrack, and the
 * thread that wrote it. Named in robolectric.properties, so every test shares one sandbox.
 */
@Implements(AudioTrack.class)
public class RecordingAudioTrack extends ShadowAudioTrack {

    static final List<short[]> blocks = new CopyOnWriteArrayList<>();
    static volatile Thread writer;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        writer = Thread.currentThread();
        blocks.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
        return sizeInShorts;
    }
}
