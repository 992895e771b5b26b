package unnamed;

/**
 * The window of the screen the field is shown in (Camera.view): the whole screen. Also paints the box behind the
 * match messages (Camera.viewport).
 */
final class FieldView {
    int originX, originY, width, height;

    FieldView(int x, int y, int w, int h) {
        originX = x;
        originY = y;
        width = w;
        height = h;
    }

    /** Clips drawing to the field window */
    final void setWindow(Graphics2 g) {
        g.setClip(originX, originY, width, height);
    }

    /** Box behind the message text that Hud.showFlash laid out in Camera.viewport, with a margin around it */
    final void paint(Graphics2 g) {
        Rect box = Camera.viewport;
        g.setClip(0, 0, 100 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100);
        g.setColor(0x102040);
        g.fillRoundRect(box.left - 8, box.top, box.width + 16, box.height, 8, 8);
        g.setColor(0xFFFFFF);
        g.graphics.drawRoundRect(box.left - 8, box.top, box.width + 15, box.height - 1, 8, 8);
    }

    /** The scene changed under the view (replay toggled, match paused): show the followed spot at once */
    static void refresh() {
        Camera.updateFocus();
    }

    /** End of a match: forget its view state (messages, kick meter, prompt) */
    static void release() {
        Camera.resetView();
    }
}
