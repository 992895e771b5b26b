/*
 * Shows a marker sprite over one car, chosen on each update from race engine and actor state, and
 * hides it when no car qualifies. A static frame table is filled from GameFlow sprites by the
 * first constructor and shared by all instances, and baseIndex offsets into it. update picks a car
 * index, changes visibility only when the choice moves to or from -1, then applies the car's frame
 * and copies its x and z position.
 */
package unnamed;

public final class Animation {
    private static Bitmap[] frames;
    private int baseIndex;
    private int currentIndex;
    boolean enabled;
    private Sprite sprite;

    public Animation(int baseIndex) {
        this.enabled = true;
        this.currentIndex = -1;
        this.baseIndex = baseIndex;
        // The table is built once and shared; release clears it, so the next constructor rebuilds
        // it.
        if (frames == null) {
            frames = new Bitmap[8];
            frames[0] = GameFlow.sprites[15];
            frames[1] = GameFlow.sprites[16];
            frames[2] = GameFlow.sprites[17];
            frames[4] = GameFlow.sprites[19];
            frames[5] = GameFlow.sprites[20];
            frames[6] = GameFlow.sprites[21];
        }

        this.sprite = new Sprite(frames[0], null);
        this.applyFrame(0);
        this.sprite.visible = false;
        this.sprite.selected = true;
    }

    final void release() {
        // Clearing the static table affects every instance, not just this one.
        frames = null;
        this.sprite = null;
    }

    private final void applyFrame(int index) {
        // The frame is baseIndex plus the car's offset; bounds cover the whole image and the
        // origin is its centre, e.g. a 20x10 image gives origin (10,5).
        this.sprite.image = frames[this.baseIndex + index];
        int w = this.sprite.image.image.getWidth();
        int h = this.sprite.image.image.getHeight();
        this.sprite.bounds.set(0, 0, w, h);
        this.sprite.origin.x = w / 2;
        this.sprite.origin.y = h / 2;
    }

    final void update() {
        int idx = -1;
        // Base 0 follows the focused car, or the focused slot for team 0 in actor state 2; any
        // other base follows the active slot only for team 1 with a pending pit.
        if (this.baseIndex == 0) {
            if (this.enabled) {
                if (RaceEngine.isFocusedCarValid()) {
                    idx = RaceEngine.getFocusIndex();
                } else if (Config.team == 0 && ActorController.stateId == 2) {
                    idx = ActorController.focusedSlot;
                }
            }
        } else if (this.enabled && Config.team == 1 && RaceEngine.hasPendingPit) {
            idx = RaceEngine.activeSlot;
        }

        // At race status 6 the previous choice is kept, freezing the marker in place.
        if (RaceEngine.raceStatus == 6) {
            idx = this.currentIndex;
        }

        // Visibility is toggled only on transitions between no car and some car.
        if (this.currentIndex == -1 && idx != -1) {
            this.sprite.visible = true;
        } else if (this.currentIndex != -1 && idx == -1) {
            this.sprite.visible = false;
        }

        this.currentIndex = idx;
        if (this.currentIndex == -1) {
            return;
        }

        Unit c = RaceEngine.cars[this.currentIndex];
        int t = c.getFrameIndex();
        this.applyFrame(t);
        this.sprite.animationState.x = c.position.x;
        // Height is pinned to 0 while x and z track the car.
        this.sprite.animationState.y = 0;
        this.sprite.animationState.z = c.position.z;
    }
}
