package unnamed;

public final class Globals {
    static Rect clipRect;

    static boolean paused;

    static boolean running;

    static int screenWidth;

    static int screenHeight;

    static int frameCounter;

    static Rect pauseRect = new Rect();

    static Rect dirtyRect;

    static Rect viewRect;

    static Rect sceneRect;

    static Rect cursorRect;

    static int lastX;

    static int lastY;

    static int touchX;

    static int touchY;

    /** Step of the hidden score/clock editor in play calling: 0-3 = keys of the 1-3-9-7 code typed, 4-8 = field edited */
    static int pendingPhase;
}
