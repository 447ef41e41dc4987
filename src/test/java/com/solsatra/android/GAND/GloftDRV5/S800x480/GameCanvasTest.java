/*
 * Checks the static helpers of GameCanvas: fixed-point arithmetic where 4096 is 1.0, angles in
 * which 2048 units make one turn, sin and cos, random ranges, km/h conversion, and little-endian
 * byte access. Two tests change static state before checking it. One swaps in its own
 * segmentTileCounts and puts the old array back afterwards. The other points GameCanvas.stream at
 * a byte array and zeroes streamPos before SoundEffects reads from it.
 */
package com.solsatra.android.GAND.GloftDRV5.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameCanvasTest {

    @Test
    public void fixedPointRoundTripsProductsAndQuotients() {
        assertEquals(4096, GameCanvas.toFixed(1));
        assertEquals(-7, GameCanvas.fixedToInt(GameCanvas.toFixed(-7)));
        assertEquals(-1, GameCanvas.fixedToInt(-1)); // floors
        // toFixed(-3) / 2 is -6144, which is -1.5. Multiplying by 2.0 gives back exactly -3.0, and
        // the sign carries through the product.
        assertEquals(GameCanvas.toFixed(-3), GameCanvas.fixedMul(GameCanvas.toFixed(-3) / 2, GameCanvas.toFixed(2)));
        assertEquals(GameCanvas.toFixed(3), GameCanvas.fixedMul(GameCanvas.toFixed(-3), -4096));
        // 300 * 300 overflows an int product before the shift
        assertEquals(GameCanvas.toFixed(90000), GameCanvas.fixedMul(GameCanvas.toFixed(300), GameCanvas.toFixed(300)));
        // -3.0 / 2.0 is -1.5, so -6144. With both operands negative, the signs cancel to +6144.
        assertEquals(-6144, GameCanvas.fixedDiv(GameCanvas.toFixed(-3), GameCanvas.toFixed(2)));
        assertEquals(6144, GameCanvas.fixedDiv(GameCanvas.toFixed(-3), GameCanvas.toFixed(-2)));
        // Dividing by 4096, which is 1.0, must return the dividend unchanged.
        assertEquals(12345, GameCanvas.fixedDiv(12345, 4096));
        assertEquals(5, GameCanvas.fixedAbs(-5));
    }

    @Test
    public void anglesWrapIntoOneTurnAndMirror() {
        assertEquals(1024, GameCanvas.normalizeAngle(1024));
        // Results fall in (-1024, 1024]: 1025 is one unit past a half turn, so it wraps to 1025 -
        // 2048.
        assertEquals(-1023, GameCanvas.normalizeAngle(1025));
        assertEquals(1024, GameCanvas.normalizeAngle(-1024));
        // A value several half turns out wraps by whole turns: 3096 - 2048 - 2048 = -1000, and
        // -4072 + 2048 + 2048 = 24.
        assertEquals(-1000, GameCanvas.normalizeAngle(3096));
        assertEquals(24, GameCanvas.normalizeAngle(-4072));
        // a tile mirrored is the same distance from the segment's far end
        short[] saved = GameCanvas.segmentTileCounts;
        GameCanvas.segmentTileCounts = new short[] { 40 };
        // With 40 tiles in the segment, index 5 mirrors to 40 - 1 - 5 = 34.
        assertEquals(34, GameCanvas.reverseIndex(0, 5));
        GameCanvas.segmentTileCounts = saved;
    }

    @Test
    public void sinAndCosAtQuarterTurns() {
        int[] angles = { 0, 512, 1024, 1536, -512, 2560 };
        int[] sin = { 0, 4096, 0, -4096, -4096, 4096 };
        int[] cos = { 4096, 0, -4096, 0, 0, 0 };
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sin[i], GameCanvas.sin(angles[i]));
            assertEquals("cos " + angles[i], cos[i], GameCanvas.cos(angles[i]));
        }
        // A quarter turn is 512, so 256 is 45 degrees, and 4096 / sqrt(2) truncates to 2896.
        assertEquals(2896, GameCanvas.sin(256));
        // a heading mirrored by its sign moves the other way sideways and the same way along
        assertEquals(-GameCanvas.sin(100), GameCanvas.sin(-100));
        assertEquals(GameCanvas.cos(100), GameCanvas.cos(-100));
    }

    @Test
    public void randomRangeExcludesItsUpperBound() {
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 1000; i++) {
            int r = GameCanvas.randomRange(0, 4);
            assertTrue(r >= 0 && r < 4);
            seen[r] = true;
            int jitter = GameCanvas.randomRange(-1, 2);
            assertTrue(jitter >= -1 && jitter <= 1);
        }
        assertArrayEquals(new boolean[] { true, true, true, true }, seen);
        // When the upper bound is not above the lower one, the lower bound comes back.
        assertEquals(2, GameCanvas.randomRange(2, 2));
        assertEquals(2, GameCanvas.randomRange(2, 1));
    }

    @Test
    public void speedsConvertBetweenKmhAndSpeedUnits() {
        assertEquals(Timing.leanSpeedStep, GameCanvas.kmhToSpeed(50));
        // toFixed(10) * 10 / 36 = 409600 / 36 truncates to 11377.
        assertEquals(11377, GameCanvas.kmhToSpeed(10));
        assertEquals(GameCanvas.toFixed(900), GameCanvas.scaleSpeed(900));
        assertEquals(50, GameCanvas.toKmh(Timing.leanSpeedStep));
        assertEquals(10, GameCanvas.toKmh(11377));
        assertEquals(-50, GameCanvas.toKmh(-Timing.leanSpeedStep));
        // toKmh must undo kmhToSpeed exactly, despite the truncation, for every whole speed in
        // either direction.
        for (int kmh = -300; kmh <= 300; kmh++) {
            assertEquals(kmh, GameCanvas.toKmh(GameCanvas.kmhToSpeed(kmh)));
        }
    }

    @Test
    public void bytesAreLittleEndianAndSigned() {
        byte[] b = new byte[12];
        GameCanvas.writeInt(b, 0, 1179011410);
        assertEquals("RIFF", new String(b, 0, 4));
        GameCanvas.writeInt(b, 4, -123456789);
        assertEquals(-123456789, GameCanvas.readInt(b, 4));
        GameCanvas.writeShort(b, 8, (short) -2);
        assertEquals(-2, GameCanvas.readShort(b, 8));
        GameCanvas.writeShort(b, 10, 0x7FFF);
        // 0x7FFF is the largest value that still reads back positive.
        assertEquals(32767, GameCanvas.readShort(b, 10));
        // the data stream read through SoundEffects
        GameCanvas.stream = new byte[] { 0x34, 0x12, (byte) 0xFF };
        GameCanvas.streamPos = 0;
        // Bytes 0x34 then 0x12 read low byte first as 0x1234, and 0xFF reads as unsigned 255.
        assertEquals(0x1234, SoundEffects.readUnsignedShort());
        assertEquals(255, SoundEffects.readUnsignedByte());
    }
}
