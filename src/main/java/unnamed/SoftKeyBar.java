package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The two soft-key labels at the bottom corners of the screen: labels[0] = left soft key (OK type),
 * labels[1] = right soft key (Back/No/Exit types); a label is a text id, -1 = none.
 * Display2.draw paints it over every frame.
 */
final class SoftKeyBar {
    static int[] labels = {-1, -1};
    /** Height of the bar at the bottom of the screen (layouts keep it free) */
    static int height = 18;
    /** Width of the label box drawn last on each side (cleared when the label changes) */
    private static int[] drawnWidth = new int[2];

    static void paint(Graphics2 g) {
        int w = Display2.display.getWidth();
        int h = Display2.display.getHeight();
        for (int side = 0; side < 2; side++) {
            int boxWidth = 0;
            if (labels[side] != -1) {
                boxWidth = Ui.fonts[0].measure(Assets.getText(labels[side])) + 6;
            }
            int clear = boxWidth > drawnWidth[side] ? boxWidth : drawnWidth[side];
            if (clear == 0) {
                continue;
            }
            g.setColor(0);
            g.fillRect(side == 0 ? 0 : w - clear, h - height, clear, height);
            if (boxWidth > 0) {
                Ui.drawTextIdAt(g, Ui.fonts[0], 0xFFFFFF, labels[side], side == 0 ? 3 : w - 3, h - height / 2,
                        Graphics.VCENTER | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
            }
            drawnWidth[side] = boxWidth;
        }
    }
}
