package unnamed;

/**
 * Keeps the match's sprites: projects their field positions to the screen each tick and paints them,
 * the players (and what stands on the field) in depth order, the selected ones (markers) on top.
 */
final class Renderer {
    /** The visible part of the view, in view coordinates; sprites outside it are not painted */
    static Rect viewRect = new Rect();
    private static Sprite[] sprites = new Sprite[64];
    private static int count;

    static void register(Sprite sprite) {
        if (count == sprites.length) {
            Sprite[] grown = new Sprite[count * 2];
            System.arraycopy(sprites, 0, grown, 0, count);
            sprites = grown;
        }
        sprites[count++] = sprite;
    }

    /** Forgets every sprite (a new match builds its own) */
    static void reset() {
        for (int i = 0; i < count; i++) {
            sprites[i] = null;
        }
        count = 0;
    }

    static void setTarget(Rect target) {
        viewRect.copyFrom(target);
    }

    /** Projects the field position of each sprite that is not placed on the screen directly, then sorts by depth */
    static void update() {
        for (int i = 0; i < count; i++) {
            Sprite s = sprites[i];
            if (!s.dirty) {
                Camera.project(s.animationState, s.position);
            }
            int j = i;
            while (j > 0 && sprites[j - 1].position.y > s.position.y) {
                sprites[j] = sprites[j - 1];
                j--;
            }
            sprites[j] = s;
        }
    }

    static void drawLayers(Graphics2 g) {
        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < count; i++) {
                if (sprites[i].selected == (layer == 1)) {
                    sprites[i].paint(g);
                }
            }
        }
        viewRect.applyClip(g);
    }
}
