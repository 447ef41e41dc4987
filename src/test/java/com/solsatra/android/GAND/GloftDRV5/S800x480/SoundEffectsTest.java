/*
 * Checks SoundEffects' channel rules (priority between channels 1 and 2, ids dropped while channel
 * 1 plays, a cooldown, and a stop that reaches the player even with a full queue) by playing
 * effects and polling MenuPanel for what each channel holds, since a worker thread does the
 * playing. waitFor polls until an expected change appears; settle just sleeps where the expected
 * outcome is no change. A further test captures the bytes handed to Java Sound through Capture and
 * compares them with a reference IMA ADPCM decoder. Channels are set up once for the class and
 * released after it, and each test begins with sound and music on and every channel empty.
 */
package com.solsatra.android.GAND.GloftDRV5.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SoundEffects' rules through MenuPanel's queue, worker thread and players (silent where the machine
 * has no audio line), with the sounds of the pack "sounds".
 */
public class SoundEffectsTest {

    @BeforeClass
    public static void loadSounds() {
        SoundEffects.initChannels();
        // Only these ids are loaded; ids 10 and 12 are left without a sound.
        for (int id : new int[] { 0, 13, 15, 16, 17 }) {
            MenuPanel.loadSound("sounds", id);
        }
    }

    @AfterClass
    public static void release() {
        SoundEffects.releaseChannels();
    }

    @Before
    public void soundOnAndSilent() {
        GameCanvas.soundOn = true;
        GameCanvas.musicOn = true;
        GameCanvas.throttledMusicSkips = 0;
        stopAll();
    }

    /**
     * Channel 0 is stopped through MenuPanel's queue and channel 1 through SoundEffects; the wait
     * lasts until all three channels report no sound (a negative id).
     */
    private static void stopAll() {
        MenuPanel.enqueueStop(0);
        SoundEffects.stopChannelSound(1);
        waitFor(() -> MenuPanel.getChannelSound(0) < 0 && MenuPanel.getChannelSound(1) < 0
                && MenuPanel.getChannelSound(2) < 0);
    }

    @Test
    public void busyChannelOneSendsEffectsToChannelTwoByPriority() {
        SoundEffects.playEffect(0, 1, 0); // priority 1, looping
        waitFor(() -> MenuPanel.getChannelSound(1) == 0 && MenuPanel.isPlaying(1));
        SoundEffects.playEffect(13, 1, 0); // priority 3: channel 2 is free
        waitFor(() -> MenuPanel.getChannelSound(2) == 13);
        SoundEffects.playEffect(16, 1, 0); // priority 2 outranks channel 2's sound, not channel 1's
        waitFor(() -> MenuPanel.getChannelSound(2) == 16);
        SoundEffects.playEffect(17, 1, 1); // priority 2 outranks neither (a tie is no win): not played
        // settle, not waitFor, since the expected outcome is that nothing changes.
        settle();
        assertEquals(0, MenuPanel.getChannelSound(1));
        assertEquals(16, MenuPanel.getChannelSound(2));
        assertTrue(MenuPanel.isPlaying(1) && MenuPanel.isPlaying(2));
    }

    @Test
    public void ids10And12AreDroppedWhileChannelOnePlays() {
        SoundEffects.playEffect(16, 1, 0);
        waitFor(() -> MenuPanel.isPlaying(1));
        SoundEffects.playEffect(13, 1, 0);
        waitFor(() -> MenuPanel.isPlaying(2));
        // had either been queued, it would take channel 1 (a tie with id 16) and, having no file, stop it
        SoundEffects.playEffect(10, 1, 1);
        SoundEffects.playEffect(12, 1, 1);
        settle();
        assertEquals(16, MenuPanel.getChannelSound(1));
        assertTrue(MenuPanel.isPlaying(1));
        SoundEffects.playEffect(17, 1, 1);
        waitFor(() -> MenuPanel.getChannelSound(1) == 17);
    }

    @Test
    public void effectsOffSilenceChannelOneButNotTheMusic() {
        GameCanvas.soundOn = false;
        SoundEffects.playEffect(13, 1, 1);
        SoundEffects.playEffect(0, 0, 1);
        waitFor(() -> MenuPanel.getChannelSound(0) == 0);
        settle();
        assertEquals(-1, MenuPanel.getChannelSound(1));
        assertFalse(MenuPanel.isPlaying(1));
    }

    @Test
    public void id15WaitsForItsCooldown() {
        // Cleared so the first play is not held back by a cooldown left by an earlier test.
        SoundEffects.cooldown = 0;
        SoundEffects.playEffect(15, 1, 2);
        waitFor(() -> MenuPanel.getChannelSound(1) == 15);
        // Playing id 15 sets the cooldown to 70.
        assertEquals(70, SoundEffects.cooldown);
        stopAll();
        // With the cooldown still at 70 this play is not started.
        SoundEffects.playEffect(15, 1, 2);
        settle();
        assertEquals(-1, MenuPanel.getChannelSound(1));
        SoundEffects.cooldown = 0; // the engine has counted it down
        SoundEffects.playEffect(15, 1, 2);
        waitFor(() -> MenuPanel.getChannelSound(1) == 15);
    }

    @Test
    public void aStopReachesThePlayerWhenTheQueueIsFull() {
        for (int i = 0; i < 7; i++) { // a channel's queue holds 7 entries
            SoundEffects.playEffect(13, 0, 1);
        }
        SoundEffects.stopChannelSound(0); // as the pause and the music switch do
        settle();
        // The stop still empties channel 0 although seven plays were queued ahead of it.
        assertEquals(-1, MenuPanel.getChannelSound(0));
        assertFalse(MenuPanel.isPlaying(0));
    }

    @Test
    public void imaAdpcmLoadsAs8BitPcm() throws IOException {
        // Cleared so a capture from an earlier load cannot pass for this one.
        Capture.last = null;
        MenuPanel.loadSound("sounds", 0);
        byte[] wav = Capture.last;
        assertNotNull("the player was given no sound", wav);
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets of the 44-byte canonical WAV header: 20 format tag, 22 channel count, 24 sample
        // rate, 34 bits per sample, 40 data size.
        assertEquals(1, b.getShort(20)); // PCM
        assertEquals(1, b.getShort(22));
        assertEquals(8000, b.getInt(24));
        assertEquals(8, b.getShort(34));
        assertEquals(wav.length - 44, b.getInt(40));
        byte[] adpcm;
        try (InputStream in = getClass().getResourceAsStream("/sounds/0.wav")) {
            adpcm = in.readAllBytes();
        }
        // Format tag 0x11 is IMA ADPCM in the source file.
        assertEquals(0x11, adpcm[20]);
        assertArrayEquals(decodeIma(adpcm), Arrays.copyOfRange(wav, 44, wav.length));
    }

    /** Reference IMA ADPCM decoder (mono, any block size) to 8-bit unsigned samples. */
    private static byte[] decodeIma(byte[] file) {
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 12-byte RIFF header. Each chunk is an 8-byte id and size followed by its data,
        // and block align is 12 bytes into the "fmt " data.
        int pos = 12, align = 0;
        while (b.getInt(pos) != 0x61746164) { // "data"
            if (b.getInt(pos) == 0x20746d66) { // "fmt "
                align = b.getShort(pos + 20);
            }
            pos += 8 + b.getInt(pos + 4);
        }
        int end = pos + 8 + b.getInt(pos + 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only whole blocks are decoded; bytes at the end that do not fill a block are skipped.
        for (int block = pos + 8; block + align <= end; block += align) {
            // Each block begins with a 16-bit first sample and a step index byte, then two header
            // bytes that are not used.
            int sample = b.getShort(block), index = file[block + 2];
            // Keeps the high byte and shifts it to unsigned, so -32768 becomes 0 and 32767 becomes
            // 255.
            out.write((sample >> 8) + 128);
            // Nibbles start after the 4-byte block header and take the low nibble of each byte
            // first, so a block of align bytes yields 1 + 2*(align - 4) samples.
            for (int nibble = 8; nibble < 2 * align; nibble++) {
                int code = file[block + nibble / 2] >> (4 * (nibble % 2)) & 15;
                int step = STEPS[index], diff = step >> 3;
                // diff = step/8 plus step, step/2 and step/4 for code bits 4, 2 and 1. With step
                // 16 and code 5, diff is 2 + 16 + 4 = 22, added since bit 8 is clear, and the
                // index rises by 4.
                diff += ((code & 4) != 0 ? step : 0) + ((code & 2) != 0 ? step >> 1 : 0) + ((code & 1) != 0 ? step >> 2 : 0);
                sample = Math.max(-32768, Math.min(32767, (code & 8) != 0 ? sample - diff : sample + diff));
                index = Math.max(0, Math.min(88, index + ((code & 4) != 0 ? 2 * (code & 3) + 2 : -1)));
                out.write((sample >> 8) + 128);
            }
        }
        return out.toByteArray();
    }

    /**
     * IMA ADPCM step sizes, indexed 0 to 88 as the clamp in decodeIma keeps them.
     */
    private static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
            41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
            2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
            10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

    /**
     * Polls every 10 ms and fails with "timed out" after 3 s.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    // Three periods of the worker thread: whatever was queued has been played by then.
    private static void settle() {
        sleep(200);
    }

    /**
     * Turns an interrupt into an AssertionError so callers need not declare it.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Listed in META-INF/services, so Java Sound asks it first: it keeps the bytes of each sound
     * handed to a player and declines it, leaving it to the JDK's readers.
     */
    public static final class Capture extends AudioFileReader {
        /**
         * volatile so a write made while a sound loads on another thread is seen by the test.
         */
        static volatile byte[] last;

        @Override
        public AudioInputStream getAudioInputStream(InputStream in) throws UnsupportedAudioFileException, IOException {
            // Marks with a 1 MiB read limit so that reset can take the stream back to its start
            // after everything has been read.
            in.mark(1 << 20);
            last = in.readAllBytes();
            in.reset();
            // Declining makes Java Sound go on to its other readers, which then play the sound.
            throw new UnsupportedAudioFileException();
        }

        /**
         * The other entry points decline without capturing anything; only the stream form records
         * the bytes.
         */
        @Override
        public AudioFileFormat getAudioFileFormat(InputStream in) throws UnsupportedAudioFileException {
            throw new UnsupportedAudioFileException();
        }

        @Override
        public AudioFileFormat getAudioFileFormat(URL url) throws UnsupportedAudioFileException {
            throw new UnsupportedAudioFileException();
        }

        @Override
        public AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException {
            throw new UnsupportedAudioFileException();
        }

        @Override
        public AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException {
            throw new UnsupportedAudioFileException();
        }

        @Override
        public AudioInputStream getAudioInputStream(File file) throws UnsupportedAudioFileException {
            throw new UnsupportedAudioFileException();
        }
    }
}
