/*
 * Drives the front end around a single game with key presses from the shared harness and checks
 * the state and settings each screen leaves behind, from the main menu through team select,
 * matchup and coin toss into a match and back. All tests share one booted game, so each first
 * reaches a known screen through toMenu or toCoinToss, which end any match an earlier test left
 * running. Every wait goes through await or awaitState with a time limit, so an assertion only
 * runs once its screen has been entered. Matches are ended through endMatch rather than played,
 * and the records these tests check are counted on that path.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end around a single game: Play Now (title and menu), exhibition team select, matchup, coin toss,
 * the way back from a match, and the overwrite question when a save exists. The first test needs the title
 * screen, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExhibitionTest {
    @Test
    public void job1PlayNowFromTitleAndFromMenuStartsQuickGame() {
        start();
        // If start leaves the game in state 1, the right soft key moves it on before the title
        // screen (state 3) is awaited.
        if (GameFlow.state == 1) {
            press(SOFT_RIGHT);
        }
        await(() -> GameFlow.state == 3, 20000);
        press(FIRE); // opens the choice: main menu / Play Now
        press(DOWN);
        press(FIRE);
        awaitMatch();
        assertQuickGame();
        endMatch();
        // endMatch has returned to the main menu, so the second quick game starts from the menu's
        // entry rather than the title's.
        choose(33);
        awaitMatch();
        assertQuickGame();
        endMatch();
    }

    @Test
    public void job2ExhibitionTeamSelectChangesTeamsAndSides() {
        toMenu();
        choose(32);
        awaitState(12, 10000);
        assertTrue("exhibition", Config.isSet(256));
        assertEquals(Config.favoriteTeam, Config.userTeam);
        assertNotNull("logo drawn", flow("leftTeamImage"));
        int user = Config.userTeam;
        int opp = Config.opponentTeam;
        press(DOWN); // the marker is on the user's side
        // Team numbers wrap modulo 32, so a user on team 31 moves to team 0.
        assertEquals((user + 1) % 32, Config.userTeam);
        press(RIGHT); // marker to the CPU's side
        press(DOWN);
        assertEquals((opp + 1) % 32, Config.opponentTeam);
        press(SOFT_LEFT);
        awaitState(14, 10000);
        // Confirming with the marker on the CPU's side swaps the two: the user takes the changed
        // right-hand team and the CPU gets the user's changed team.
        assertEquals("user took the right-hand team", (opp + 1) % 32, Config.userTeam);
        assertEquals((user + 1) % 32, Config.opponentTeam);
        assertEquals("right-hand team plays away", 0, Config.homeSide);
        assertSame("rosters of the chosen teams", League.teams[Config.userTeam], Config.userTeamInfo);
        assertSame(League.teams[Config.opponentTeam], Config.opponentTeamInfo);
        press(SOFT_RIGHT);
        awaitState(12, 10000);
        // Going back keeps the changed team numbers but returns the user to the left-hand, home
        // side.
        assertEquals("a new visit undoes the switch", (user + 1) % 32, Config.userTeam);
        assertEquals(1, Config.homeSide);
        press(SOFT_RIGHT);
        awaitState(4, 10000);
    }

    @Test
    public void job3MatchupPlayGoesToCoinTossAndBackReturns() {
        toCoinToss();
        press(SOFT_RIGHT);
        awaitState(14, 10000);
        press(SOFT_RIGHT);
        awaitState(12, 10000);
        press(SOFT_RIGHT);
        awaitState(4, 10000);
    }

    @Test
    public void job4CoinTossChoiceSetsKickoffTeamAndStartsMatch() {
        toCoinToss();
        flip();
        // animState 2 marks a won toss, as the coin toss rule test also reads it; only the winner
        // is offered receive first, and DOWN switches to kicking off.
        if ((Byte) flow("animState") == 2) {
            assertTrue("won: receive offered first", Config.isSet(0x4000));
            press(DOWN);
            assertFalse("kick off chosen", Config.isSet(0x4000));
        }
        boolean receive = Config.isSet(0x4000);
        press(SOFT_LEFT);
        // Either state is accepted, since the match may be entered directly or after state 13.
        await(() -> GameFlow.state == 13 || GameFlow.state == 5, 10000);
        // Receiving makes the user's side, team 0, the current team; kicking off makes it team 1.
        assertEquals(receive ? 0 : 1, Config.currentTeam);
        awaitMatch();
        endMatch();
    }

    @Test
    public void job5FinishedExhibitionReturnsToMainMenu() {
        toMenu();
        choose(33);
        awaitMatch();
        int games = Config.statGames;
        endMatch();
        assertEquals(0, Config.matchResult);
        assertFalse("nothing left to resume", Config.isSet(0x10000) || Config.isSet(1));
        assertEquals("counted in the records", games + 1, Config.statGames);
        assertFalse((Boolean) flow("hasContinueItem"));
    }

    @Test
    public void job6ExhibitionOverSuspendedMatchAsksFirst() {
        toMenu();
        choose(33);
        awaitMatch();
        // The match is left to run for a second before the pause, so there is a started match to
        // keep.
        sleep(1000);
        press(SOFT_RIGHT); // pause
        await(() -> RaceEngine.raceStatus == 5, 5000);
        press(SOFT_LEFT); // to the main menu, the match kept
        awaitState(4, 10000);
        assertTrue("match suspended", Config.isSet(0x10000));
        choose(32);
        awaitState(18, 10000);
        // Action 103 is the question asked over a suspended match; the season test expects 99 for
        // its own text.
        assertEquals(103, flow("actionId"));
        press(SOFT_RIGHT); // No
        awaitState(4, 10000);
        assertTrue("save kept", Config.isSet(0x10000));
        choose(32);
        awaitState(18, 10000);
        press(SOFT_LEFT); // Yes
        awaitState(12, 10000);
        // The mask joins the suspended-match bit 0x10000 and the season bit 0x8000 that this file
        // checks elsewhere.
        assertFalse("save given up", Config.isSet(0x18000));
        assertTrue(Config.isSet(256));
        press(SOFT_RIGHT);
        awaitState(4, 10000);
    }

    @Test
    public void ruleSeasonInProgressAsksWithItsOwnTextAndLocksSides() {
        toMenu();
        choose(30);
        awaitState(17, 10000);
        press(RIGHT); // full season
        press(SOFT_LEFT);
        awaitState(12, 10000);
        press(RIGHT);
        // Even after RIGHT, the marker stays on the user's left-hand side in a season.
        assertTrue("a season's sides cannot be switched", (Boolean) flow("leftIsUser"));
        press(SOFT_LEFT);
        awaitState(14, 10000);
        assertTrue("season started", Config.isSet(0x8000));
        press(SOFT_RIGHT);
        awaitState(12, 10000);
        press(SOFT_RIGHT);
        awaitState(17, 10000);
        press(SOFT_RIGHT);
        awaitState(4, 10000);
        choose(32);
        awaitState(18, 10000);
        assertEquals(99, flow("actionId"));
        press(SOFT_LEFT);
        awaitState(12, 10000);
        assertFalse("season given up", Config.isSet(0x8000));
        press(SOFT_RIGHT);
        awaitState(4, 10000);
    }

    @Test
    public void ruleTeamSelectWrapsAroundOnBothSides() {
        toMenu();
        choose(32);
        awaitState(12, 10000);
        int user = Config.userTeam;
        // The loop presses UP user + 1 times: from team 5 it steps through 4, 3, 2, 1, 0 and lands
        // on 31.
        for (int i = 0; i <= user; i++) {
            press(UP);
        }
        assertEquals("below team 0 comes the last team", 31, Config.userTeam);
        press(DOWN);
        assertEquals(0, Config.userTeam);
        press(LEFT);
        int opp = Config.opponentTeam;
        // 32 - opp presses of DOWN: from team 30 it goes to 31, then wraps to 0.
        for (int i = opp; i < 32; i++) {
            press(DOWN);
        }
        assertEquals("after the last team comes team 0", 0, Config.opponentTeam);
        press(UP);
        assertEquals(31, Config.opponentTeam);
        press(SOFT_RIGHT);
        awaitState(4, 10000);
    }

    @Test
    public void ruleCoinTossIsWonWhenTheCoinShowsTheCallAndTheCpuChoiceSetsKickoff() {
        toCoinToss();
        // Tosses are repeated, up to ten, until the CPU wins one, because only a lost toss shows
        // the CPU's choice.
        for (int tries = 0; tries < 10; tries++) {
            boolean heads = (Boolean) flow("toggleFlag");
            flip();
            boolean won = (Byte) flow("animState") == 2;
            // The toss is won exactly when the settled frame matches the call read before the
            // flip.
            assertEquals("frame 7 heads, frame 2 tails", heads == ((Byte) flow("animIndex") == 7), won);
            if (!won) {
                // After a lost toss the 0x4000 bit carries the CPU's choice; clear means the CPU
                // receives, which makes the user's side team 1.
                boolean cpuReceives = !Config.isSet(0x4000); // text 138, else 139
                press(SOFT_LEFT);
                await(() -> GameFlow.state == 13 || GameFlow.state == 5, 10000);
                assertEquals(cpuReceives ? 1 : 0, Config.currentTeam);
                awaitMatch();
                endMatch();
                return;
            }
            press(SOFT_RIGHT); // back to the matchup, and toss again
            awaitState(14, 10000);
            press(SOFT_LEFT);
            awaitState(21, 10000);
            // The call is switched before the next toss, so the loop does not keep making the same
            // call.
            press(DOWN); // the other call
        }
        fail("the CPU never won the toss");
    }

    // ---- helpers ----

    private static void assertQuickGame() {
        // A quick game is an exhibition between the user's favourite team and a different opponent
        // whose team record is already loaded.
        assertTrue(Config.isSet(256));
        assertEquals(Config.favoriteTeam, Config.userTeam);
        assertNotEquals(Config.userTeam, Config.opponentTeam);
        assertSame("the match's teams are loaded", League.teams[Config.opponentTeam], Config.opponentTeamInfo);
    }

    /** The main menu; a match still running is ended first */
    private static void toMenu() {
        start();
        if (GameFlow.state == 1) {
            press(SOFT_RIGHT);
        }
        if (GameFlow.state == 5) {
            // Here a running match is ended at once through endMatch, not played out through its
            // end pages.
            endMatch();
        }
        awaitState(4, 20000);
    }

    private static void toCoinToss() {
        toMenu();
        choose(32);
        awaitState(12, 10000);
        press(SOFT_LEFT);
        awaitState(14, 10000);
        press(SOFT_LEFT);
        awaitState(21, 10000);
    }

    /** Flips the coin and waits until it has settled */
    private static void flip() {
        press(FIRE);
        await(() -> (Byte) flow("animState") >= 2, 10000);
        // Waiting for the Play label also waits out the choice text the toss shows.
        await(() -> SoftKeyBar.labels[0] == 69, 5000); // Play is offered
    }

    private static void awaitMatch() {
        // Waiting until the screen change has finished keeps later presses from landing on the
        // screen before the match.
        await(() -> GameFlow.state == 5 && !(Boolean) flow("transitioning"), 30000);
    }

    /** Ends the running match the engine's way (its end call and the game-over flag) and waits for the menu */
    private static void endMatch() {
        // Both the engine's end call and the game-over flag are set before waiting for the main
        // menu (state 4).
        Engine.endGame();
        FootballGame.gameOver = true;
        awaitState(4, 20000);
    }
}
