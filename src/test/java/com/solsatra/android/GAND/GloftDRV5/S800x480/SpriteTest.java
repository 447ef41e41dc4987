package com.solsatra.android.GAND.GloftDRV5.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import runtime.core.ui.Image;

public class SpriteTest {

    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    // spritetest.png is 8x4 px, red on its left half and blue on its right half.
    private static Sprite sprite() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2);
        for (int v : new int[] {0, 0, 8, 4, 2, 1}) {
            b.putShort((short) v);
        }
        b.put((byte) 0);
        for (int v : new int[] {4, 0, 4, 4, 0, 0}) {
            b.putShort((short) v);
        }
        b.put((byte) 1).putShort((short) 3).putShort((short) -5);
        // one animation: frame 0 for 1 unit (40 ms), then frame 1 for 3
        b.put(new byte[] {1, 2, 0, 1, 1, 3});
        // two palettes: the image's own, and green
        b.put(new byte[] {2, 0, (byte) 255, 0});
        return Sprite.load(b.array(), "/spritetest.png");
    }

    private static int[][] draw(Sprite s, int flags, int percent) throws Exception {
        Image canvas = Image.createImage(40, 30);
        s.drawFrameScaled(canvas.getGraphics(), 0, 20, 10, flags, percent);
        BufferedImage img = image(canvas);
        int[][] px = new int[30][40];
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                px[y][x] = img.getRGB(x, y);
            }
        }
        return px;
    }

    private static BufferedImage image(Image canvas) throws Exception {
        Field f = Image.class.getDeclaredField("img");
        f.setAccessible(true);
        return (BufferedImage) f.get(canvas);
    }

    // The frame the panel (at 400, 10) paints: 0 (red on its left), 1 (blue only), or '-' for none.
    private static char painted(MenuPanel panel) throws Exception {
        Image canvas = Image.createImage(800, 30);
        GameCanvas.graphics = canvas.getGraphics();
        panel.paint();
        BufferedImage img = image(canvas);
        return img.getRGB(398, 9) == RED ? '0' : img.getRGB(401, 12) == BLUE ? '1' : '-';
    }

    // Every pixel inside r is drawn, none outside it.
    private static void assertCovers(int[][] px, int[] r) {
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                boolean inside = x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
                assertEquals("pixel " + x + "," + y, inside, px[y][x] != 0);
            }
        }
    }

    @Test
    public void frameFillsItsRectAndFlipMirrorsAroundTheAnchor() throws Exception {
        Sprite s = sprite();
        int[] r = new int[4];
        s.getFrameRect(r, 0, 20, 10, 0);
        assertArrayEquals(new int[] {18, 9, 26, 13}, r);
        int[][] plain = draw(s, 0, 100);
        assertCovers(plain, r);
        assertEquals(RED, plain[9][18]);
        assertEquals(BLUE, plain[12][25]);

        s.getFrameRect(r, 0, 20, 10, 1);
        assertArrayEquals(new int[] {14, 9, 22, 13}, r);
        int[][] flipped = draw(s, 1, 100);
        assertCovers(flipped, r);
        for (int x = 0; x < 8; x++) {
            assertEquals(plain[9][18 + 7 - x], flipped[9][14 + x]);
        }
        // The sprite's own flags add to the draw's: both set draw it unflipped.
        s.setFlags(1);
        assertArrayEquals(plain, draw(s, 1, 100));
    }

    @Test
    public void scaleAndPaletteChangeTheDrawnFrame() throws Exception {
        Sprite s = sprite();
        // At 50 % the 8x4 frame with anchor 2,1 becomes 4x2 with anchor 1,0.
        assertCovers(draw(s, 0, 50), new int[] {19, 10, 23, 12});
        s.setPalette(1);
        int[][] green = draw(s, 0, 100);
        assertEquals(0xFF00FF00, green[9][18]);
        assertEquals(0xFF00FF00, green[12][25]);
    }

    @Test
    public void menuPanelStepsThroughTheAnimationByDuration() throws Exception {
        MenuPanel panel = new MenuPanel(sprite(), 10);
        panel.setAnimation(0, 2);
        StringBuilder shown = new StringBuilder();
        for (char frame; (frame = painted(panel)) != '-' && shown.length() < 20; panel.advance(40)) {
            shown.append(frame);
        }
        // Frame 0 lasts 40 ms and frame 1 120 ms, played twice; the first frame is held one call
        // longer the first time.
        assertEquals("001110111", shown.toString());
    }

    // Every frame, animation and palette that Actor draws is in the pack; a missing one throws.
    @Test
    public void thePackHoldsWhatTheDrawingCodeIndexes() {
        GameCanvas.loadSprites();
        int[] r = new int[4];
        for (int car = 11; car <= 16; car++) {
            Sprite s = GameCanvas.sprites[car];
            for (int f = 0; f < 10; f++) {
                assertEquals(4, s.getAttachPoints(f).length);
            }
            s.getFrameRect(r, 17, 0, 0, 0);
            assertTrue(s.paletteCount >= (car == 15 ? 8 : 4));
        }
        GameCanvas.sprites[9].getFrameRect(r, 0, 0, 0, 0);
        GameCanvas.sprites[10].getFrameRect(r, 13, 0, 0, 0);
        GameCanvas.sprites[40].getFrameRect(r, 31, 0, 0, 0);
        Actor.headSprite.getFrameRect(r, 77, 0, 0, 0);
        Actor.effectSprite.getFrameRect(r, 25, 0, 0, 0);
        assertEquals(3, Actor.effectSprite.paletteCount);
        assertEquals(4, Actor.effectSprite.frameCount(18));
        assertEquals(4, GameCanvas.sprites[26].frameCount(15));
    }
}
