// Stands in for the MIDP-style runtime's Display: one 800x480 Swing window per app, or, where the
// JVM is headless (the tests), an offscreen frame only.
package runtime.core.ui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.JPanel;
import runtime.core.app.AppBase;

/**
 * Keeps one Display per app and shows the current Canvas in a Swing window opened on the first
 * setCurrent. In a headless JVM no window opens, so frames are only painted offscreen and no key
 * or pointer events arrive. A device's Display, by contrast, shows the current screen and delivers
 * its input.
 */
public class Display {

    private static final Map<AppBase, Display> displays = new HashMap<>();

    private final AppBase app;
    // Frames are painted into back and then copied to front, which the window shows.
    private final BufferedImage back = new BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB);
    private final BufferedImage front = new BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB);
    private volatile Canvas current;
    private volatile JPanel panel;
    private boolean opened;

    private Display(AppBase app) {
        this.app = app;
    }

    public static synchronized Display getDisplay(AppBase app) {
        return displays.computeIfAbsent(app, Display::new);
    }

    public synchronized void setCurrent(Canvas c) {
        c.display = this;
        current = c;
        if (!opened && !GraphicsEnvironment.isHeadless()) {
            opened = true;
            EventQueue.invokeLater(this::openWindow);
        }
    }

    synchronized void paint(Canvas c) {
        Graphics2D g2 = back.createGraphics();
        try {
            c.paint(new Graphics(g2));
        } finally {
            g2.dispose();
        }
        synchronized (front) {
            front.setData(back.getRaster());
        }
        JPanel p = panel;
        if (p != null) {
            p.repaint();
        }
    }

    private void openWindow() {
        JPanel p = new JPanel() {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                synchronized (front) {
                    g.drawImage(front, 0, 0, null);
                }
            }
        };
        p.setPreferredSize(new Dimension(800, 480));
        p.setFocusable(true);
        p.addKeyListener(new KeyAdapter() {
            // The keys held: a held key's auto-repeat is no new press (MIDP calls keyRepeated for it).
            private final java.util.Set<Integer> held = new java.util.HashSet<>();

            @Override
            public void keyPressed(KeyEvent e) {
                if (held.add(e.getKeyCode())) {
                    current.keyPressed(e.getKeyCode());
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                held.remove(e.getKeyCode());
                current.keyReleased(e.getKeyCode());
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                current.pointerPressed(e.getX(), e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                current.pointerDragged(e.getX(), e.getY());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                current.pointerReleased(e.getX(), e.getY());
            }
        };
        p.addMouseListener(mouse);
        p.addMouseMotionListener(mouse);

        JFrame frame = new JFrame("Racing game");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent e) {
                app.stop();
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                app.start();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    app.stop();
                } finally {
                    System.exit(0);
                }
            }
        });
        frame.setResizable(false);
        frame.add(p);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        p.requestFocusInWindow();
        panel = p;
    }
}
