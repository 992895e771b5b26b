package unnamed;

public final class Globals {
    static Rect clipRect;

    static boolean paused;

    static boolean running;

    static int screenWidth;

    static int screenHeight;

    static int frameCounter;

    static Rect pauseRect;

    static Rect dirtyRect;

    static Rect viewRect;

    static Rect sceneRect;

    static Rect cursorRect;

    static int lastX;

    static int lastY;

    static int touchX;

    static int touchY;
}
