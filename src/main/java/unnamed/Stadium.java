package unnamed;

/**
 * The field art: one pre-drawn 5-yard band of the field, sideline to sideline (grass, sidelines and the hash marks
 * of every yard), which Camera.drawField repeats down the field. Field pixels are world units / 32, so the field is
 * 480 pixels wide and a yard is 9 pixels.
 */
final class Stadium {
    static final int BAND_WIDTH = 480, BAND_HEIGHT = 45;

    static Bitmap band;

    /** Draws the band (at boot, and again when a match starts after release) */
    static void load() {
        if (band != null) {
            return;
        }
        band = Assets.createImage(BAND_WIDTH, BAND_HEIGHT);
        Graphics2 g = band.createGraphics();
        g.setColor(0x2E7D32);
        g.fillRect(0, 0, BAND_WIDTH, BAND_HEIGHT);
        Bitmap grass = GameFlow.sprites[0];
        if (grass != null) {
            int w = grass.image.getWidth();
            int h = grass.image.getHeight();
            for (int y = 0; y < BAND_HEIGHT; y += h) {
                for (int x = 0; x < BAND_WIDTH; x += w) {
                    g.drawImage(grass, x, y, 20);
                }
            }
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 2, BAND_HEIGHT);
        g.fillRect(BAND_WIDTH - 2, 0, 2, BAND_HEIGHT);
        // a tick for each yard, at both sidelines and at the two hash lines (3 yards either side of the middle)
        for (int yard = 1; yard < 5; yard++) {
            int y = yard * 9;
            g.drawLine(4, y, 8, y);
            g.drawLine(BAND_WIDTH - 9, y, BAND_WIDTH - 5, y);
            g.drawLine(BAND_WIDTH / 2 - 30, y, BAND_WIDTH / 2 - 26, y);
            g.drawLine(BAND_WIDTH / 2 + 26, y, BAND_WIDTH / 2 + 30, y);
        }
    }

    static void release() {
        band = null;
    }
}
