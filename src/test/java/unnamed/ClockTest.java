package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The match's clock and periods (issue 11): the game clock, the play clock and the two-minute warning, timeouts,
 * the end of a quarter and halftime with their stats pages, overtime, the final score and the retry offer, and the
 * way back to the front end. Matches start from the main menu (Play now, or a new season) and run in the game's
 * own loop; to reach the end of a period the test sets the clock the code reads to 0 while a play is called. The
 * tests share one booted game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClockTest {
    private static final int STAR = 42, HASH = 35, FIVE = 53;

    // ---------------------------------------------------------------- one test per job

    /** Job 1: the clock runs from the snap and stops at the tackle; the play clock; the two-minute warning */
    @Test
    public void job1GameClockPlayClockAndTwoMinuteWarning() {
        startMatch();
        int full = Config.roundMinutes * 60000;
        endPeriod(0, 0, 0);
        firstAndTenAtMidfield(0); // the next period starts with the user on offence
        advance();
        await(() -> RaceEngine.raceStatus == 2 && RaceEngine.raceTime > 5, 10000);
        assertEquals("a new quarter from the settings' length", full, Config.roundMs);
        sleep(500);
        assertEquals("stopped while the play is called", full, Config.roundMs);
        press(FIRE); // the suggested play
        await(() -> RaceEngine.raceStatus == 3 && RaceEngine.raceTime > 2, 10000);
        press(FIRE); // snap
        await(() -> RaceEngine.raceStatus == 4, 10000);
        assertTrue("runs from the snap", RaceEngine.clockRunning);
        long snap = System.currentTimeMillis();
        int least = full;
        while (RaceEngine.raceStatus == 4 && System.currentTimeMillis() - snap < 60000) {
            least = Math.min(least, Config.roundMs);
            sleep(50);
        }
        await(() -> RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 2, 10000);
        assertTrue("time went off in the play", least < full || System.currentTimeMillis() - snap < 1500);
        assertTrue("the 15-second play clock runs after the play", RaceEngine.extensionRunning);
        int playClock = playClockLeft();
        assertTrue(playClock <= 15999 && playClock > 10000);
        if (RaceEngine.currentAction == 1) {
            assertFalse("a tackle stops the clock", RaceEngine.clockRunning);
            assertEquals("on a whole second", 0, Config.roundMs % 1000);
        }
        // the clock kept running after the play (as after a change of possession), just above 2:00 in Q2
        freeze(true);
        Config.roundMs = 121000;
        RaceEngine.clockRunning = true;
        freeze(false);
        await(() -> RaceEngine.restartFlag || RaceEngine.raceStatus != 6, 5000);
        assertTrue("the clock crossed 2:00 in the 2nd quarter", RaceEngine.restartFlag);
        press(FIRE); // continue: play calling shows the warning
        await(() -> RaceEngine.raceStatus == 2 && RaceEngine.raceTime > 2, 10000);
        assertFalse(RaceEngine.restartFlag);
        assertTrue(Hud.flashing);
        assertEquals(Assets.getText(188).toString(), Ui.textBuffer.toString());
        assertFalse("the warning stops the clock", RaceEngine.clockRunning);
        int left = Config.roundMs;
        sleep(500);
        assertEquals(left, Config.roundMs);
    }

    /** Job 2: # while calling a play calls a timeout: one fewer, the clock stops, "Timeout" */
    @Test
    public void job2TimeoutWithHashWhileCallingAPlay() {
        startMatch();
        endPeriod(0, 0, 0);
        firstAndTenAtMidfield(0); // the next period starts with the user on offence
        advance();
        await(() -> RaceEngine.raceStatus == 2 && RaceEngine.raceTime > 5, 10000);
        freeze(true);
        RaceEngine.clockRunning = true; // running on from the last play
        RaceEngine.extendLimit();
        freeze(false);
        await(() -> Config.roundMs < Config.roundMinutes * 60000, 3000); // the clock runs
        press(HASH);
        assertEquals(2, Config.timeouts);
        assertTrue(FootballGame.actionDone);
        assertFalse("the clock stops", RaceEngine.clockRunning);
        assertFalse("and the play clock", RaceEngine.extensionRunning);
        assertEquals(0, Config.roundMs % 1000);
        assertTrue(Hud.flashing);
        assertEquals(Assets.getText(186).toString(), Ui.textBuffer.toString());
        int left = Config.roundMs;
        sleep(500);
        assertEquals(left, Config.roundMs);
    }

    /** Job 3: halftime: the stats page, then the leaders, then the other team kicks off the 2nd half */
    @Test
    public void job3HalftimeStatsLeadersAndTheOtherTeamReceives() {
        startMatch();
        int firstReceiver = Config.currentTeam;
        Config.totals[0] = 40 * 288;
        Config.totalsAlt[0] = 25 * 288;
        Config.times[0] = 75;
        Config.statTables[1] = new int[] {5, 25 * 288, 1, 6};
        endPeriod(1, 7, 3);
        assertTrue(Hud.statsVisible);
        assertEquals("page 195, halftime", 1, hud("pageIndex"));
        assertEquals(0, Hud.stage);
        assertEquals("01:15", Hud.formatTime(Config.times[0]).toString());
        advance();
        assertEquals("the leaders' page", 1, Hud.stage);
        String leaders = Ui.textBuffer.toString();
        assertTrue(leaders, leaders.startsWith(League.rosters[0][5].getName().toString() + "|6 CAR, 25 YDS, 1 TD"));
        advance();
        await(() -> RaceEngine.raceStatus == 2 || RaceEngine.raceStatus == 3, 10000);
        assertFalse(Hud.statsVisible);
        assertEquals(2, Config.quarter);
        assertEquals("the first half's kicking team receives", firstReceiver ^ 1, Config.team);
        assertEquals(firstReceiver, RaceEngine.playerSide);
        assertEquals("kickoff", 1, Config.viewMode);
        assertEquals(5760, Config.centerY);
        assertEquals(3, Config.timeouts);
        assertEquals(Config.roundMinutes * 60000, Config.roundMs);
        assertEquals(7, Config.scores[0]);
    }

    /** Job 4: a tie goes to overtime; the final score; after a loss * replays with clean flags, 5 finishes */
    @Test
    public void job4OvertimeFinalScoreAndRetryAfterALoss() {
        startMatch();
        endPeriod(3, 10, 10);
        assertEquals("end of regulation", 3, hud("pageIndex"));
        advance();
        advance();
        await(() -> RaceEngine.raceStatus == 2 || RaceEngine.raceStatus == 3, 10000);
        assertEquals("overtime", 4, Config.quarter);
        assertEquals(2, Config.timeouts);
        assertEquals(1, Config.viewMode);
        assertFalse(FootballGame.quitRequested);
        Config.periodsLeft = 0; // as in the playoffs: no tie, and a lost match may be played again
        endPeriod(4, 10, 13);
        assertEquals("final", 4, hud("pageIndex"));
        advance();
        advance();
        assertTrue(FootballGame.overtimeFlag);
        assertEquals(Config.opponentTeamInfo.name + " " + Assets.getText(324).toString().trim() + " 13 - 10|"
                + Assets.getText(156), Ui.textBuffer.toString());
        advance();
        assertTrue("retry offered", FootballGame.endRequested);
        assertEquals(Assets.getText(233).toString(), Ui.textBuffer.toString());
        int games = Config.statGames;
        press(STAR);
        await(() -> RaceEngine.raceStatus < 4 && Config.quarter == 0, 10000);
        assertFalse(FootballGame.gameOver || FootballGame.quitRequested || FootballGame.overtimeFlag
                || FootballGame.endRequested);
        assertEquals(0, Config.scores[0] + Config.scores[1]);
        assertEquals(Config.roundMinutes * 60000, Config.roundMs);
        assertEquals(3, Config.timeouts);
        assertEquals("not counted", games, Config.statGames);
        assertEquals("the score strip starts over", "Q1", field(Camera.class, "quarterText").toString());
        endPeriod(0, 0, 0); // the replay goes on after its first quarter
        advance();
        await(() -> RaceEngine.raceStatus == 2 || RaceEngine.raceStatus == 3, 10000);
        assertEquals(1, Config.quarter);
        endPeriod(3, 0, 3);
        advance();
        advance();
        advance();
        assertTrue(FootballGame.endRequested);
        press(FIVE);
        awaitState(4, 10000);
        assertEquals(games + 1, Config.statGames);
    }

    /** Job 5: the match's end reaches the front end: exhibition to the main menu, counted in the records */
    @Test
    public void job5ExhibitionEndsInTheMainMenuAndIsCounted() {
        startMatch();
        int games = Config.statGames, wins = Config.statWins, points = Config.statPointsFor;
        endPeriod(3, 21, 14);
        advance();
        advance();
        advance(); // the final score message
        awaitState(4, 10000);
        assertEquals(0, Config.matchResult);
        assertEquals(games + 1, Config.statGames);
        assertEquals(wins + 1, Config.statWins);
        assertEquals(points + 21, Config.statPointsFor);
        assertFalse("nothing to resume", Config.isSet(0x10000) || Config.isSet(1));
    }

    /** Job 5: a season match returns to the hub with its result in the standings (last: the season stays) */
    @Test
    public void seasonMatchEndsInTheHubWithTheResult() {
        toMenu();
        choose(30);
        awaitState(17, 10000);
        while (Config.gameMode != 1) { // full season
            press(RIGHT);
        }
        press(SOFT_LEFT);
        awaitState(12, 10000);
        press(FIRE);
        awaitState(14, 10000);
        press(FIRE);
        awaitState(21, 10000);
        press(FIRE);
        await(() -> ((Byte) flow("animState")) >= 2, 10000);
        sleep(300);
        press(FIRE);
        awaitMatch();
        Team own = League.teams[Config.userTeam];
        int wins = own.wins, played = Config.seasonGames;
        endPeriod(3, 17, 3);
        advance();
        advance();
        advance();
        awaitState(37, 10000);
        assertEquals(1, Config.matchResult);
        assertEquals(played + 1, Config.seasonGames);
        assertEquals(wins + 1, own.wins);
        assertFalse(Config.isSet(1));
    }

    // ---------------------------------------------------------------- rules of the clock, periods and overtime

    /** The clock runs only while it is started and the play clock has time; time of possession by whole seconds */
    @Test
    public void ruleClockRunsOnlyWithThePlayClockAndCountsPossession() {
        toMenu(); // no match runs: the engine is called directly
        Config.team = 1;
        Config.quarter = 0;
        Config.times[1] = 0;
        Config.roundMs = 60000;
        RaceEngine.resetBoost();
        RaceEngine.clockRunning = false;
        RaceEngine.updateTimer(1000);
        assertEquals("stopped", 60000, Config.roundMs);
        RaceEngine.clockRunning = true;
        RaceEngine.updateTimer(1000);
        assertEquals("running in a play", 59000, Config.roundMs);
        RaceEngine.extendLimit(); // after the play: at most 15 s more
        RaceEngine.updateTimer(10000);
        RaceEngine.updateTimer(4900);
        assertEquals(44100, Config.roundMs);
        RaceEngine.updateTimer(200);
        RaceEngine.updateTimer(1000);
        assertEquals("the play clock ran out: the clock stands", 44100, Config.roundMs);
        assertEquals("possession: seconds the clock showed", 15, Config.times[1]);
        RaceEngine.resetBoost(); // the snap
        Config.roundMs = 400;
        RaceEngine.updateTimer(1000);
        assertEquals("not below 0", 0, Config.roundMs);
        assertEquals(16, Config.times[1]);
    }

    /** The play clock after a play adds the clock's part second, does not restart, and not when locked */
    @Test
    public void rulePlayClockStartsOncePerPlayUnlessLocked() {
        toMenu();
        Config.roundMs = 30400;
        RaceEngine.resetBoost();
        RaceEngine.extendLimit();
        assertTrue(RaceEngine.extensionRunning);
        assertEquals(15400, playClockLeft());
        RaceEngine.updateTimer(1000);
        RaceEngine.extendLimit();
        assertEquals("not started again", 14400, playClockLeft());
        RaceEngine.resetBoost();
        Scoring.locked = true;
        RaceEngine.extendLimit();
        Scoring.locked = false;
        assertFalse(RaceEngine.extensionRunning);
        assertEquals(15000, playClockLeft());
    }

    /** The warning comes when the clock crosses 2:00 in the 2nd and 4th quarters only */
    @Test
    public void ruleTwoMinuteWarningOnlyWhenCrossingTwoMinutesInQuartersTwoAndFour() {
        toMenu();
        Config.team = 0;
        for (int q = 0; q < 5; q++) {
            Config.quarter = q;
            Config.roundMs = 120500;
            RaceEngine.restartFlag = false;
            RaceEngine.resetBoost();
            RaceEngine.clockRunning = true;
            RaceEngine.updateTimer(1000);
            assertEquals("quarter " + (q + 1), q == 1 || q == 3, RaceEngine.restartFlag);
        }
        Config.quarter = 3;
        RaceEngine.restartFlag = false;
        RaceEngine.updateTimer(1000);
        assertFalse("already below 2:00", RaceEngine.restartFlag);
        RaceEngine.clockRunning = false;
    }

    /** A period lasts the settings' minutes (3 when unset); stopping the clock rounds it up to a whole second */
    @Test
    public void rulePeriodLengthFromSettingsAndStoppedClockOnWholeSeconds() {
        toMenu();
        int minutes = Config.roundMinutes;
        Config.roundMinutes = 1;
        RaceEngine.clockRunning = true;
        RaceEngine.resetTimer();
        assertEquals(60000, Config.roundMs);
        assertFalse(RaceEngine.clockRunning);
        Config.roundMinutes = 0;
        RaceEngine.resetTimer();
        assertEquals(180000, Config.roundMs);
        Config.roundMinutes = minutes;
        Config.roundMs = 59001;
        RaceEngine.clockRunning = true;
        RaceEngine.roundTimer();
        assertFalse(RaceEngine.clockRunning);
        assertEquals(60000, Config.roundMs);
        RaceEngine.roundTimer();
        assertEquals(60000, Config.roundMs);
        assertEquals("02:05", Hud.formatTime(125).toString());
        assertEquals("12:00", Hud.formatTime(720).toString());
    }

    /** The end of the 1st and 3rd quarters: one stats page, the same team keeps the ball, timeouts stay */
    @Test
    public void ruleEndOfFirstAndThirdQuarterOnePageAndPlayGoesOn() {
        startMatch();
        for (int q = 0; q <= 2; q += 2) {
            int team = Config.team, mode = Config.viewMode;
            Config.timeouts = 1;
            endPeriod(q, 3, 0);
            assertEquals(q, hud("pageIndex"));
            advance(); // one press ends the page: no leaders
            await(() -> RaceEngine.raceStatus == 2 || RaceEngine.raceStatus == 3, 10000);
            assertEquals(q + 1, Config.quarter);
            assertEquals(team, Config.team);
            assertEquals(mode, Config.viewMode);
            assertEquals(1, Config.timeouts);
            assertEquals(Config.roundMinutes * 60000, Config.roundMs);
            assertFalse(FootballGame.quitRequested);
        }
    }

    /** No timeout with none left, none on the receiving side of a kickoff, one a down; the kicker may take one */
    @Test
    public void ruleTimeoutNeedsOneLeftOnePerDownAndTheKickerBeforeTheSnap() {
        startMatch();
        endPeriod(0, 0, 0);
        firstAndTenAtMidfield(0); // the next period starts with the user on offence
        Config.timeouts = 0;
        advance();
        await(() -> RaceEngine.raceStatus == 2 && RaceEngine.raceTime > 5, 10000);
        press(HASH);
        assertFalse("none left", FootballGame.actionDone || Hud.flashing);
        Config.timeouts = 3;
        press(HASH);
        press(HASH);
        assertEquals("one a down", 2, Config.timeouts);
        playUntilResult(); // the snap clears the down's timeout
        assertFalse(FootballGame.actionDone);
        endPeriod(2, 0, 0);
        Config.team = 1; // the user kicks off the next quarter
        Config.viewMode = 1;
        advance();
        await(() -> RaceEngine.raceStatus == 2 && RaceEngine.raceTime > 5, 10000);
        press(HASH);
        assertEquals("not while calling the kickoff", 2, Config.timeouts);
        press(FIRE); // the kick
        await(() -> RaceEngine.raceStatus == 3 && RaceEngine.raceTime > 2, 10000);
        press(HASH);
        assertEquals("the kicking team before the snap", 1, Config.timeouts);
        await(() -> RaceEngine.raceStatus == 2, 5000);
    }

    /** A tie after overtime ends a regular season game; an exhibition or a playoff game plays another period */
    @Test
    public void ruleTieAfterOvertimeEndsOnlyARegularSeasonGame() {
        startMatch();
        endPeriod(4, 7, 7);
        assertEquals(4, hud("pageIndex"));
        advance();
        advance();
        await(() -> RaceEngine.raceStatus == 2 || RaceEngine.raceStatus == 3, 10000);
        assertEquals("exhibition: another overtime", 5, Config.quarter);
        Config.setFlag(256, false);
        Config.setFlag(32, true);
        endPeriod(5, 7, 7);
        advance();
        advance();
        await(() -> RaceEngine.raceStatus == 2 || RaceEngine.raceStatus == 3, 10000);
        assertEquals("playoffs: another overtime", 6, Config.quarter);
        assertEquals(2, Config.timeouts);
        Config.setFlag(32, false);
        endPeriod(6, 7, 7);
        advance();
        advance();
        assertTrue("a season game ends tied", FootballGame.quitRequested);
        assertEquals(Assets.getText(61) + "7 - 7|" + Assets.getText(156), Ui.textBuffer.toString());
        Config.setFlag(256, true);
        advance();
        awaitState(4, 10000);
    }

    /** In overtime the first score ends the match at once, with the clock still running */
    @Test
    public void ruleSuddenDeathInOvertime() {
        startMatch();
        endPeriod(3, 10, 10);
        advance();
        advance();
        await(() -> RaceEngine.raceStatus == 2 || RaceEngine.raceStatus == 3, 10000);
        playUntilResult();
        freeze(true);
        Config.scores[1] = 13; // as if the play had been a field goal
        freeze(false);
        sleep(600);
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 7, 10000);
        assertTrue(Config.roundMs > 0);
        assertEquals(4, Config.quarter);
        advance();
        advance();
        assertTrue(FootballGame.quitRequested);
        advance();
        awaitState(4, 10000);
    }

    /** The retry comes only after a loss with no periods left: a playoff win and an exhibition loss just end */
    @Test
    public void ruleNoRetryAfterAWinOrWhenPeriodsAreLeft() {
        startMatch();
        Config.periodsLeft = 0;
        endPeriod(3, 14, 7);
        advance();
        advance();
        advance();
        awaitState(4, 10000);
        assertFalse(FootballGame.endRequested);
        int losses = Config.statLosses;
        startMatch();
        endPeriod(3, 0, 7);
        advance();
        advance();
        advance();
        awaitState(4, 10000);
        assertFalse(FootballGame.endRequested);
        assertEquals(losses + 1, Config.statLosses);
    }

    /** The game leaders: most yards, then most touchdowns, then (passing) fewest interceptions */
    @Test
    public void ruleGameLeadersByYardsThenTouchdowns() {
        toMenu();
        Config.statTables[0] = new int[] {1, 100, 1, 2, 2, 100, 1, 0, 3, 90, 4, 0};
        Config.statTables[1] = new int[] {4, 50, 0, 9, 5, 50, 1, 3};
        Config.statTables[3] = null;
        assertEquals("fewer interceptions", 4, RaceEngine.findBestEntry(0));
        assertEquals("more touchdowns", 4, RaceEngine.findBestEntry(1));
        assertEquals("nobody", -1, RaceEngine.findBestEntry(3));
        Config.statTables[0] = null;
        Config.statTables[1] = null;
    }

    // ---------------------------------------------------------------- helpers

    /** The main menu; a running match is left through its end */
    private static void toMenu() {
        start();
        if (GameFlow.state == 1) {
            press(SOFT_RIGHT);
        }
        if (GameFlow.state == 5) {
            FootballGame.gameOver = true;
        }
        await(() -> GameFlow.state == 4 || GameFlow.state == 37, 20000);
        if (GameFlow.state == 37) {
            press(SOFT_RIGHT);
        }
        awaitState(4, 20000);
    }

    /** Play now from the main menu (giving up a season if one was started); waits for the first kickoff */
    private static void startMatch() {
        toMenu();
        choose(33);
        await(() -> GameFlow.state == 5 || GameFlow.state == 18, 10000);
        if (GameFlow.state == 18) {
            press(SOFT_LEFT);
        }
        awaitMatch();
    }

    /** Plays on with fire (play calls, snaps, kicks) until a play has ended */
    private static void playUntilResult() {
        await(() -> {
            int s = RaceEngine.raceStatus;
            if ((s == 2 || s == 3) && RaceEngine.raceTime > 5) {
                press(FIRE);
            }
            return s == 6 && RaceEngine.raceTime > 12;
        }, 60000);
    }

    private static void awaitMatch() {
        await(() -> GameFlow.state == 5 && !(Boolean) flow("transitioning"), 30000);
        await(() -> RaceEngine.raceStatus >= 2, 10000);
    }

    /**
     * Ends the running period with this score: sets the clock the code reads to 0 while a play is called or lined
     * up (a play already running is played out and its result passed), and waits for the first stats page.
     */
    private static void endPeriod(int quarter, int own, int other) {
        Config.quarter = quarter;
        Config.scores[0] = own;
        Config.scores[1] = other;
        await(() -> {
            int s = RaceEngine.raceStatus;
            if (s == 2 || s == 3) {
                Config.roundMs = 0;
            } else if (s == 6 && RaceEngine.raceTime > 12) {
                press(FIRE);
            }
            return s == 7;
        }, 60000);
        await(() -> RaceEngine.raceTime > 2, 5000);
    }

    /** Fire on a stats page or message of the period's end, and waits until the period's end has taken it */
    private static void advance() {
        press(FIRE);
        sleep(1500); // the period's end acts 20 ticks after it began
    }

    private static int playClockLeft() {
        return (Integer) field(RaceEngine.class, "roundTimeLeft");
    }

    private static int hud(String name) {
        return (Integer) field(Hud.class, name);
    }
}
