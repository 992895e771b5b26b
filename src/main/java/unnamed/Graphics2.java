package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing context: wraps one LCDUI Graphics (the screen's or a mutable bitmap's)
 * and draws Bitmaps onto it.
 */
public final class Graphics2 {
    /** The wrapped LCDUI graphics */
    Graphics graphics;

    final void bind(Graphics g) {
        graphics = g;
    }

    final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /** Replaces the clip with the given rectangle (sprites clip one after another) */
    final void clipTo(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    final void drawImage(Bitmap b, int x, int y, int anchor) {
        graphics.drawImage(b.image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    final void drawRegion(Bitmap b, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {
        graphics.drawRegion(b.image, sx, sy, sw, sh, transform, dx, dy, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    final void setColor(int rgb) {
        graphics.setColor(rgb & 0xFFFFFF);
    }

    final void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }
}
