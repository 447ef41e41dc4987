// Stands in for the MIDP-style runtime's Graphics, over AWT's Graphics2D.
package runtime.core.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public class Graphics {

    // Anchors; 0 means TOP | LEFT.
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    private final Graphics2D g;
    /**
     * Starts as MIDP does: black, the whole surface as clip.
     */
    Graphics(Graphics2D g) {
        this.g = g;
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setClip(g.getDeviceConfiguration().getBounds());
        setColor(0);
    }

    public void setColor(int rgb) {
        g.setColor(new Color(rgb & 0xFFFFFF));
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void drawString(String s, int x, int y, int anchor) {
        FontMetrics fm = g.getFontMetrics();
        int top = (anchor & BASELINE) != 0 ? y - fm.getAscent() : anchorY(y, fm.getHeight(), anchor);
        g.drawString(s, anchorX(x, fm.stringWidth(s), anchor), top + fm.getAscent());
    }

    /**
     * transform: 0 none, 2 mirrored left to right, 1 mirrored top to bottom, 3 both (MIDP's
     * TRANS_NONE, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180); rotations are not drawn turned.
     * The region stretched to wDest x hDest with its top-left corner at (xDest, yDest).
     */
    public void drawRegionScaled(Image src, int xSrc, int ySrc, int w, int h, int transform, int xDest, int yDest, int wDest, int hDest) {
        boolean flipX = transform == 2 || transform == 3;
        boolean flipY = transform == 1 || transform == 3;
        int x1 = flipX ? xDest + wDest : xDest;
        int y1 = flipY ? yDest + hDest : yDest;
        g.drawImage(src.img, x1, y1, flipX ? xDest : xDest + wDest, flipY ? yDest : yDest + hDest,
                xSrc, ySrc, xSrc + w, ySrc + h, null);
    }

    private static int anchorX(int x, int w, int anchor) {
        return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
    }
}
