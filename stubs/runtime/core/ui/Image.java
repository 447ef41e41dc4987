// Stands in for the MIDP-style runtime's Image, over a BufferedImage (TYPE_INT_ARGB).
package runtime.core.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class Image {

    final BufferedImage img;

    private Image(BufferedImage img) {
        this.img = img;
    }

    /**
     * A PNG from the class path; "/sprites/car.png" and "sprites/car.png" name the same file.
     */
    public static Image createImage(String resourcePath) throws IOException {
        InputStream in = Image.class.getResourceAsStream(resourcePath.startsWith("/") ? resourcePath : "/" + resourcePath);
        if (in == null) {
            throw new IOException("no image " + resourcePath);
        }
        BufferedImage read;
        try (in) {
            read = ImageIO.read(in);
        }
        if (read == null) {
            throw new IOException("not an image " + resourcePath);
        }
        Image image = createImage(read.getWidth(), read.getHeight());
        Graphics2D g = image.img.createGraphics();
        g.drawImage(read, 0, 0, null);
        g.dispose();
        return image;
    }

    /**
     * A blank image, every pixel transparent.
     */
    public static Image createImage(int w, int h) {
        return new Image(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * A copy of src in which every pixel that is not fully transparent takes the colour rgb and
     * keeps its alpha.
     */
    public static Image createTinted(Image src, int rgb) {
        Image out = createImage(src.getWidth(), src.getHeight());
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int alpha = src.img.getRGB(x, y) & 0xFF000000;
                out.img.setRGB(x, y, alpha == 0 ? 0 : alpha | (rgb & 0xFFFFFF));
            }
        }
        return out;
    }

    public int getWidth() {
        return img.getWidth();
    }

    public int getHeight() {
        return img.getHeight();
    }

    public Graphics getGraphics() {
        return new Graphics(img.createGraphics());
    }
}
