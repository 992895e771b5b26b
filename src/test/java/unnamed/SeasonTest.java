package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The season (issue 6): new season, hub, weekly progress, standings, playoffs and champion, continue after a
 * restart and resume of an interrupted match. Matches are ended through the engine's own end (gameOver, which
 * makes FootballGame.tick call Engine.endGame). The tests share one booted game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {

    // ---------------------------------------------------------------- helpers

    private static void set(String name, Object value) {
        try {
            java.lang.reflect.Field f = GameFlow.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the main menu (no save): New season, type and difficulty, the user's team, up to the matchup */
    private static void newSeason(int mode, int teamSteps) {
        toMainMenu();
        assertEquals("New season is the first item without a save", 30, ((int[]) flow("menuItems"))[1]);
        press(FIRE);
        awaitState(17, 5000);
        while (Config.gameMode != mode) { // the screen keeps the last choice
            press(RIGHT);
        }
        press(DOWN);
        while (Config.difficulty != 1) {
            press(RIGHT);
        }
        int[] labels = (int[]) flow("menuIcons");
        assertEquals("season type text", 71 + mode, labels[0]);
        assertEquals("its description", new int[] {79, 77, 78}[mode], ((Integer) flow("menuColor")).intValue());
        assertEquals("difficulty text", 75, labels[1]);
        press(FIRE);
        awaitState(12, 5000);
        for (int i = 0; i < teamSteps; i++) {
            press(DOWN);
        }
        press(FIRE);
        awaitState(14, 5000);
    }

    /** From the matchup: Play, flip the coin, Play; waits until the match runs */
    private static void playMatchup() {
        press(FIRE);
        awaitState(21, 5000);
        press(FIRE);
        await(new Condition() {
            public boolean holds() {
                return ((Byte) flow("animState")).byteValue() >= 2;
            }
        }, 10000);
        sleep(300);
        press(FIRE);
        await(new Condition() {
            public boolean holds() {
                return GameFlow.state == 5 && !((Boolean) flow("transitioning")).booleanValue();
            }
        }, 30000);
        sleep(500);
    }

    /** Ends the running match with this score, as the match's end does, and waits for the screen it leads to */
    private static void endMatch(int own, int other, int nextState) {
        Config.scores[0] = own;
        Config.scores[1] = other;
        FootballGame.gameOver = true;
        awaitState(nextState, 10000);
    }

    /** In the hub: Play next game (item 0) */
    private static void hubPlay() {
        assertEquals(37, GameFlow.state);
        press(FIRE);
    }

    private static void hubItem(int index) {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Stops the game loop for the duration of a direct call (the loop skips frames while the MIDlet is paused) */
    private static void freeze(boolean on) {
        GameMidlet.instance.paused = on;
        sleep(on ? 700 : 300);
    }

    /** Config.init as the boot loading runs it (a sub-loader): with the step counters reset its steps all run */
    private static void runLoaderInit() {
        set("loadDone", Integer.valueOf(0));
        set("loadStep", Integer.valueOf(0));
        set("loadTarget", Integer.valueOf(100));
        Config.init();
    }

    // ---------------------------------------------------------------- one test per job

    /** Job 1: season type, difficulty, team (opponent from the schedule), matchup, coin toss, the week's match */
    @Test
    public void a1_newSeasonToTheWeeksMatch() {
        newSeason(1, 1);
        assertEquals("full season", 1, Config.gameMode);
        assertEquals(1, Config.difficulty);
        assertEquals(16, Config.scheduleLength);
        assertTrue("season flag", Config.isSet(0x8000));
        assertEquals("New York Knights", Config.userTeamInfo.name.toString());
        assertEquals("week 1 opponent from schedule row 2", 26, Config.opponentTeam);
        assertEquals(1, Config.week);
        press(SOFT_RIGHT); // Back to the team select: it shows the same week-1 opponent
        awaitState(12, 5000);
        assertEquals(26, Config.opponentTeam);
        press(FIRE);
        awaitState(14, 5000);
        assertEquals(1, Config.week);
        assertEquals(26, Config.opponentTeam);
        playMatchup();
        assertEquals(1, Config.userTeam);
        assertSame(League.teams[26], Config.opponentTeamInfo);
    }

    /** Job 3: the match ends, the week's results are in (the other games too), the hub comes back */
    @Test
    public void a2_weeklyProgress() {
        endMatch(21, 7, 37);
        assertEquals(1, Config.matchResult);
        assertEquals(1, Config.seasonGames);
        assertEquals(1, League.teams[1].wins);
        assertEquals(1, League.teams[26].losses);
        for (int t = 0; t < 32; t++) {
            assertEquals("every team played week 1", 1, League.teams[t].gamesPlayed);
        }
    }

    /** Rule: entering the matchup again (Back and Play, or re-shown after hiding) does not skip a week */
    @Test
    public void a2b_weekAdvanceIdempotentOnReentry() {
        hubPlay();
        awaitState(14, 5000);
        assertEquals(2, Config.week);
        assertEquals("week 2: schedule row 0", 30, Config.opponentTeam);
        freeze(true);
        GameFlow.onShow(); // re-entry of state 14 after the application was hidden
        freeze(false);
        sleep(800); // the screen slides in again
        press(SOFT_RIGHT); // Back to the hub, then the matchup again
        awaitState(37, 5000);
        hubPlay();
        awaitState(14, 5000);
        assertEquals("the week advances once", 2, Config.week);
        assertEquals(30, Config.opponentTeam);
        press(SOFT_RIGHT);
        awaitState(37, 5000);
    }

    /** Job 2: the hub's items: season rosters submenu and back, standings and back; text 353 in week 5 */
    @Test
    public void a3_seasonHub() {
        assertArrayEquals(new int[] {26, 352, 110}, (int[]) flow("optionIds"));
        hubItem(1);
        awaitState(4, 5000);
        assertEquals("season roster submenu", 352, GameFlow.menuId);
        press(SOFT_RIGHT);
        awaitState(37, 5000);
        hubItem(2);
        awaitState(16, 5000);
        press(SOFT_RIGHT);
        awaitState(37, 5000);
        freeze(true);
        Bitmap week2 = hubImage();
        Config.week = 5;
        Bitmap week5 = hubImage();
        Config.week = 2;
        freeze(false);
        assertFalse("trade deadline notice drawn in week 5", samePixels(week2, week5));
    }

    /** The current screen drawn by GameFlow.paint into an image (game loop stopped) */
    private static Bitmap hubImage() {
        Bitmap b = Assets.createImage(320, 240);
        Graphics2 g = new Graphics2();
        g.bind(b.image.getGraphics());
        set("redraw", Boolean.TRUE);
        GameFlow.paint(g);
        return b;
    }

    private static boolean samePixels(Bitmap a, Bitmap b) {
        int[] pa = new int[320 * 240];
        int[] pb = new int[320 * 240];
        a.image.getRGB(pa, 0, 320, 0, 0, 320, 240);
        b.image.getRGB(pb, 0, 320, 0, 0, 320, 240);
        return java.util.Arrays.equals(pa, pb);
    }

    /** Job 4: standings start at the user's division, left/right cycle the 8 divisions, teams sorted by wins */
    @Test
    public void a4_standings() {
        hubItem(2);
        awaitState(16, 5000);
        assertEquals("Atlantic North", 0, ((Integer) flow("textColorIndex")).intValue());
        for (int i = 0; i < 7; i++) {
            press(RIGHT);
        }
        assertEquals(7, ((Integer) flow("textColorIndex")).intValue());
        press(RIGHT);
        assertEquals("wraps after 8 divisions", 0, ((Integer) flow("textColorIndex")).intValue());
        press(LEFT);
        assertEquals(7, ((Integer) flow("textColorIndex")).intValue());
        press(RIGHT);
        freeze(true);
        Bitmap week2 = hubImage();
        int[] order = (int[]) flow("rankOrder");
        boolean user = false;
        for (int i = 0; i < 4; i++) {
            user |= order[i] == Config.userTeam;
            assertEquals(0, League.teams[order[i]].division);
            assertTrue(i == 0 || League.teams[order[i - 1]].wins >= League.teams[order[i]].wins);
        }
        assertTrue("the user's team is listed", user);
        assertEquals("the winner of week 1 on top", 1, League.teams[order[0]].wins);
        Config.week = 17;
        Bitmap playoffs = hubImage();
        Config.week = 2;
        freeze(false);
        assertFalse("\"Week 2\" and the post-season label differ", samePixels(week2, playoffs));
        press(SOFT_RIGHT);
        awaitState(37, 5000);
    }

    /** Job 6: the season survives a restart (Config.init's load) and "continue season" returns to the same week */
    @Test
    public void a5_continueAfterRestart() {
        int wins = League.teams[1].wins;
        enterMenuFromHub();
        freeze(true); // the game is closed: the fields are lost, then the boot loading reads the records
        Config.week = 0;
        Config.seasonGames = 0;
        Config.flags = 0;
        League.resetSeason();
        runLoaderInit();
        assertTrue(Config.isSet(0x8000));
        assertEquals("week 2 was entered before the restart", 2, Config.week);
        assertEquals(1, Config.seasonGames);
        assertEquals(wins, League.teams[1].wins);
        assertEquals(1, League.teams[26].losses);
        GameFlow.buildMainMenu();
        freeze(false);
        assertEquals("Continue season", 28, ((int[]) flow("menuItems"))[0]);
        press(FIRE);
        awaitState(37, 5000);
        hubPlay();
        awaitState(14, 5000);
        assertEquals("the same week", 2, Config.week);
        assertEquals(30, Config.opponentTeam);
    }

    private static void enterMenuFromHub() {
        press(SOFT_RIGHT);
        awaitState(4, 5000);
    }

    /** Job 6: a match left from its pause menu is resumed with its state (27/29, the learned weights restored) */
    @Test
    public void a6_resumeInterruptedMatch() {
        playMatchup();
        Config.scores[0] = 10;
        Config.scores[1] = 3;
        Config.quarter = 2;
        Config.persistGame(); // as the match saves after every play
        press(SOFT_RIGHT); // Pause
        sleep(600);
        press(SOFT_LEFT); // Main menu
        awaitState(4, 10000);
        assertTrue("left unfinished", Config.isSet(1) && Config.isSet(0x18000));
        assertEquals("Resume season game", 29, ((int[]) flow("menuItems"))[0]);
        Config.scores[0] = 0;
        Config.quarter = 0;
        view().keyPressed(FIRE);
        await(new Condition() {
            public boolean holds() {
                return LevelMenu.restoreSaved;
            }
        }, 3000);
        view().keyReleased(FIRE);
        await(new Condition() {
            public boolean holds() {
                return GameFlow.state == 5 && !((Boolean) flow("transitioning")).booleanValue();
            }
        }, 30000);
        assertFalse("saved weights taken by the play calling", LevelMenu.restoreSaved);
        assertEquals(10, Config.scores[0]);
        assertEquals(3, Config.scores[1]);
        assertEquals(2, Config.quarter);
        assertEquals(30, Config.opponentTeam);
        endMatch(10, 3, 37);
        assertEquals(2, Config.seasonGames);
        assertEquals(2, League.teams[1].wins);
    }

    private static void setRecords(int games, int userWins) {
        for (int t = 0; t < 32; t++) {
            League.teams[t].gamesPlayed = games;
            League.teams[t].wins = games / 2;
            League.teams[t].losses = games - games / 2;
        }
        League.teams[Config.userTeam].wins = userWins;
        League.teams[Config.userTeam].losses = games - userWins;
    }

    /** Job 5: last regular week, "made the playoffs" (80), three playoff rounds, the title (96) and the season reset */
    @Test
    public void a7_playoffsAndChampion() {
        freeze(true);
        Config.seasonGames = 15;
        Config.week = 15;
        setRecords(15, 15);
        freeze(false);
        hubPlay();
        awaitState(14, 5000);
        assertEquals(16, Config.week);
        playMatchup();
        endMatch(28, 0, 37);
        assertTrue("post-season", Config.isSet(32));
        assertEquals(0, Config.playoffStage);
        hubPlay();
        awaitState(15, 5000);
        assertEquals(80, ((Integer) flow("selectedPlay")).intValue());
        assertNotNull("image for 80", flow("splashImage"));
        press(FIRE);
        awaitState(14, 5000);
        assertEquals("round 1", 1, Config.playoffStage);
        assertEquals(17, Config.week);
        assertEquals(0, League.teams[Config.opponentTeam].conference);
        for (int round = 2; round <= 4; round++) {
            playMatchup();
            endMatch(21, 20, 37);
            assertEquals(round == 4 ? 5 : 3, Config.matchResult);
            assertEquals(round % 4, Config.playoffStage);
            hubPlay();
            if (round < 4) {
                awaitState(14, 5000);
                assertEquals("final against the other conference", round == 3 ? 1 : 0,
                        League.teams[Config.opponentTeam].conference);
            }
        }
        awaitState(15, 5000);
        assertEquals("champion", 96, ((Integer) flow("selectedPlay")).intValue());
        assertFalse("season over", Config.isSet(0x18000));
        assertEquals(0, Config.week);
        assertEquals(0, League.teams[1].wins);
        press(FIRE);
        awaitState(14, 5000);
    }

    /** Job 5: missing the playoffs ends the season (93, image 203): reset, and OK returns to the main menu */
    @Test
    public void a8_missedPlayoffsEndsTheSeason() {
        press(SOFT_RIGHT);
        awaitState(12, 5000);
        press(SOFT_RIGHT);
        awaitState(17, 5000);
        press(SOFT_RIGHT);
        awaitState(4, 5000);
        newSeason(2, 0);
        assertEquals(7, Config.scheduleLength);
        freeze(true);
        Config.seasonGames = 5;
        Config.week = 6;
        setRecords(5, 0);
        freeze(false);
        playMatchup();
        endMatch(0, 7, 15);
        assertEquals(93, ((Integer) flow("selectedPlay")).intValue());
        assertNotNull(flow("splashImage"));
        assertFalse(Config.isSet(0x8000 | 32));
        assertEquals(0, Config.seasonGames);
        press(FIRE);
        awaitState(4, 5000);
        assertEquals("no continue item", 30, ((int[]) flow("menuItems"))[1]);
    }

    // ---------------------------------------------------------------- rules (direct calls, game loop stopped)

    /** A season state: user team 5, short season week n played (row n-1), the match's flag 1 set */
    private static void seasonAt(int week, int games) {
        League.resetSeason();
        Config.flags = 0x8000 | 1;
        Config.gameMode = 2;
        Config.scheduleLength = 7;
        Config.userTeam = 5;
        Config.week = week;
        Config.seasonGames = games;
    }

    /** Each pairing of the week's row gets one result, recorded once; the user's game takes the match score */
    @Test
    public void b1_otherGamesOfTheWeekGetResults() {
        freeze(true);
        seasonAt(3, 2);
        Config.opponentTeam = 22; // row 2: 5 - 22
        League.recordResult(10, 3);
        League.recordResult(10, 3);
        int[][] row2 = {{0, 29}, {30, 28}, {31, 27}, {1, 26}, {2, 25}, {3, 24}, {4, 23}, {6, 21}, {7, 20}, {8, 19},
                {9, 18}, {10, 17}, {11, 16}, {12, 15}, {13, 14}};
        for (int[] p : row2) {
            Team a = League.teams[p[0]];
            Team b = League.teams[p[1]];
            assertEquals(1, a.gamesPlayed);
            assertEquals(1, b.gamesPlayed);
            assertEquals(a.wins, b.losses);
            assertEquals(b.wins, a.losses);
        }
        assertEquals("recorded once", 1, League.teams[5].wins);
        assertEquals(1, League.teams[22].losses);
        assertEquals(3, Config.seasonGames);
        assertEquals(1, Config.matchResult);
        freeze(false);
    }

    /** Standings: wins first, then fewer losses; the four best of a conference make the playoffs */
    @Test
    public void b2_standingsAndQualification() {
        freeze(true);
        seasonAt(7, 6);
        setRecords(6, 3);
        League.teams[0].wins = 6;
        League.teams[1].wins = 5;
        League.teams[2].wins = 5;
        League.teams[3].wins = 4;
        League.teams[3].losses = 1; // 4-1-1 before 4-2
        League.teams[4].wins = 4;
        League.teams[4].losses = 2;
        Config.userTeam = 4;
        assertFalse("fifth", League.madePlayoffs());
        Config.userTeam = 3;
        assertTrue("fourth on fewer losses", League.madePlayoffs());
        Config.userTeam = 16; // other conference, 3-3 like most
        League.teams[16].wins = 0;
        League.teams[16].losses = 6;
        assertFalse(League.madePlayoffs());
        freeze(false);
    }

    /** Playoff results: qualification leads to round 1 (no ties: periodsLeft 0), a loss or tie eliminates, the final */
    @Test
    public void b3_playoffQualificationAndElimination() {
        freeze(true);
        seasonAt(6, 5);
        setRecords(5, 5);
        Config.opponentTeam = 23; // row 5: 5 - 23... any opponent
        League.recordResult(7, 0);
        assertTrue(Config.isSet(32));
        assertEquals("no ties in the playoffs", 0, Config.periodsLeft);
        assertEquals(1, Config.matchResult);
        Config.playoffStage = 1;
        Config.setFlag(1, true);
        League.recordResult(3, 3);
        assertEquals("a tie is no win: eliminated (90)", 4, Config.matchResult);
        Config.playoffStage = 3;
        Config.setFlag(1, true);
        League.recordResult(3, 7);
        assertEquals("lost the final (91)", 2, Config.matchResult);
        Config.setFlag(1, true);
        League.recordResult(7, 3);
        assertEquals(5, Config.matchResult);
        assertTrue(League.hasWonFinal());
        seasonAt(6, 5);
        setRecords(5, 0);
        League.recordResult(7, 0);
        assertEquals("missed (93)", 7, Config.matchResult);
        assertFalse(Config.isSet(32));
        freeze(false);
    }

    /** A season in the playoffs is saved and read back by the boot loading (Config.init) as after a restart */
    @Test
    public void b4_seasonSavedAndLoadedBack() {
        freeze(true);
        seasonAt(8, 7);
        Config.flags |= 32;
        Config.playoffStage = 2;
        Config.periodsLeft = 0;
        Config.opponentTeam = 9;
        Config.difficulty = 2;
        Config.homeSide = 0;
        setRecords(7, 6);
        League.teams[31].wins = 1;
        Config.persistSeason();
        Config.flags = 0;
        Config.playoffStage = 0;
        Config.periodsLeft = 1;
        Config.week = 0;
        Config.homeSide = 1;
        League.resetSeason();
        runLoaderInit();
        assertTrue(Config.isSet(0x8000 | 32));
        assertEquals(2, Config.playoffStage);
        assertEquals("still no ties after a restart", 0, Config.periodsLeft);
        assertEquals(8, Config.week);
        assertEquals(7, Config.seasonGames);
        assertEquals(7, Config.scheduleLength);
        assertEquals(2, Config.gameMode);
        assertEquals(2, Config.difficulty);
        assertEquals(0, Config.homeSide);
        assertEquals(9, Config.opponentTeam);
        assertEquals(6, League.teams[5].wins);
        assertEquals(1, League.teams[31].wins);
        assertEquals(7, League.teams[31].gamesPlayed);
        freeze(false);
    }
}
