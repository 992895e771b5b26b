/*
 * Holds three sprites built from an 84x63 crop of image 198 and, unless hidden, points the first
 * at a 12x12 cell of Assets.strip picked by the selected index. All state is static and shared
 * across instances, and initialize must run before select or redraw, which use panels[0].
 */
package unnamed;

public final class Toolbar {
    private Bitmap menuImage;
    private static Sprite[] panels = new Sprite[3];
    private static int selected;
    private static boolean hidden;

    public Toolbar() {
        new Point(0, 0);
        selected = 0;
        hidden = false;

        for(int idx = 0; idx < 3; ++idx) {
            panels[idx] = null;
        }

    }

    final boolean initialize(boolean startHidden) {
        hidden = startHidden;
        menuImage = Assets.cropImage(Assets.loadImage(198), 0, 0, 84, 63);
        panels[0] = new Sprite(menuImage, null);
        if (panels[0] == null) {
            return false;
        } else {
            panels[0].visible = false;
            panels[1] = new Sprite(menuImage, null);
            if (panels[1] == null) {
                return false;
            } else {
                panels[1].visible = false;
                panels[2] = new Sprite(menuImage, null);
                if (panels[2] == null) {
                    return false;
                } else {
                    panels[2].visible = false;
                    redraw();
                    return true;
                }
            }
        }
    }

    static void select(int index) {
        if (selected != index) {
            // Reduced modulo 6, so index 7 selects cell 1 at x=12; the comparison uses the raw
            // index, so select(7) redraws even when cell 1 is already selected.
            selected = index % 6;
            redraw();
        }
    }

    static void redraw() {
        if (!hidden) {
            // Assets.strip is a shared rectangle, mutated here and then applied to the panel.
            Assets.strip.set(selected * 12, 0, 12, 12);
            panels[0].setBounds(Assets.strip);
        }
    }
}
