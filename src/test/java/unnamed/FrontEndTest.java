/*
 * Drives the running game through its front-end screens with simulated key presses and checks the
 * results in the game's static fields, reading the private ones through reflection. All tests
 * share one game started by GameHarness, and they run in name order, so a0 must answer the sound
 * prompt first and zz, which ends the MIDlet, must run last; each test in between first returns to
 * the top menu through toTopMenu. Saved values are checked by overwriting them in memory and
 * rerunning one boot load step through bootLoadStep, which must bring back what was stored. Text
 * on the Records screen is checked by painting that screen into TextRecorder, which maps font
 * glyph draws back to characters and rows.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end (issue 4): main menu, options, help and About, records, quit, and the saved options.
 * Runs in name order: the first test answers the sound prompt, the last one quits the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Key codes of the number keys, which equal the codes of the characters '2', '5' and '8'; the
     * menu takes 8 as down, 2 as up and 5 as select.
     */
    static final int NUM2 = 50, NUM5 = 53, NUM8 = 56;
    /** Top-level menu rows without a saved game: New season, Exhibition, Play now, Rosters, Extras, Options, About */
    static final int EXTRAS = 4, OPTIONS = 5, ABOUT = 6;

    @Test
    public void a0_soundPromptYesTurnsTheSoundOn() {
        start();
        // State 1 is the sound prompt, the state GameHarness.toMainMenu also answers; 4 is the
        // menu state the later waits expect.
        assertEquals(1, GameFlow.state);
        for (int slot : new int[] {0, 1, 2, 4, 5, 6}) {
            assertNotNull("font of colour slot " + slot, Ui.fonts[slot]); // the slots the screens and the match read
        }
        press(SOFT_LEFT);
        assertTrue(Config.isSet(4));
        // Twenty seconds covers the logos and title that follow the prompt.
        awaitState(4, 20000);
    }

    @Test
    public void job1_mainMenuMovesAndOpensSubmenusInPlace() {
        toTopMenu();
        assertEquals(34, SoftKeyBar.labels[1]); // Exit
        press(DOWN);
        press(NUM8);
        // DOWN and 8 each move the cursor one row, so starting from row 0 it ends on row 2; 2 then
        // moves it back to row 1.
        assertEquals(2, (int) get(GameFlow.class, "selectedIndex"));
        press(NUM2);
        assertEquals(1, (int) get(GameFlow.class, "selectedIndex"));
        openSubmenu(EXTRAS, NUM5);
        assertEquals(31, GameFlow.menuId);
        assertEquals(4, GameFlow.state);
        assertEquals(50, SoftKeyBar.labels[1]); // Back
        press(SOFT_RIGHT);
        assertEquals(0, GameFlow.menuId);
        openSubmenu(OPTIONS, SOFT_LEFT);
        assertEquals(35, GameFlow.menuId);
        press(SOFT_RIGHT);
        assertEquals(0, GameFlow.menuId);
    }

    @Test
    public void job2_optionsFlipTheirLabelsAndAreSavedAtOnce() {
        toTopMenu();
        openSubmenu(OPTIONS, FIRE);
        // Each options row toggles the flag bit at its index, and labels holds that row's pair of
        // text ids, picked with the flag's state before the press.
        int[] flags = {4, 8, 0x20000};
        int[][] labels = {{36, 37}, {46, 47}, {38, 39}};
        for (int row = 0; row < 3; row++) {
            moveTo(row);
            boolean on = Config.isSet(flags[row]);
            press(FIRE);
            assertEquals(!on, Config.isSet(flags[row]));
            // For example, if bit 4 was on, FIRE clears it and row 0 must now show label 37.
            assertEquals(labels[row][on ? 1 : 0], ((int[]) get(GameFlow.class, "menuItemsB"))[row]);
            int saved = Config.flags;
            // The reload only restores the saved flags if the toggle was written to storage at
            // once, so matching `saved` proves the save.
            Config.flags = 8 | 0x20000; // what a new start has before the loading reads the saved options
            bootLoadStep(1);
            assertEquals(saved, Config.flags);
        }
        press(SOFT_RIGHT);
        assertEquals(0, GameFlow.menuId);
    }

    @Test
    public void job3_helpPagesScrollAndAboutShowsTheVersion() {
        toTopMenu();
        openSubmenu(EXTRAS, FIRE);
        moveTo(0); // Rules
        press(FIRE);
        awaitState(9, 5000);
        assertEquals(50, SoftKeyBar.labels[1]);
        press(SOFT_RIGHT);
        awaitState(4, 5000);
        assertEquals(31, GameFlow.menuId);
        moveTo(1); // How to play: longer than the screen
        press(FIRE);
        awaitState(10, 5000);
        // Holding DOWN for 600 ms, rather than a short press, makes the page scroll far enough for
        // scrollY to be positive.
        view().keyPressed(DOWN);
        sleep(600);
        view().keyReleased(DOWN);
        assertTrue("the page scrolled", (Integer) get(Ui.class, "scrollY") > 0);
        press(SOFT_RIGHT);
        awaitState(4, 5000);
        press(SOFT_RIGHT);
        moveTo(ABOUT);
        press(FIRE);
        awaitState(33, 5000);
        // The About text ends with the MIDlet-Version property taken from the JAD the harness
        // loads.
        assertEquals(Assets.getText(356) + "| |Version " + GameMidlet.getProperty("MIDlet-Version"),
                Ui.textBuffer.toString());
        press(SOFT_RIGHT);
        awaitState(4, 5000);
    }

    @Test
    public void job4_recordsShowTheCareerAveragesAndResetClearsThem() {
        setRecords(4, 2, 1, 50, 38);
        List<String> rows = showRecords();
        // The averages are derived from the five counters: 2 wins in 4 games gives 50, 50 points
        // over 4 games gives 12 by integer division, and 38 over 4 gives 9.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(row(58, "4"), row(59, "2"), row(60, "1"), row(62, "50"),
                row(63, "12"), row(64, "9"))));
        press(SOFT_RIGHT);
        awaitState(4, 5000);
        moveTo(3); // Reset records
        press(FIRE);
        awaitState(18, 5000);
        // Action 65 is the reset-records question; SOFT_LEFT answers it yes.
        assertEquals(65, (int) get(GameFlow.class, "actionId"));
        press(SOFT_LEFT); // Yes
        awaitState(4, 5000);
        assertEquals(0, Config.statGames + Config.statWins + Config.statLosses + Config.statPointsFor
                + Config.statPointsAgainst);
        // A nonzero value is set before the reload, so a zero read back can only come from the
        // saved reset.
        Config.statGames = 9;
        bootLoadStep(1);
        assertEquals("the reset was saved", 0, Config.statGames);
    }

    @Test
    public void job5_quitAsksAndNoReturnsToTheMenu() {
        toTopMenu();
        press(SOFT_RIGHT); // Exit
        awaitState(18, 5000);
        // Action 13 is the quit question, and its soft keys carry texts 66 and 68 instead of the
        // menu's Exit.
        assertEquals(13, (int) get(GameFlow.class, "actionId"));
        assertEquals(66, SoftKeyBar.labels[0]);
        assertEquals(68, SoftKeyBar.labels[1]);
        press(SOFT_RIGHT); // No
        awaitState(4, 5000);
        assertNull(QuitDialog.instance);
        assertEquals(34, SoftKeyBar.labels[1]);
    }

    @Test
    public void recordsWithNoGamesShowNoAveragesInsteadOfDividing() {
        setRecords(0, 0, 0, 0, 0);
        List<String> rows = showRecords();
        // With zero games, text 81 is shown in each average row in place of a quotient.
        String none = Assets.getText(81).toString();
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(row(58, "0"), row(60, "0"), row(62, none),
                row(63, none), row(64, none))));
        press(SOFT_RIGHT);
        awaitState(4, 5000);
    }

    @Test
    public void resetRecordsAnsweredNoKeepsThem() {
        setRecords(3, 1, 1, 30, 20);
        toTopMenu();
        openSubmenu(EXTRAS, FIRE);
        moveTo(3);
        press(FIRE);
        awaitState(18, 5000);
        press(SOFT_RIGHT); // No
        awaitState(4, 5000);
        assertEquals(3, Config.statGames);
        assertEquals(30, Config.statPointsFor);
    }

    @Test
    public void savedRecordsAreReadBackAtStartAndANeverSavedRecordLeavesTheDefaults() {
        toTopMenu();
        setRecords(5, 3, 2, 99, 70);
        Config.favoriteTeam = 7;
        // Persisting the options stores the records and the favourite team too; zeroing them
        // afterwards shows that step 1 reads them back.
        Config.persistOptions();
        setRecords(0, 0, 0, 0, 0);
        Config.favoriteTeam = 0;
        bootLoadStep(1);
        assertEquals(5, Config.statGames);
        assertEquals(2, Config.statLosses);
        assertEquals(70, Config.statPointsAgainst);
        assertEquals(7, Config.favoriteTeam);
        // No season record exists, so load step 2 must leave the week at the value set next.
        assertFalse("no season was saved", Assets.checkSetting(Config.SEASON_RECORD));
        Config.week = 3;
        bootLoadStep(2);
        assertEquals(3, Config.week);
    }

    @Test
    public void zz_quitAnsweredYesEndsTheMidlet() {
        toTopMenu();
        press(SOFT_RIGHT);
        awaitState(18, 5000);
        // The key is never released, because the MIDlet has finished by then and the view would be
        // gone.
        view().keyPressed(SOFT_LEFT); // Yes (the MIDlet is gone before the key comes up)
        await(new Condition() {
            public boolean holds() {
                // Reads the private finished field of the live instance, so the check goes through
                // the three-argument get.
                return (Boolean) get(GameMidlet.class, "finished", GameMidlet.instance);
            }
        }, 5000);
        // The dialog instance stays set after a yes, unlike the no path checked in job5.
        assertNotNull(QuitDialog.instance);
    }

    // ---- helpers ----

    /** The main menu with no submenu open */
    static void toTopMenu() {
        start();
        // Any state above 4 is a screen past the main menu, left open when an earlier test failed;
        // one Back or No returns from it.
        if (GameFlow.state > 4) {
            press(SOFT_RIGHT); // Back (or No) from the screen a failed test left open
        }
        toMainMenu();
        // A nonzero menuId means a submenu such as Extras (31) or Options (35) is still open.
        if (GameFlow.menuId != 0) {
            press(SOFT_RIGHT);
        }
        assertEquals(0, GameFlow.menuId);
    }

    static void openSubmenu(int row, int key) {
        moveTo(row);
        press(key);
    }

    static void moveTo(int row) {
        // Steps the cursor one row per press, up while it is past the row and then down while it
        // is short of it.
        while ((Integer) get(GameFlow.class, "selectedIndex") > row) {
            press(UP);
        }
        while ((Integer) get(GameFlow.class, "selectedIndex") < row) {
            press(DOWN);
        }
    }

    static void setRecords(int games, int wins, int losses, int pointsFor, int pointsAgainst) {
        Config.statGames = games;
        Config.statWins = wins;
        Config.statLosses = losses;
        Config.statPointsFor = pointsFor;
        Config.statPointsAgainst = pointsAgainst;
    }

    /** Opens Extras > Records and returns its rows as drawn ("label|value") */
    static List<String> showRecords() {
        toTopMenu();
        openSubmenu(EXTRAS, FIRE);
        moveTo(2);
        press(FIRE);
        awaitState(8, 5000);
        return paintRows();
    }

    static String row(int labelId, String value) {
        return Assets.getText(labelId) + "|" + value;
    }

    /** Runs Config.init's load step n (1 options, 2 season, 3 rosters) the way the boot loading runs it */
    static void bootLoadStep(int n) {
        set(GameFlow.class, "loadStep", 0);
        set(GameFlow.class, "loadDone", n - 1);
        set(GameFlow.class, "loadTarget", n);
        // The three fields are set as boot loading leaves them just before step n, so init runs
        // that load step against what is in storage.
        Config.init();
    }

    /** Paints the current screen (game loop paused) and reads back its text rows; runs of glyphs split at gaps by '|' */
    static List<String> paintRows() {
        // Pausing keeps the game loop from painting while the test paints, and the 700 ms sleep
        // lets any frame in progress finish.
        GameMidlet.instance.pause();
        sleep(700);
        try {
            TextRecorder rec = new TextRecorder();
            Graphics2 g = new Graphics2();
            g.bind(rec);
            set(GameFlow.class, "redraw", true);
            // Setting redraw forces a full paint, so every row of the screen reaches the recorder.
            GameFlow.paint(g);
            return rec.rows();
        } finally {
            GameMidlet.instance.resume(); // shown again: the screen is entered anew
            // After the resume the screen slides in again; key presses are only used once the
            // transition is in phase 1 and the right soft key has a label.
            await(new Condition() {
                public boolean holds() {
                    return (Integer) get(GameFlow.class, "transitionPhase") == 1 && SoftKeyBar.labels[1] != -1;
                }
            }, 5000);
        }
    }

    /** A Graphics that draws nothing and records the glyphs of the game's font (record 83) by their position */
    static final class TextRecorder extends Graphics {
        /**
         * Glyphs keyed by y and then x, each holding its character code and width; the TreeMap
         * order yields rows top to bottom and glyphs left to right.
         */
        final TreeMap<Integer, TreeMap<Integer, int[]>> glyphs = new TreeMap<Integer, TreeMap<Integer, int[]>>();
        /**
         * As read below, byte 0 is the glyph height, byte 1 the first character code, byte 2 the
         * glyph count, then three bytes per glyph: a 16-bit source x and a width.
         */
        final byte[] m = RecordStream.getPageBytes(83);

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            // A draw counts as glyph i only when its source x, width and height all match that
            // entry, and glyph i stands for character m[1] + i; for example, with m[1] at 32,
            // glyph 33 is 'A'.
            for (int i = 0; i < (m[2] & 0xFF); i++) {
                if (((m[3 + i * 3] & 0xFF) << 8 | m[4 + i * 3] & 0xFF) == sx && (m[5 + i * 3] & 0xFF) == w
                        && h == (m[0] & 0xFF)) {
                    if (!glyphs.containsKey(y)) {
                        glyphs.put(y, new TreeMap<Integer, int[]>());
                    }
                    glyphs.get(y).put(x, new int[] {(m[1] & 0xFF) + i, w});
                }
            }
        }

        List<String> rows() {
            List<String> rows = new ArrayList<String>();
            for (TreeMap<Integer, int[]> line : glyphs.values()) {
                StringBuilder s = new StringBuilder();
                int next = Integer.MIN_VALUE;
                for (java.util.Map.Entry<Integer, int[]> e : line.entrySet()) {
                    // next is where the previous glyph ended; a glyph at x 10 with width 6 gives
                    // 16, so a glyph drawn at 16 joins the same run, while one at 40 starts a new
                    // run after '|'.
                    if (next != Integer.MIN_VALUE && e.getKey() != next) {
                        s.append('|');
                    }
                    s.append((char) e.getValue()[0]);
                    next = e.getKey() + e.getValue()[1];
                }
                rows.add(s.toString().trim());
            }
            return rows;
        }

        /**
         * The other drawing calls do nothing, so only glyph draws through drawRegion are recorded.
         */
        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        }
    }

    static Object get(Class<?> c, String name) {
        return get(c, name, null);
    }

    /**
     * Reads a field of any visibility; a null target reads a static field, and a lookup failure is
     * rethrown unchecked so the test fails.
     */
    static Object get(Class<?> c, String name, Object target) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes only static fields, since the target passed to Field.set is always null.
     */
    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
