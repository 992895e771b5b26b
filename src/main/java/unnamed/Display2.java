package unnamed;

/**
 * The engine hub between the view (GameView/GameMidlet) and the front end (GameFlow): start-up, the frame
 * update and drawing, key events, hiding and showing, shutdown.
 */
final class Display2 {
    /** The view (320x240) */
    static GameView display;
    /** The "more games" panel (menu item 45) */
    static MoreGames moreGames;
    /** Game time of the previous update (-1 = none yet) */
    private static long lastTime = -1;

    /** Keeps the view; GameFlow, Hud and LevelMenu read it when their classes load */
    Display2(GameView view) {
        display = view;
    }

    static void start() {
        moreGames = new MoreGames();
        GameFlow.init();
    }

    /** One frame at game time now (ms, pauses excluded): GameFlow gets the time since the previous frame */
    static void update(long now) {
        long elapsed = lastTime < 0 ? 0 : now - lastTime;
        lastTime = now;
        Ui.repeatKeys(now);
        GameFlow.update(elapsed);
        Ui.endFrame();
    }

    static void draw(Graphics2 g) {
        GameFlow.paint(g);
        SoftKeyBar.paint(g);
    }

    /** A key went down (GameView key mask) */
    static void press(int mask) {
        Ui.press(mask, GameView.elapsedMillis());
    }

    static void release(int mask) {
        Ui.release(mask);
    }

    /** The application is hidden or paused */
    void suspend() {
        Ui.interruptMode = 1;
        GameFlow.onHide();
    }

    /** The application is shown again */
    void resume() {
        Ui.release(-1);
        Ui.resetKeys();
        GameFlow.onShow();
        Ui.interruptMode = 0;
    }

    /** The game loop has ended: save what needs saving, free the front end, stop the sound */
    static void shutdown() {
        GameFlow.onSuspend();
        GameFlow.release();
        ResourceLoader.getInstance().cancel();
    }

    /** Frees memory after a load step or after dropping images */
    static void sync() {
        System.gc();
    }

    /** First boot-loading step: the base fonts Ui.fonts[0..2] (white, black, yellow) and the menu fonts */
    static void loadCore() {
        byte[] metrics = RecordStream.getPageBytes(83);
        new BitmapFont(84, 0xFFFFFF, metrics);
        new BitmapFont(84, 0x000000, metrics);
        new BitmapFont(84, 0xFFFF00, metrics);
        Ui.menuFont = Ui.fonts[0];
        Ui.menuFontSelected = Ui.fonts[2];
        Ui.linkFont = Ui.fonts[0];
        Ui.linkFontSelected = Ui.fonts[2];
    }
}
