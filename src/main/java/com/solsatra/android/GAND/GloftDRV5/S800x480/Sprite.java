package com.solsatra.android.GAND.GloftDRV5.S800x480;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import runtime.core.ui.Graphics;
import runtime.core.ui.Image;

/**
 * Frames cut from one PNG image, and animations made of them. load reads the description, a
 * resource chunk, little-endian:
 * <pre>
 * u8 frames; each: s16 x, y, w, h (its rectangle in the image), s16 ax, ay (its anchor, the
 *    point drawn at the x, y of a draw), u8 n, n x (s16 px, py) attach points from the anchor
 * u8 animations; each: u8 steps, steps x (u8 frame, u8 duration in 40 ms units, 0 = hold)
 * u8 palettes (at least 1), palettes - 1 x (u8 r, g, b): palette 0 is the image itself,
 *    palette n the image tinted with colour n
 * </pre>
 * Flags: 1 mirrors the frame around its anchor horizontally, 2 vertically.
 */
final class Sprite {
    // Graphics transforms for flags 0..3: none, mirror, mirror + rotate 180, rotate 180.
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    /** Number of palettes. */
    int paletteCount;
    private Image[] images;
    private int[] tints;
    // x, y, w, h, ax, ay of each frame
    private short[] frames;
    private int[][] points;
    // frame, duration pairs of each animation
    private byte[][] anims;
    private int flags;
    private int palette;

    static Sprite load(byte[] data, String imageName) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        Sprite s = new Sprite();
        int n = in.get() & 255;
        s.frames = new short[n * 6];
        s.points = new int[n][];
        for (int f = 0; f < n; f++) {
            for (int i = 0; i < 6; i++) {
                s.frames[f * 6 + i] = in.getShort();
            }
            int count = (in.get() & 255) * 2;
            if (count > 0) {
                s.points[f] = new int[count];
                for (int i = 0; i < count; i++) {
                    s.points[f][i] = in.getShort();
                }
            }
        }
        s.anims = new byte[in.get() & 255][];
        for (int a = 0; a < s.anims.length; a++) {
            s.anims[a] = new byte[(in.get() & 255) * 2];
            in.get(s.anims[a]);
        }
        s.paletteCount = in.get() & 255;
        s.tints = new int[s.paletteCount];
        for (int p = 1; p < s.paletteCount; p++) {
            s.tints[p] = (in.get() & 255) << 16 | (in.get() & 255) << 8 | in.get() & 255;
        }
        s.images = new Image[s.paletteCount];
        s.images[0] = Image.createImage(imageName);
        return s;
    }

    int frameCount(int anim) {
        return anims[anim].length / 2;
    }

    int frameId(int anim, int step) {
        return anims[anim][step * 2] & 255;
    }

    int frameDuration(int anim, int step) {
        return anims[anim][step * 2 + 1] & 255;
    }

    int getFlags() {
        return flags;
    }

    /** Flags applied to every draw, on top of the draw's own. */
    void setFlags(int flags) {
        this.flags = flags;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    int getFrameWidth(int frame) {
        return frames[frame * 6 + 2];
    }

    /** x, y pairs from the frame's anchor, or null. */
    int[] getAttachPoints(int frame) {
        return points[frame];
    }

    /** out = left, top, right, bottom of the frame drawn at x, y. */
    void getFrameRect(int[] out, int frame, int x, int y, int flags) {
        rect(out, frame, x, y, flags, 100);
    }

    private void rect(int[] out, int frame, int x, int y, int flags, int percent) {
        int f = frame * 6;
        int w = frames[f + 2] * percent / 100;
        int h = frames[f + 3] * percent / 100;
        int ax = frames[f + 4] * percent / 100;
        int ay = frames[f + 5] * percent / 100;
        flags ^= this.flags;
        out[0] = x - ((flags & 1) != 0 ? w - ax : ax);
        out[1] = y - ((flags & 2) != 0 ? h - ay : ay);
        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    void paint(Graphics g, int anim, int step, int x, int y, int flags) {
        paintFrame(g, frameId(anim, step), x, y, flags);
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrameScaled(g, frame, x, y, flags, 100);
    }

    /** percent 100 draws the frame at its size. */
    void drawFrameScaled(Graphics g, int frame, int x, int y, int flags, int percent) {
        if (images[palette] == null) {
            images[palette] = Image.createTinted(images[0], tints[palette]);
        }
        int[] r = new int[4];
        rect(r, frame, x, y, flags, percent);
        int f = frame * 6;
        g.drawRegionScaled(images[palette], frames[f], frames[f + 1], frames[f + 2], frames[f + 3],
                TRANSFORMS[(flags ^ this.flags) & 3], r[0], r[1], r[2] - r[0], r[3] - r[1]);
    }
}
