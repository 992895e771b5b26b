package unnamed;

/**
 * A bitmap font: a strip of glyphs (image record, palette entry 1 = ink, tinted to the font's colour)
 * and its metrics (u8 height, u8 first character, u8 count, count x {u16 x, u8 width}).
 */
final class BitmapFont {
    /** Font colours by Ui.fonts slot */
    private static final int[] SLOT_COLORS = {0xFFFFFF, 0x000000, 0xFFFF00, -1, 0x273C77, 0xFF0000, 0x00FF00};

    private final Bitmap glyphs;
    private final int height, first, count;
    private final int[] glyphX, glyphWidth;

    BitmapFont(int imageId, int rgb, byte[] metrics) {
        height = metrics[0] & 0xFF;
        first = metrics[1] & 0xFF;
        count = metrics[2] & 0xFF;
        glyphX = new int[count];
        glyphWidth = new int[count];
        for (int i = 0; i < count; i++) {
            glyphX[i] = (metrics[3 + i * 3] & 0xFF) << 8 | metrics[4 + i * 3] & 0xFF;
            glyphWidth[i] = metrics[5 + i * 3] & 0xFF;
        }
        byte[] palette = {0, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
        glyphs = Assets.loadTintedImage(imageId, palette, 0);
        for (int slot = 0; slot < SLOT_COLORS.length; slot++) {
            if (SLOT_COLORS[slot] == rgb) {
                Ui.fonts[slot] = this;
            }
        }
    }

    final int getHeight() {
        return height;
    }

    final int charWidth(char c) {
        int i = c - first;
        return i < 0 || i >= count || c == '|' || c == 173 ? 0 : glyphWidth[i];
    }

    final int measure(MutableString s, int start, int len) {
        int w = 0;
        for (int i = start; i < start + len; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    final int measure(MutableString s) {
        return measure(s, 0, s.getLength());
    }

    /** Draws len characters of s from start, the top-left corner at (x, y) */
    final void draw(Graphics2 g, MutableString s, int start, int len, int x, int y) {
        for (int i = start; i < start + len; i++) {
            char c = s.charAt(i);
            int w = charWidth(c);
            if (w > 0) {
                g.drawRegion(glyphs, glyphX[c - first], 0, w, height, 0, x, y, 20);
                x += w;
            }
        }
    }
}
