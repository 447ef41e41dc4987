// Stands in for the MIDP-style runtime's Canvas: an 800x480 screen that its Display shows and
// that gets the key and pointer events (AWT key codes).
package runtime.core.ui;

import java.awt.EventQueue;

public abstract class Canvas {

    volatile Display display;
    private volatile boolean pending;

    protected abstract void paint(Graphics g);

    /**
     * Asks for a paint on the event thread; a serviceRepaints() before then does it instead.
     */
    public final void repaint() {
        if (!pending) {
            pending = true;
            EventQueue.invokeLater(() -> {
                if (pending) {
                    serviceRepaints();
                }
            });
        }
    }

    /**
     * Paints now, on the calling thread, and shows the frame; nothing before setCurrent().
     */
    public final void serviceRepaints() {
        pending = false;
        Display d = display;
        if (d != null) {
            d.paint(this);
        }
    }

    public int getWidth() {
        return 800;
    }

    public int getHeight() {
        return 480;
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }
}
