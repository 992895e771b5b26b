package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Kicking in a Play Now match: the kickoff (type row, kick meter, flight, return or touchback), the onside kick,
 * the punt on fourth down, the field goal and the try, the CPU's kicks returned by the user; then the rules the
 * kicks end in. One match runs through all tests, in name order; each next kick is set up the way a play's end
 * sets up the next play (RaceEngine.restoreState commits the next spot, down, possession and play kind).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KickingTest {
    static int firstReceiver;

    @Test
    public void job1KickoffAtTheStartIsChosenTimedAndReturned() {
        MatchTest.toMatch();
        firstReceiver = Config.team;
        assertEquals("a match starts with a kickoff", 1, Config.viewMode);
        assertEquals("from the kicking team's 30", 5760, Config.centerY);
        if (Config.team == 0) { // the CPU kicks first: that is job 4; the user kicks after it
            awaitResult();
            next(1, 0, 5760, 1);
        }
        userKickoff(0);
        assertEquals("kicked downfield", 0x40, ActorController.stateId);
        assertTrue("aimed 20 yards or more", ActorController.targetY <= 5760 - 20 * 288);
        awaitResult();
        int r = RaceEngine.currentAction;
        assertTrue("fielded, downed, returned or a touchback: " + r, r == 1 || r == 2 || r == 4 || r == 9);
    }

    @Test
    public void job1NextKickoffAfterHalftimeByTheTeamThatReceivedFirst() {
        next(0, 3, 2880, 3);
        fireUntil(() -> RaceEngine.raceStatus == 3 && RaceEngine.raceTime > 1); // the punt: its kick meter is armed
        Config.quarter = 1;
        Config.currentTeam = firstReceiver = 1;
        Config.roundMs = 0; // the half runs out before the snap
        await(() -> RaceEngine.raceStatus == 7, 5000);
        long end = System.currentTimeMillis() + 30000;
        while (RaceEngine.raceStatus != 2 && RaceEngine.raceStatus != 3) {
            assertTrue("halftime ends " + RaceEngine.raceStatus, System.currentTimeMillis() < end);
            if (RaceEngine.raceStatus == 7 && RaceEngine.raceTime > 20) {
                press(FIRE); // the stats pages
            }
            sleep(100);
        }
        assertEquals("third quarter", 2, Config.quarter);
        assertEquals("a kickoff", 1, Config.viewMode);
        assertEquals(5760, Config.centerY);
        assertEquals("the other team receives", firstReceiver ^ 1, Config.team);
        await(() -> ActorController.stateId == 0x40, 8000); // the CPU kicks off, though the user's punt meter was armed
    }

    @Test
    public void job1OnsideKickIsShortAndEitherTeamRecovers() {
        next(1, 0, 5760, 1);
        userKickoff(3);
        assertTrue("an onside kick", RaceEngine.isOnlineOwner());
        assertTrue("a short kick", ActorController.targetY >= 5760 - 15 * 288);
        awaitResult();
        assertTrue("recovered by a player", GameFlow.isValidIndex(RaceEngine.kickCar) || RaceEngine.currentAction == 9);
    }

    @Test
    public void job2PuntOnFourthDownChangesPossession() {
        next(0, 3, 2880, 3);
        assertEquals("punt called on 4th down in the own half", "PUNT KICK", LevelMenu.currentItem().name.toString());
        fireUntil(() -> RaceEngine.raceStatus == 3 && RaceEngine.raceTime > 1);
        timeMeter(88, 0);
        await(() -> ActorController.stateId == 0x80 || RaceEngine.raceStatus > 4, 5000); // kicks once it holds the snap
        assertEquals("the punter kicked", 0x80, ActorController.stateId);
        assertEquals("the punter kicked it", 0, RaceEngine.fifthCar);
        awaitResult();
        GameHarness.press(FIRE);
        await(() -> RaceEngine.raceStatus == 2, 5000);
        assertEquals("the CPU has the ball", 1, Config.team);
        assertEquals(3, Config.viewMode);
    }

    @Test
    public void job3FieldGoalThroughThePostsScoresThree() {
        int before = Config.scores[0];
        userKick(-14400 + 15 * 288, 3, "FIELD GOAL", 0);
        awaitResult();
        assertEquals("good", 7, RaceEngine.currentAction);
        assertTrue(Ui.textBuffer.toString(), Ui.textBuffer.toString().startsWith("The 32 yard field goal is good!"));
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 2, 5000);
        assertEquals(before + 3, Config.scores[0]);
        assertEquals("a kickoff follows", 1, Config.viewMode);
    }

    @Test
    public void job3TryAfterTouchdownKickScoresOne() {
        int before = Config.scores[0];
        userKick(-13824, 2, "FIELD GOAL", 0);
        awaitResult();
        assertEquals("good", 7, RaceEngine.currentAction);
        assertEquals("The extra point is good!", Ui.textBuffer.toString().substring(0, 24));
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 2, 5000);
        assertEquals(before + 1, Config.scores[0]);
        assertEquals("a kickoff follows", 1, Config.viewMode);
    }

    @Test
    public void job4CpuKicksOffAndTheUserReturns() {
        next(0, 0, 5760, 1);
        await(() -> RaceEngine.raceStatus == 3, 5000);
        assertEquals("no menu: the CPU kicks", 1, RaceEngine.playerSide);
        await(() -> ActorController.stateId == 0x40, 8000);
        await(() -> RaceEngine.hasPendingPit || RaceEngine.raceStatus == 6, 10000);
        if (RaceEngine.raceStatus == 4) {
            Unit returner = RaceEngine.getSelectedCar();
            assertEquals("the user's team fields it", 0, returner.team);
            assertTrue("the user runs with it", returner.isHuman);
        }
        awaitResult();
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 2, 5000);
        assertEquals("the user has the ball", 0, Config.team);
    }

    @Test
    public void job4CpuPuntsOnFourthDown() {
        next(1, 3, 2880, 3);
        await(() -> (Integer) MatchTest.lm("menuPhaseIndex") == 1, 5000);
        press(FIRE); // the user's defence
        await(() -> RaceEngine.raceStatus == 4, 15000);
        assertEquals("the CPU calls a punt", "PUNT KICK", RaceEngine.selectedPlays[1].name.toString());
        await(() -> ActorController.stateId == 0x80 || RaceEngine.raceStatus != 4, 8000);
        assertEquals("the CPU punted", 0x80, ActorController.stateId);
        awaitResult();
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 2, 5000);
        assertEquals("the user has the ball", 0, Config.team);
    }

    @Test
    public void rulesFieldGoalWideIsMissedAndTheOtherTeamTakesOver() {
        userKick(-14400 + 35 * 288, 3, "FIELD GOAL", 50);
        awaitResult();
        assertEquals("wide", 8, RaceEngine.currentAction);
        assertTrue(Ui.textBuffer.toString(), Ui.textBuffer.toString().startsWith("The 52 yard field goal is no good."));
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 2, 5000);
        assertEquals("the other team takes over", 1, Config.team);
        assertEquals("at the spot of the kick", 2880 - 576, Config.centerY);
    }

    @Test
    public void rulesKickOutTheBackOfTheEndZoneIsATouchbackToThe20() {
        next(1, 0, 5760, 1);
        userKickoff(0);
        ((Position) field(ActorController.class, "velocity")).z = -1500; // a long kick, still in the air
        awaitResult();
        assertEquals("touchback", 9, RaceEngine.currentAction);
        assertTrue(Ui.textBuffer.toString(), Ui.textBuffer.toString().startsWith("Touchback."));
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 2, 5000);
        assertEquals("the receiving team", 1, Config.team);
        assertEquals("at its 20", 8640, Config.centerY);
    }

    @Test
    public void rulesTwoPointTryScoresTwoOrFailsAndAKickoffFollows() {
        int before = Config.scores[0];
        twoPointTry(4, -14500);
        assertTrue(Ui.textBuffer.toString(), Ui.textBuffer.toString().startsWith("The two-point conversion is good!"));
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 2, 5000);
        assertEquals(before + 2, Config.scores[0]);
        assertEquals("a kickoff follows", 1, Config.viewMode);
        twoPointTry(1, -14000);
        assertTrue(Ui.textBuffer.toString(), Ui.textBuffer.toString().startsWith("The conversion attempt fails."));
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 2, 5000);
        assertEquals("no points", before + 2, Config.scores[0]);
        assertEquals("a kickoff follows", 1, Config.viewMode);
        assertEquals("the user kicks it", 1, Config.team);
    }

    /** A two-point try by the user that ends (RaceEngine.setPhaseState) with the given result at z */
    private static void twoPointTry(int result, int z) {
        next(0, 3, -13824, 2);
        press(RIGHT);
        await(() -> (Integer) MatchTest.lm("menuPhaseIndex") == 1, 3000);
        assertEquals("TWO POINT", LevelMenu.currentItem().name.toString());
        fireUntil(() -> RaceEngine.raceStatus == 3 && RaceEngine.raceTime > 1);
        snapAndEndPlay(result, z);
        awaitResult();
    }

    // ------------------------------------------------------------------ helpers

    /** The user kicks off with the kick type in column col of row 164, and times the meter */
    private static void userKickoff(int col) {
        await(() -> RaceEngine.raceStatus == 2 && (Integer) MatchTest.lm("menuPhaseIndex") == 1, 10000);
        assertSame("the kick types", RaceEngine.routeSteps, MatchTest.lm("menuItems_gearRefId"));
        for (int i = 0; i < col; i++) {
            press(RIGHT);
            await(() -> (Integer) MatchTest.lm("menuPhaseIndex") == 1, 3000);
        }
        assertEquals(col, (int) (Integer) MatchTest.lm("menuItems_selectedColumn"));
        long end = System.currentTimeMillis() + 8000;
        while (RaceEngine.raceStatus == 2) {
            assertTrue("kick type taken: menu " + MatchTest.lm("menuPhaseIndex") + " tick " + RaceEngine.raceTime + " flow "
                    + GameFlow.state + " next " + RaceEngine.nextState, System.currentTimeMillis() < end);
            if ((Integer) MatchTest.lm("menuPhaseIndex") == 1) {
                press(FIRE);
            }
            sleep(100);
        }
        await(() -> RaceEngine.raceStatus == 3 && RaceEngine.raceTime > 1, 5000);
        assertEquals("ball on the tee", 0x20, ActorController.stateId);
        timeMeter(88, 0);
        try {
            await(() -> ActorController.stateId != 0x20, 5000);
        } catch (AssertionError e) {
            Unit k = RaceEngine.cars[0];
            throw new AssertionError("kicker " + k.position.x + "," + k.position.z + " st " + k.state + " mode " + k.brain.mode
                    + " human " + k.isHuman + " anim " + k.sprite.lastAnimId + " ball " + ActorController.position.x + "," + ActorController.position.z + " race " + RaceEngine.raceStatus);
        }
    }

    /** The user offence lines up for a kick play from z on the given phase/down 4, then times the meter */
    private static void userKick(int z, int phase, String play, int aim) {
        next(0, 3, z, phase);
        assertEquals(play, LevelMenu.currentItem().name.toString());
        fireUntil(() -> RaceEngine.raceStatus == 3 && RaceEngine.raceTime > 1);
        timeMeter(88, aim);
        await(() -> ActorController.stateId == 0x100 || RaceEngine.raceStatus > 4, 5000); // kicks once it holds the snap
        assertEquals("kicked", 0x100, ActorController.stateId);
    }

    /** Fire shows the meter; fire at the given power stops it; fire near the aim (-50..50) kicks */
    private static void timeMeter(int power, int aim) {
        press(FIRE);
        assertTrue("the meter is up", Camera.panelVisible);
        await(() -> cam("power") >= power && Camera.focusMode == 0, 5000);
        press(FIRE);
        await(() -> Camera.focusMode == 2, 2000);
        await(() -> aim < 50 ? cam("accuracy") >= aim - 18 && cam("accuracy") <= aim - 4 && cam("accuracyStep") > 0
                : cam("accuracy") >= 44, 10000);
        press(FIRE);
        assertTrue("kicked off the meter", Camera.autoScroll);
    }

    /** Presses fire until the game gets on (a key pressed in the very tick a screen starts is not taken) */
    private static void fireUntil(Condition c) {
        long end = System.currentTimeMillis() + 8000;
        while (!c.holds()) {
            assertTrue("fire taken", System.currentTimeMillis() < end);
            press(FIRE);
            sleep(200);
        }
    }

    /** Waits for the end of the play in progress (the result message is up) */
    private static void awaitResult() {
        await(() -> RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 12, 60000);
    }

    /** Plays on (the suggested calls, snaps, continues) to the result message of the play in progress */
    private static void playToResult() {
        long end = System.currentTimeMillis() + 90000;
        while (!(RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 12)) {
            assertTrue("the play ends in time", System.currentTimeMillis() < end);
            int s = RaceEngine.raceStatus;
            if (s == 2 && (Integer) MatchTest.lm("menuPhaseIndex") == 1 || s == 3 || s == 7 && RaceEngine.raceTime > 20) {
                press(FIRE);
            }
            sleep(100);
        }
    }

    /**
     * Plays to the end of the current play, then sets the next play as a play's end does (team in possession,
     * down, ball spot, play phase 1 kickoff / 2 try / 3 scrimmage) and continues to its play calling
     */
    private static void next(int team, int down, int z, int phase) {
        playToResult();
        RaceEngine.offenseTeam = team;
        RaceEngine.downNumber = down;
        RaceEngine.playPhase = phase;
        RaceEngine.setBallPosition(z);
        RaceEngine.updateBallLimit();
        RaceEngine.downStart = 0;
        RaceEngine.pitCounts[0] = RaceEngine.pitCounts[1] = 0;
        RaceEngine.restoreState();
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 2 && RaceEngine.raceTime > 0 || RaceEngine.raceStatus == 3, 5000);
        assertEquals(team, Config.team);
        assertEquals(z, Config.centerY);
        if (phase == 1 ? team == 1 : team == 0) {
            await(() -> (Integer) MatchTest.lm("menuPhaseIndex") == 1, 5000);
        }
    }

    private static int cam(String name) {
        return (Integer) field(Camera.class, name);
    }
}
