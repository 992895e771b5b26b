package unnamed;

/**
 * GameFlow's screen helper: the full-screen bounds, the display option of flag 0x20000 and the release of
 * the match's view resources when a match is left.
 */
final class Screen {
    /** The whole screen */
    static Rect bounds = new Rect();

    static {
        bounds.set(0, 0, Display2.display.getWidth(), Display2.display.getHeight());
    }

    /** Option 38/39 (flag 0x20000, the match's message ticker) changed: a ticker message under way is dropped */
    static void applyLightSetting() {
        if (!Config.isSet(0x20000)) {
            Config.overlayState = 0;
        }
    }

    /** Shown again after the view lost its resources (Ui.interruptMode 2) in a running match: stop the sound */
    static void suspend() {
        ResourceLoader.getInstance().cancel();
    }

    /** The Hud's images (reloaded by Hud.loadAssets at the next match) */
    static void releaseModels() {
        Hud.release();
    }

    /** The play-calling menu's images (reloaded by LevelMenu.loadImages at the next match) */
    static void releaseTextures() {
        LevelMenu.releaseImages();
    }

    /** The 22 units on the field */
    static void releaseMeshes() {
        RaceEngine.clearCars();
    }

    /** The sprites registered for drawing */
    static void releaseCache() {
        Renderer.reset();
    }
}
