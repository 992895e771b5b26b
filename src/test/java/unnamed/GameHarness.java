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
        return field(GameFlow.class, name);
    }

    /** A private static field of a game class */
    static Object field(Class<?> c, String name) {
        return field(c, null, name);
    }

    /** A private field of a game object (o), or a static one (o null) */
    static Object field(Class<?> c, Object o, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the main-menu cursor to the item with text id and selects it */
    static void choose(int textId) {
        int[] items = (int[]) flow("menuItems");
        int first = (Boolean) flow("hasContinueItem") ? 0 : 1;
        int target = -1;
        for (int i = first; i < items.length; i++) {
            if (items[i] == textId) {
                target = i - first;
            }
        }
        org.junit.Assert.assertTrue("menu offers text " + textId, target >= 0);
        for (int i = 0; i < 10 && (Integer) flow("selectedIndex") != target; i++) {
            press((Integer) flow("selectedIndex") < target ? DOWN : UP);
        }
        press(SOFT_LEFT);
    }

    /** The next down is 1st and 10 at midfield with the given team (0 = the user's) on offence */
    static void firstAndTenAtMidfield(int team) {
        Config.team = team;
        Config.viewMode = 3;
        Config.downCount = 0;
        Config.centerX = 0;
        Config.centerY = 0;
        Config.offset = -2880;
    }

    /**
     * Snaps the lined-up play and, with the loop held (freeze) the moment it is live, before a short play can end,
     * ends it with the given result at z (RaceEngine.setPhaseState)
     */
    static void snapAndEndPlay(int result, int z) {
        long end = System.currentTimeMillis() + 8000;
        while (RaceEngine.raceStatus == 3) {
            org.junit.Assert.assertTrue("snap taken", System.currentTimeMillis() < end);
            view().keyPressed(FIRE);
            for (int i = 0; i < 20 && RaceEngine.raceStatus == 3; i++) sleep(10);
            view().keyReleased(FIRE);
        }
        freeze(true);
        org.junit.Assert.assertEquals("the play is live", 4, RaceEngine.raceStatus);
        RaceEngine.setPhaseState(result, 0, z);
        freeze(false);
    }

    private static long frozenAt;

    /** Stops (true) or restarts the game loop, so the test can set up the field between two frames (the frozen time is not passed on to the game's clock) */
    static void freeze(boolean on) {
        if (on) {
            frozenAt = System.currentTimeMillis();
            GameMidlet.instance.paused = true;
            sleep(700);
        } else {
            GameMidlet.instance.pausedTotal += System.currentTimeMillis() - frozenAt;
            GameMidlet.instance.paused = false;
        }
    }
}
