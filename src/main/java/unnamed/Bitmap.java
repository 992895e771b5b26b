package unnamed;

import javax.microedition.lcdui.Image;

public final class Bitmap {
    /** Underlying LCDUI image object backing this Bitmap */
    public Image image;

    /**
     * Sets the underlying image directly.
     *
     * @param img   the Image to wrap
     */
    public final void setImage(Object img) {
        this.image = (Image)img;
    }

    /**
     * Creates a Graphics2 instance whose draw target is this bitmap's
     * internal LCDUI Graphics object. Drawing onto the returned Graphics2
     * modifies the pixel data of this bitmap directly.
     *
     * @return  a Graphics2 backed by this bitmap's drawing surface
     */
    public final Graphics2 createGraphics() {
        Graphics2 g = new Graphics2();
        g.bind(this.image.getGraphics());
        return g;
    }

    /**
     * Reads ARGB pixel data from a sub-region of this bitmap into the
     * provided int array, starting at index 0. The scanlength parameter
     * follows the same semantics as javax.microedition.lcdui.Image.getRGB.
     *
     * @param buffer      destination int array
     * @param scanlength  number of ints per row in the buffer
     * @param x           left edge of the source region (pixels)
     * @param y           top edge of the source region (pixels)
     * @param width       width of the source region (pixels)
     * @param height      height of the source region (pixels)
     * @return            the same buffer array passed in
     */
    public final Object getPixels(Object buffer, int scanlength, int x, int y, int width, int height) {
        this.image.getRGB((int[])((int[]) buffer), 0, scanlength, x, y, width, height);
        return buffer;
    }
}
