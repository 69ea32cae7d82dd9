/*
 * Robolectric tests of STPlayer that read the samples captured by the RecordingAudioTrack shadow.
 * play() is given Base64 of big-endian floats, one tone frequency each. A test polls for the first
 * written block, stops the player, then compares Goertzel powers to see which tones the block
 * holds. STPlayer.getInstance() and the captured block list are shared, so each test first stops
 * the player and clears the list.
 */
package net.calrotia.lib.STPlayerSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STPlayerTest {

    /** The strength of one frequency in the block (Goertzel). */
    private static double power(short[] samples, double frequency) {
        // Assumes 44100 samples a second, the length the first test expects of a block. For
        // example, 17000 Hz gives 2·cos(2π·17000/44100).
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / 44100);
        double previous = 0;
        double beforePrevious = 0;
        for (short sample : samples) {
            double current = sample + coefficient * previous - beforePrevious;
            beforePrevious = previous;
            previous = current;
        }
        // Squared magnitude of the frequency's bin after the last sample; it is only used relative
        // to another frequency.
        return previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious;
    }

    @Test
    public void playsTheTonesOfTheListUntilStopped() throws Exception {
        // Two 4-byte floats fill the 8 bytes; ByteBuffer writes them big-endian by default.
        ByteBuffer frequencies = ByteBuffer.allocate(8).putFloat(17000f).putFloat(18500f);
        STPlayer player = STPlayer.getInstance();
        player.stop();
        RecordingAudioTrack.blocks.clear();

        player.play(Base64.encodeToString(frequencies.array(), Base64.DEFAULT));
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s; if no block arrives, get(0) throws and the test fails.
        while (RecordingAudioTrack.blocks.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        player.stop();

        short[] block = RecordingAudioTrack.blocks.get(0);
        assertEquals(44100, block.length);
        // 17750 Hz lies midway between the two tones and serves as the quiet baseline; each tone
        // must be over 1000 times stronger.
        double quiet = power(block, 17750);
        assertTrue(power(block, 17000) > 1000 * quiet);
        assertTrue(power(block, 18500) > 1000 * quiet);
        // After stop the writing thread must end within 2 s.
        RecordingAudioTrack.writer.join(2000);
        assertFalse(RecordingAudioTrack.writer.isAlive());
    }

    @Test
    public void aStopRightAfterPlayFreesThePlayerForTheNextCode() throws Exception {
        STPlayer player = STPlayer.getInstance();
        player.stop();
        player.play(Base64.encodeToString(ByteBuffer.allocate(4).putFloat(17000f).array(), Base64.DEFAULT));
        player.stop();
        // Gives the first play time to wind down before the record is cleared. The first block
        // recorded afterwards must be dominated by 18500, not the stopped 17000 tone.
        Thread.sleep(300);
        RecordingAudioTrack.blocks.clear();

        player.play(Base64.encodeToString(ByteBuffer.allocate(4).putFloat(18500f).array(), Base64.DEFAULT));
        long end = System.currentTimeMillis() + 5000;
        while (RecordingAudioTrack.blocks.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        player.stop();

        short[] block = RecordingAudioTrack.blocks.get(0);
        assertTrue(power(block, 18500) > 1000 * power(block, 17000));
    }
}
