package unnamed;

import javax.microedition.lcdui.Display;

/** Starts the game once per test JVM in MicroEmulator's headless host and drives it with key codes. */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    private static boolean started;

    /** Starts the MIDlet (once) and waits until its boot loading has ended */
    static synchronized void start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "football.jad", "unnamed.GameMidlet"});
        }
        await(new Condition() {
            public boolean holds() {
                // touch no game class before the game thread has made them (class initialisation would deadlock)
                return GameMidlet.instance != null && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof GameView
                        && view().engine != null && framesRun() && GameFlow.state > 0;
            }
        }, 60000);
    }

    /** True once the game thread has run a frame, so that GameFlow's class is made (by that thread) */
    private static boolean framesRun() {
        try {
            java.lang.reflect.Field f = Display2.class.getDeclaredField("lastTime");
            f.setAccessible(true);
            return f.getLong(null) >= 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Answers the sound prompt (no sound) and waits through the logos and the title to the main menu */
    static void toMainMenu() {
        start();
        if (GameFlow.state == 1) {
            press(SOFT_RIGHT);
        }
        awaitState(4, 20000);
    }

    static void awaitState(final int state, long ms) {
        await(new Condition() {
            public boolean holds() {
                return GameFlow.state == state;
            }
        }, ms);
        sleep(800); // the screen slides in
    }

    static GameView view() {
        return (GameView) Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    /** Presses and releases a key, leaving the game a few frames for each */
    static void press(int keyCode) {
        view().keyPressed(keyCode);
        sleep(200);
        view().keyReleased(keyCode);
        sleep(200);
    }

    static void await(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    System.err.println(t.getKey() + " " + t.getKey().getState());
                    for (StackTraceElement e : t.getValue()) System.err.println("    at " + e);
                }
                throw new AssertionError("timed out waiting for the game");
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The value of a static field of GameFlow, private ones too (the screens keep their state there) */
    static Object flow(String name) {
        try {
            java.lang.reflect.Field f = GameFlow.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
