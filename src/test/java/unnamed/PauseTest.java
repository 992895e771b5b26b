/*
 * Drives one booted game through GameHarness key presses and checks the pause, the command menu,
 * player switching, the play diagram and the hidden editor by reading static state on RaceEngine,
 * SoftKeyBar, Config, Hud and GameFlow. Each test first calls toPlayCalling, which reaches the
 * main menu, creates a suspended match if none exists, overwrites and persists the saved fields,
 * and resumes with item 27, so every test starts from the same play calling whatever the previous
 * one left. The tests treat raceStatus 2 as play calling, 3 as the lined-up play before the snap,
 * 4 as the play after it and 5 as the pause. Tests run in name order and share the harness's
 * static state.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The match's pause (soft key 140, the application hidden), its ways out to the menus and back, the command
 * menu, player switching with its name tag and off-screen arrow, the play diagram and the hidden 1-3-9-7
 * editor. A match is set up as a saved match (the side with the ball, 1st and 10 at midfield) and resumed
 * from the main menu, the way the game resumes a suspended match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Digit keys are sent as their character codes; the editor code is these keys in the order 1,
     * 3, 9, 7.
     */
    static final int KEY1 = '1', KEY2 = '2', KEY3 = '3', KEY7 = '7', KEY9 = '9';

    @Test
    public void job1aSoftKeyPausesAndResumeContinues() {
        toPlayCalling(0);
        press(SOFT_RIGHT); // 140
        // Pausing records the state it left in previousState, here 2, so resuming can return to
        // it.
        await(() -> RaceEngine.raceStatus == 5, 5000);
        assertEquals(2, RaceEngine.previousState);
        assertEquals("Main menu", 2, SoftKeyBar.labels[0]);
        assertEquals("Resume", 27, SoftKeyBar.labels[1]);
        // The clock is sampled before a 600 ms wait, and any tick during the wait would change the
        // value.
        int clock = Config.roundMs;
        sleep(600);
        assertEquals("the clock stands while paused", clock, Config.roundMs);
        press(SOFT_RIGHT); // 27
        await(() -> RaceEngine.raceStatus == 2, 5000);
        assertEquals("pause key back", 140, SoftKeyBar.labels[1]);
    }

    @Test
    public void job1bHidingTheApplicationPauses() {
        toPlayCalling(0);
        view().hideNotify(); // GameMidlet.pause -> Display2.suspend -> GameFlow.onHide
        // Hiding sets the MIDlet's paused flag and Ui.interruptMode 1 at once; the test waits for
        // raceStatus 5 only after showNotify.
        assertTrue(GameMidlet.instance.paused);
        assertEquals(1, Ui.interruptMode);
        view().showNotify();
        await(() -> RaceEngine.raceStatus == 5, 5000);
        press(SOFT_RIGHT);
        await(() -> RaceEngine.raceStatus == 2, 5000);
        GameMidlet.instance.pauseApp(); // the MIDlet paused by the phone
        // startApp after pauseApp must land in the pause state rather than straight back in play,
        // so the player resumes with the key.
        GameMidlet.instance.startApp();
        await(() -> RaceEngine.raceStatus == 5, 5000);
        press(SOFT_RIGHT);
        await(() -> RaceEngine.raceStatus == 2, 5000);
    }

    @Test
    public void job1cRecordsAndOptionsFromPauseAndBackResumes() {
        toPlayCalling(0);
        // The snapshot is taken before visiting records and options, and it must match after Back
        // returns to play calling.
        int[] before = snapshot();
        press(SOFT_RIGHT);
        await(() -> RaceEngine.raceStatus == 5, 5000);
        // In the pause, key 1 opens the records menu (menuId 31) and key 2 opens options (35),
        // both in GameFlow state 4.
        press(KEY1);
        awaitState(4, 10000);
        assertEquals("Extras (records) open", 31, flow("menuId"));
        // Both saved-match flags, 0x10000 and 1, are expected to stay set while the menu shows.
        assertTrue("resumable", Config.isSet(0x10000) && Config.isSet(1));
        press(SOFT_RIGHT); // Back
        awaitPlayCalling();
        assertArrayEquals(before, snapshot());
        press(SOFT_RIGHT);
        await(() -> RaceEngine.raceStatus == 5, 5000);
        press(KEY2);
        awaitState(4, 10000);
        assertEquals("options open", 35, flow("menuId"));
        press(SOFT_RIGHT);
        awaitPlayCalling();
        assertArrayEquals(before, snapshot());
    }

    @Test
    public void job1dMainMenuSavesTheMatchAndResumeRestoresIt() {
        toPlayCalling(0);
        // The clock and down are changed first so that the saved record differs from the one
        // toPlayCalling persisted; otherwise a restore of the old save would pass even if leaving
        // via the main menu saved nothing.
        typeEditorCode();
        press(KEY1); // clock +15 s: now it differs from the match saved when it was loaded
        // 9 moves the editor to the down field, 1 raises it to 2nd down, and 7 closes the editor,
        // as job5 traces.
        press(KEY9);
        press(KEY1); // 2nd down
        press(KEY7);
        int[] before = snapshot();
        press(SOFT_RIGHT);
        await(() -> RaceEngine.raceStatus == 5, 5000);
        press(SOFT_LEFT); // 2: main menu
        awaitState(4, 10000);
        assertTrue(Config.isSet(0x10000) && Config.isSet(1));
        assertTrue((Boolean) flow("hasContinueItem"));
        Config.roundMs = Config.downCount = Config.scores[0] = 0; // only the saved record counts
        // Item 27 resumes, and it must bring the zeroed clock, down and score back from the saved
        // record.
        choose(27);
        awaitPlayCalling();
        assertArrayEquals("score, down, clock, spot", before, snapshot());
    }

    @Test
    public void job2CommandMenuOpensChoosesAndActs() {
        toDefensePlay();
        press(SOFT_LEFT); // unlabelled in the play: opens the menu while the hint shows
        assertTrue(Hud.isMenuOpen());
        assertEquals("tackle, blitz, cover, double cover, switch", 5, Hud.itemCount);
        assertEquals(14, SoftKeyBar.labels[0]);
        // Opening the menu turns on autoMode, in which candidates are ranked into rankOrder and
        // focusIndex points at the current one.
        assertTrue("defenders ranked", RaceEngine.autoMode);
        // selectedCommand reads the command id under the cursor; RIGHT must change it.
        int first = selectedCommand();
        press(RIGHT);
        assertNotEquals(first, selectedCommand());
        // Steps right at most five times until command 14 is under the cursor; the bound stops the
        // loop if it never appears.
        for (int i = 0; i < 5 && selectedCommand() != 14; i++) {
            press(RIGHT);
        }
        int ranked = RaceEngine.rankOrder[RaceEngine.focusIndex];
        press(FIRE); // Switch: the ranked defender, then the one nearest the ball besides him
        assertFalse(Hud.isMenuOpen());
        // Choosing closes the menu and clears the left soft key label to -1.
        assertEquals(-1, SoftKeyBar.labels[0]);
        // The new player must differ from the ranked one and lie in units 0 to 10, the user's side
        // as RosterTest's match check reads the unit array.
        assertNotEquals(ranked, RaceEngine.currentCar);
        assertTrue(RaceEngine.currentCar < 11);
    }

    @Test
    public void job3SwitchingWithUpDownShowsNameTag() {
        toDefensePlay();
        press(FIRE); // switch to the defender nearest the ball
        // FIRE during the play switches to rankOrder[0] and shows the name tag for that same unit.
        assertEquals(RaceEngine.rankOrder[0], RaceEngine.currentCar);
        assertTrue(Hud.tooltipShown);
        assertEquals(RaceEngine.currentCar, hud("tooltipPlayer"));
        // The tag hides itself, and waiting for that first lets the next tooltipShown check prove
        // that DOWN shows it again.
        await(() -> !Hud.tooltipShown, 3000); // about a second
        press(SOFT_LEFT); // the command menu keeps the ranking, with the up/down arrows
        assertTrue(RaceEngine.autoMode);
        assertNotEquals("several candidates: the arrows show", -1, RaceEngine.rankOrder[1]);
        // DOWN moves to the second ranked candidate and UP moves back to the first.
        press(DOWN);
        assertEquals(RaceEngine.rankOrder[1], RaceEngine.currentCar);
        assertTrue(Hud.tooltipShown);
        assertEquals(RaceEngine.currentCar, hud("tooltipPlayer"));
        press(UP);
        assertEquals(RaceEngine.rankOrder[0], RaceEngine.currentCar);
        assertTrue("up/down do not move the menu's choice", Hud.isMenuOpen());
        // Closes the menu so no open menu carries over.
        press(SOFT_LEFT);
    }

    @Test
    public void job3OffScreenPlayerGetsTheArrowAndNoNameTag() {
        toDefensePlay();
        press(SOFT_RIGHT);
        await(() -> RaceEngine.raceStatus == 5, 5000); // nothing moves the sprites now
        Unit unit = RaceEngine.getActiveCar();
        // The sprite position can be moved by hand only because the pause keeps everything still;
        // x -30 is left of the view.
        Point p = unit.sprite.sprite.position;
        p.x = -30;
        // Flag 10 of the unit is set while its sprite lies outside Renderer.viewRect, whether it
        // is to the left or below.
        assertTrue(unit.hasFlag(10));
        // Hud.update is called directly so that showMap is recomputed from the moved position.
        Hud.update();
        assertTrue("arrow shown", (Boolean) hud("showMap"));
        p.x = Renderer.viewRect.width / 2;
        // A sprite centred across the view but 5 pixels below it still counts as off screen, while
        // the view's centre clears the flag.
        p.y = Renderer.viewRect.height + 5;
        assertTrue(unit.hasFlag(10));
        p.y = Renderer.viewRect.height / 2;
        assertFalse(unit.hasFlag(10));
        Hud.update();
        assertFalse("arrow gone", (Boolean) hud("showMap"));
        press(SOFT_RIGHT);
    }

    @Test
    public void job4PlayDiagramBeforeTheSnap() {
        toPlayCalling(0);
        press(FIRE); // call the suggested play
        await(() -> RaceEngine.raceStatus == 3, 5000);
        // At status 3 the left soft key is labelled 141, the diagram key.
        assertEquals("Diagram", 141, SoftKeyBar.labels[0]);
        press(SOFT_LEFT);
        // The diagram sets FootballGame's replayActive, and while it shows, the left key reads 27
        // to hide it.
        assertTrue((Boolean) game("replayActive"));
        assertEquals(27, SoftKeyBar.labels[0]);
        // FIRE is the snap key at status 3; after 300 ms the status is still 3, so the diagram
        // holds back the snap.
        press(FIRE);
        sleep(300);
        assertEquals("no snap while the diagram shows", 3, RaceEngine.raceStatus);
        press(SOFT_LEFT);
        assertFalse((Boolean) game("replayActive"));
        assertEquals(141, SoftKeyBar.labels[0]);
        // With the diagram hidden, the same FIRE snaps and the status goes to 4.
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 4, 5000);
        assertEquals("the diagram key goes at the snap", -1, SoftKeyBar.labels[0]);
    }

    @Test
    public void job5HiddenEditorChangesClockDownAndScores() {
        toPlayCalling(0);
        int clock = Config.roundMs;
        press(KEY1);
        press(KEY1);
        assertEquals("no code typed: 1 does nothing", clock, Config.roundMs);
        // The code sets Globals.running and starts on the clock field, where 1 adds 15 s and 3
        // takes 15 s away.
        typeEditorCode();
        assertTrue(Globals.running);
        press(KEY1);
        assertEquals(clock + 15000, Config.roundMs);
        // Two presses of 3 from +15 s end at -15 s, 30 s lower in all.
        press(KEY3);
        press(KEY3);
        assertEquals(clock - 15000, Config.roundMs);
        // Each 9 moves to the next field: one reaches the down, two more pass the presets to the
        // user's score, one more reaches the opponent's score, and one more returns to the clock.
        press(KEY9);
        press(KEY1);
        assertEquals(1, Config.downCount);
        press(KEY9);
        press(KEY9); // past the 50-0 presets
        press(KEY1);
        press(KEY1);
        assertEquals(2, Config.scores[0]);
        press(KEY9);
        press(KEY1);
        assertEquals(1, Config.scores[1]);
        press(KEY9);
        // The current field is read from Globals.pendingPhase, which is 4 on the clock; 7 closes
        // the editor and sets it to 0.
        assertEquals("back to the clock", 4, Globals.pendingPhase);
        press(KEY7);
        assertFalse(Globals.running);
        assertEquals(0, Globals.pendingPhase);
    }

    // ---- rules these rest on ----

    @Test
    public void ruleEditorLimitsAndAWrongKeyRestartsTheCode() {
        toPlayCalling(0);
        // The keys 1, 3, 1 break the code and the sequence starts over, so the 7 opens nothing and
        // the full code that follows must still open the editor.
        press(KEY1);
        press(KEY3);
        press(KEY1); // wrong third key
        press(KEY7);
        assertFalse(Globals.running);
        typeEditorCode();
        // 890000 ms is 14:50; adding 15 s would give 905000, but the value is capped at 900000.
        Config.roundMs = 890000;
        press(KEY1);
        assertEquals("at most 15:00", 900000, Config.roundMs);
        // 12000 ms minus 15 s would be -3000, so the value stops at the floor of 5000.
        Config.roundMs = 12000;
        press(KEY3);
        assertEquals("at least 0:05", 5000, Config.roundMs);
        // On the down field, 3 at the 1st down (downCount 0) leaves it at 0.
        press(KEY9);
        press(KEY3);
        assertEquals("no down below the 1st", 0, Config.downCount);
        press(KEY7);
    }

    @Test
    public void rulePauseKeepsTheSoftKeysOfTheStateItLeft() {
        toPlayCalling(0);
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 3, 5000);
        press(SOFT_LEFT); // diagram up
        press(SOFT_RIGHT);
        await(() -> RaceEngine.raceStatus == 5, 5000);
        // previousState is 3 here, so resuming returns to the lined-up play with its soft keys,
        // not to play calling.
        assertEquals(3, RaceEngine.previousState);
        press(SOFT_RIGHT);
        await(() -> RaceEngine.raceStatus == 3, 5000);
        assertEquals("the diagram's hide key comes back", 27, SoftKeyBar.labels[0]);
        assertEquals(140, SoftKeyBar.labels[1]);
        press(SOFT_LEFT);
        assertEquals(141, SoftKeyBar.labels[0]);
    }

    @Test
    public void ruleCancelClosesTheMenuAndEndsTheSwitch() {
        toDefensePlay();
        press(SOFT_LEFT);
        assertTrue(Hud.isMenuOpen());
        press(SOFT_LEFT); // 14: cancel
        await(() -> !Hud.isMenuOpen(), 2000);
        // Cancelling also ends autoMode, the ranking that opening the menu turned on.
        assertFalse(RaceEngine.autoMode);
        assertEquals(-1, SoftKeyBar.labels[0]);
    }

    @Test
    public void ruleOffenceMenuFitsTheBallCarrierAndTimeoutCounts() {
        toPlayCalling(0);
        // LevelMenu's private selected row is read by reflection; DOWN is pressed at most 4 times
        // until row 1 is selected.
        for (int i = 0; i < 4 && (Integer) field(LevelMenu.class, "menuItems_selectedRow") != 1; i++) {
            press(DOWN);
        }
        press(FIRE); // a short pass: the quarterback keeps the ball
        await(() -> RaceEngine.raceStatus == 3, 5000);
        press(FIRE); // snap
        await(() -> RaceEngine.raceStatus == 4 && RaceEngine.raceTime > 3, 5000);
        Unit carrier = RaceEngine.getActiveCar();
        // The active unit must be selected with carState 4, which the test takes as holding the
        // ball.
        assertTrue(carrier.selected && carrier.carState == 4);
        press(SOFT_LEFT);
        assertTrue(Hud.isMenuOpen());
        assertEquals("pass, run, kneel, timeout", 4, Hud.itemCount);
        // Steps to command 16, the one that uses a timeout.
        for (int i = 0; i < 4 && selectedCommand() != 16; i++) {
            press(RIGHT);
        }
        int timeouts = Config.timeouts;
        press(FIRE);
        // Choosing it uses one of the 3 timeouts that toPlayCalling set and stops the clock at
        // once.
        assertEquals(timeouts - 1, Config.timeouts);
        assertFalse(RaceEngine.clockRunning);
    }

    // ---- helpers ----

    private static int[] snapshot() {
        // These are the fields a resume must restore: both scores, down, clock, quarter, the spot
        // fields centerY and offset, and team.
        return new int[] {Config.scores[0], Config.scores[1], Config.downCount, Config.roundMs, Config.quarter,
                Config.centerY, Config.offset, Config.team};
    }

    private static void typeEditorCode() {
        press(KEY1);
        press(KEY3);
        press(KEY9);
        press(KEY7);
    }

    /** The play of a defensive series after the CPU's snap */
    private static void toDefensePlay() {
        // With side 1 the CPU has the ball; FIRE calls the user's play, then the wait lets the CPU
        // snap and the play run past raceTime 5.
        toPlayCalling(1);
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 4 && RaceEngine.raceTime > 5, 10000);
    }

    /**
     * Play calling of a resumed match where side (0 = the user) has the ball, 1st and 10 at midfield, 2:00 left
     * in the first quarter: the state is saved while the match waits in the main menu, then resumed.
     */
    private static void toPlayCalling(int side) {
        start();
        // A leftover GameFlow state 1 is left with the right soft key.
        if (GameFlow.state == 1) {
            press(SOFT_RIGHT);
        }
        // State 5 is a match left running: it is paused with repeated right-key presses, bounded
        // at 10, because an end-of-play message may take a key first, and then the left key goes
        // to the main menu.
        if (GameFlow.state == 5) {
            for (int i = 0; i < 10 && RaceEngine.raceStatus != 5; i++) {
                press(SOFT_RIGHT); // the message at the end of a play takes a key first
                sleep(300);
            }
            press(SOFT_LEFT);
        }
        awaitState(4, 30000);
        // Without flag 0x10000 there is nothing to resume, so a match is started with item 33,
        // paused and left to the main menu to create the suspended match.
        if (!Config.isSet(0x10000)) {
            choose(33);
            awaitMatch();
            await(() -> RaceEngine.raceStatus >= 2 && RaceEngine.raceTime > 3, 10000);
            for (int i = 0; i < 5 && RaceEngine.raceStatus != 5; i++) {
                press(SOFT_RIGHT);
            }
            assertEquals(5, RaceEngine.raceStatus);
            press(SOFT_LEFT);
            awaitState(4, 10000);
        }
        // The saved fields are overwritten and persisted before item 27 resumes, so each test gets
        // the same down, spot, clock and 3 timeouts.
        firstAndTenAtMidfield(side);
        Config.quarter = 0;
        Config.roundMs = 120000;
        Config.timeouts = 3;
        Config.persistGame();
        choose(27);
        awaitPlayCalling();
    }

    private static void awaitPlayCalling() {
        awaitMatch();
        // Play calling is status 2, and the wait also lets raceTime pass 3 within it.
        await(() -> RaceEngine.raceStatus == 2 && RaceEngine.raceTime > 3, 10000);
    }

    private static void awaitMatch() {
        // Waits for state 5 and for the flow's private transitioning flag, read by reflection, to
        // be clear.
        await(() -> GameFlow.state == 5 && !(Boolean) flow("transitioning"), 30000);
    }

    private static int selectedCommand() {
        // menuSlots holds one leading entry before the command ids, so the cursor index selected
        // is offset by 1.
        return ((int[]) hud("menuSlots"))[1 + (Integer) hud("selected")];
    }

    private static Object hud(String name) {
        return field(Hud.class, name);
    }

    private static Object game(String name) {
        return field(FootballGame.class, name);
    }
}
