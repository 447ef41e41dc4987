// Stands in for the MIDP-style runtime's Canvas: an 800x480 screen that its Display shows and
// that gets the key and pointer events (AWT key codes).
package runtime.core.ui;

public abstract class Canvas {

    volatile Display display;

    protected abstract void paint(Graphics g);

    /**
     * Paints now, on the calling thread, and shows the frame; nothing before setCurrent().
     */
    public final void serviceRepaints() {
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
