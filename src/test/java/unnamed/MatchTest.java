/*
 * Drives one running match through tests that must run in name order, each starting wherever the
 * previous test left the game. toMatch starts the game and opens the match from the main menu.
 * toScrimmage then keeps pressing FIRE through calls, snaps and result screens until a scrimmage
 * down reaches the wanted state with the wanted team holding the ball. The tests press keys on the
 * view, read LevelMenu's private cursor fields through lm, and check RaceEngine and Config. The
 * rule tests end a play directly with RaceEngine.setPhaseState and then check downs, marker, spot,
 * score and messages.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The match core from Play Now: play calling, line-up, snap, the running play, tackle and result, defense; then
 * the rules of downs, distance and scoring as a play's end (RaceEngine.setPhaseState, the entry a tackle or a
 * run into the end zone reaches) feeds them. One match runs through all tests, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * Key codes sent to the view: the star key, and the 3 key, which the snap test uses to move up
     * and to the right.
     */
    static final int STAR = 42, NUM3 = 51;

    @Test
    public void job1PlayCallingBrowsesRowsAndStarReturnsToTheSuggestion() {
        // Either team may have the ball (-1); state 2 is the play-calling screen, and menu phase 1
        // means it takes keys.
        toScrimmage(-1, 2);
        await(() -> (Integer) lm("menuPhaseIndex") == 1, 5000);
        boolean offense = Config.team == 0;
        // The offense (team 0) browses itemTable and the defense browses partRoutes; assertSame
        // checks that it is the same array, not a copy.
        assertSame("the side's play book", offense ? RaceEngine.itemTable : RaceEngine.partRoutes, lm("garageItems"));
        assertEquals(4, ((int[]) lm("menuItems_itemGroups")).length);
        int row = (int) (Integer) lm("menuItems_selectedRow");
        int col = (int) (Integer) lm("menuItems_selectedColumn");
        assertEquals("starts on the suggestion", (int) (Integer) lm("m_SelectionHelper"), row);
        Flags suggested = LevelMenu.currentItem();
        assertTrue("card has a name", Assets.getText(suggested.iconID).getLength() > 0);
        // Moves down one row unless the cursor is on the last row (3), where it moves up: from row
        // 3 the expected row is 2, and from row 1 it is 2.
        press(row == 3 ? UP : DOWN);
        awaitMenu();
        assertEquals(row == 3 ? 2 : row + 1, (int) (Integer) lm("menuItems_selectedRow"));
        press(RIGHT);
        awaitMenu();
        Flags browsed = LevelMenu.currentItem();
        // Star must put the cursor back on the suggested row, column and card, whatever was
        // browsed before.
        press(STAR);
        awaitMenu();
        assertEquals(row, (int) (Integer) lm("menuItems_selectedRow"));
        assertEquals(col, (int) (Integer) lm("menuItems_selectedColumn"));
        assertSame(suggested, LevelMenu.currentItem());
        press(LEFT);
        awaitMenu();
        // Whatever card LEFT lands on, FIRE must lock in that exact object as the user's call in
        // selectedPlays[0].
        Flags picked = LevelMenu.currentItem();
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 3, 5000);
        assertSame("the user's call", picked, RaceEngine.selectedPlays[0]);
        assertNotNull("the CPU's answer", RaceEngine.selectedPlays[1]);
        assertNotNull(browsed);
    }

    @Test
    public void job2LineUpPutsBothTeamsAtTheLine() {
        toScrimmage(-1, 3);
        sleep(500);
        // Distances are in units of 288 per yard. The offense stands at z at or above the line and
        // plays toward smaller z.
        int los = Config.centerY;
        int off = Config.team * 11;
        for (int i = 0; i < 22; i++) {
            Unit u = RaceEngine.cars[i];
            if (i >= off && i < off + 11) {
                assertTrue("offense behind the line: " + i, u.position.z >= los);
            } else {
                assertTrue("defense in front of the line: " + i, u.position.z < los);
            }
            assertTrue("within 15 yards of the line", Math.abs(u.position.z - los) < 15 * 288);
        }
        // The marker is 10 yards (2880) past the line but never beyond the goal line at -14400: a
        // line at -12000 gives max(-14880, -14400) = -14400.
        assertEquals("first-down marker 10 yards on", Math.max(los - 2880, -14400), Config.offset);
    }

    @Test
    public void job3SnapGivesTheBallAndTheCarrierRunsUnderTheKeys() {
        toScrimmage(0, 3);
        press(FIRE);
        // Status 4 with hasPendingPit is a live play with the ball in a carrier's hands.
        await(() -> RaceEngine.raceStatus == 4 && RaceEngine.hasPendingPit, 5000);
        Unit carrier = RaceEngine.getSelectedCar();
        assertEquals("the user's team has the ball", 0, carrier.team);
        assertTrue("the user controls the carrier", carrier.isHuman);
        int x = carrier.position.x;
        int z = carrier.position.z;
        view().keyPressed(NUM3); // up and right
        sleep(250);
        // If the play ended during the 250 ms hold, the movement checks below are skipped.
        boolean live = RaceEngine.isNeutral();
        int dir = carrier.sprite.lastAnimId;
        int dx = carrier.position.x - x;
        int dz = carrier.position.z - z;
        view().keyReleased(NUM3);
        sleep(150);
        if (live) {
            assertEquals("direction 1: right and downfield", 1, dir);
            assertTrue("moved right " + dx, dx > 0);
            // Downfield means smaller z, so dz must be negative.
            assertTrue("moved downfield " + dz, dz < 0);
            assertEquals("stops on release", -1, carrier.sprite.lastAnimId);
        }
        // The ball's position is the carrier's own Position object, so the two always move
        // together.
        assertSame("the ball is with its carrier", carrier.position, ActorController.position);
    }

    @Test
    public void job4TackleEndsThePlayWithResultAndNewDown() {
        toScrimmage(0, 4);
        int down = Config.downCount;
        int marker = Config.offset;
        view().keyPressed(UP);
        // Holds UP until the result screen has been up for more than 2 ticks, so the result
        // message is already written.
        await(() -> RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 2, 30000);
        view().keyReleased(UP);
        String msg = Ui.textBuffer.toString();
        // Only a plain tackle (action 1) with closing 0 is checked; other endings of the run are
        // left unchecked.
        if (RaceEngine.currentAction == 1 && RaceEngine.closing == 0) {
            Unit tackler = RaceEngine.cars[RaceEngine.tackleCar];
            assertEquals("a defender made the tackle", 1, tackler.team);
            assertTrue(msg, msg.indexOf("Tackle by " + tackler.stats.getName() + ".") >= 0);
            // A tackle spot at or past the marker (smaller or equal z) is a first down, which
            // resets downCount to 0.
            if (RaceEngine.lineDist <= marker) {
                assertEquals(0, Config.downCount);
                assertTrue(msg, msg.startsWith("First down!"));
            } else if (down < 3) {
                assertEquals(down + 1, Config.downCount);
                assertEquals("the marker stays", marker, Config.offset);
                assertEquals("next play from the tackle spot", RaceEngine.lineDist, Config.centerY);
            }
            // The yard line shown is 50 minus the yards from midfield: a spot of -4320 is 15
            // yards, so the text reads "at the 35".
            assertTrue(msg, msg.indexOf(" down at the " + (50 - Math.abs(Config.centerY / 288)) + ".") > 0);
        }
    }

    @Test
    public void job5DefenseCallsAPlaySwitchesToTheNearestAndTackles() {
        // The CPU has the ball (team 1), and the user still controls team 0, now on defense.
        toScrimmage(1, 2);
        await(() -> (Integer) lm("menuPhaseIndex") == 1, 5000);
        assertSame("defense rows", RaceEngine.partRoutes, lm("garageItems"));
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 3, 5000);
        sleep(300);
        assertEquals("the user controls a defender", 0, RaceEngine.cars[RaceEngine.currentCar].team);
        await(() -> RaceEngine.raceStatus == 4 && RaceEngine.hasPendingPit && RaceEngine.raceTime > 5, 10000);
        int before = RaceEngine.currentCar;
        // The loop is frozen so that ranks are taken on the same positions the switch will
        // measure.
        freeze(true); // the defenders' distances as the switch sees them
        long[] ranks = new long[11];
        for (int i = 0; i < 11; i++) {
            ranks[i] = rank(i);
        }
        // The press is made while frozen, so the first frame after the thaw reads it.
        view().keyPressed(FIRE); // switch, taken by the first frame
        freeze(false);
        sleep(700); // the loop wakes within 500 ms
        view().keyReleased(FIRE);
        sleep(200);
        if (RaceEngine.raceStatus == 4 && RaceEngine.hasPendingPit) {
            int now = RaceEngine.currentCar;
            assertEquals(0, RaceEngine.cars[now].team);
            int better = 0;
            for (int i = 0; i < 11; i++) {
                // Counts the defenders that rank strictly better than the one switched to; fewer
                // than 3 means it was one of the three nearest.
                better += ranks[i] < ranks[now] ? 1 : 0;
            }
            assertTrue("switched to one of the free defenders nearest the ball: " + before + " -> " + now, better < 3);
        }
        // The chase keeps the play going until it ends, so the result checks below always see a
        // finished play.
        chase();
        assertEquals(6, RaceEngine.raceStatus);
        if (RaceEngine.currentAction == 1 && RaceEngine.closing == 0) {
            assertTrue("the user's team tackled", RaceEngine.tackleCar >= 0 && RaceEngine.tackleCar < 11);
        }
    }

    @Test
    public void rule1GainShortOfTheMarkerCountsADownAndReachingItIsAFirstDown() {
        toScrimmage(0, 4);
        // downCount is 0-based: 1 is 2nd down, so the expected 2 is 3rd down.
        Config.downCount = 1;
        int marker = Config.offset;
        int los = Config.centerY;
        // One yard (288) short of the marker, on the larger-z side.
        endPlayAt(1, marker + 288); // tackled a yard short
        assertEquals("3rd down", 2, Config.downCount);
        assertEquals("marker kept", marker, Config.offset);
        assertEquals(marker + 288, Config.centerY);
        assertEquals(0, Config.team);
        String msg = Ui.textBuffer.toString();
        // A marker at -2880 is 10 yards out; one yard back gives |-10 + 1| = 9, so the text reads
        // "3rd down at the 41".
        assertTrue(msg, msg.indexOf("3rd down at the " + (50 - Math.abs(marker / 288 + 1)) + ".") >= 0);
        toScrimmage(0, 4);
        // The new line lies past the old one because the last play ended at marker + 288, which is
        // less than the old line.
        assertTrue(los > Config.centerY);
        // -13248 is 46 yards past midfield, the 4. Ten yards on would be -16128, which the goal
        // line clamps to -14400.
        endPlayAt(1, -13248); // first and goal from the 4
        assertEquals(0, Config.downCount);
        assertEquals(-13248, Config.centerY);
        assertEquals("inside the 10 the marker is the goal line", -14400, Config.offset);
        msg = Ui.textBuffer.toString();
        assertTrue(msg, msg.startsWith("First down!") && msg.indexOf("1st down at the 4.") > 0);
    }

    @Test
    public void rule2CarrierStoppedInHisOwnEndZoneIsASafety() {
        toScrimmage(0, 4);
        int[] before = {Config.scores[0], Config.scores[1]};
        Unit carrier = RaceEngine.getSelectedCar();
        // 14688 is 51 yards behind midfield, a yard past the user's own goal line at 14400.
        carrier.position.z = 14688; // a yard deep in his own end zone
        carrier.state = 3; // brought down
        await(() -> RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 2, 5000);
        assertEquals(5, RaceEngine.currentAction);
        assertEquals("Safety!", Ui.textBuffer.toString().substring(0, 7));
        assertEquals(before[0], Config.scores[0]);
        assertEquals("two points to the defense", before[1] + 2, Config.scores[1]);
        assertEquals("free kick", 1, Config.viewMode);
        // 8640 is 30 yards from midfield, the 20.
        assertEquals("from the 20", 8640, Config.centerY);
        assertEquals("the scoring team receives", 1, Config.team);
    }

    @Test
    public void rule3FourthDownShortTurnsTheBallOver() {
        // Repeats until the game is paused while still in state 4; the 700 ms sleep lets a running
        // frame finish before the status is checked.
        do { // hold the game loop while the down is set, so that the play cannot end first
            GameMidlet.instance.paused = false;
            toScrimmage(0, 4);
            GameMidlet.instance.paused = true;
            sleep(700);
        } while (RaceEngine.raceStatus != 4);
        Config.downCount = 3;
        int marker = Config.offset;
        // 4th down (downCount 3) ends two yards (576) short of the marker.
        RaceEngine.setPhaseState(1, RaceEngine.getSelectedCar().position.x, marker + 576);
        GameMidlet.instance.paused = false;
        await(() -> RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 2, 5000);
        String msg = Ui.textBuffer.toString();
        assertTrue(msg, msg.startsWith("Turnover on downs!"));
        assertEquals("the CPU has the ball", 1, Config.team);
        assertEquals(0, Config.downCount);
        // Coordinates flip with possession. A marker at -2880 gives a spot of -2304, seen by the
        // CPU as 2304, and its marker becomes max(-576, -14400) = -576.
        assertEquals("the spot seen from the other side", -(marker + 576), Config.centerY);
        assertEquals("10 yards on, or the goal line", Math.max(-(marker + 576) - 2880, -14400), Config.offset);
    }

    @Test
    public void rule4RunIntoTheEndZoneIsATouchdownThenTheTry() {
        Unit carrier;
        // Tries each new down until the user's own side holds the ball at status 4, with the loop
        // frozen at that check.
        while (true) { // the loop held while the user's team has the ball (not a defender who picked it off)
            toScrimmage(0, 4);
            freeze(true);
            carrier = RaceEngine.getSelectedCar();
            if (RaceEngine.raceStatus == 4 && carrier != null && carrier.team == RaceEngine.playerSide) {
                break;
            }
            freeze(false);
            // Lets that play finish before looking for the next down.
            await(() -> RaceEngine.raceStatus != 4, 60000);
        }
        int[] before = {Config.scores[0], Config.scores[1]};
        view().keyPressed(UP);
        // -14112 is a yard short of the goal line; holding UP carries the carrier across it.
        carrier.position.z = -14112;
        carrier.position.x = 0;
        freeze(false);
        await(() -> RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 2, 5000);
        view().keyReleased(UP);
        assertEquals(4, RaceEngine.currentAction);
        String msg = Ui.textBuffer.toString();
        assertTrue(msg, msg.startsWith("Touchdown " + carrier.stats.getName()));
        assertEquals("+6", before[0] + 6, Config.scores[0]);
        assertEquals(before[1], Config.scores[1]);
        assertEquals("the try", 2, Config.viewMode);
        // -13824 is 48 yards past midfield, the 2.
        assertEquals("from the 2", -13824, Config.centerY);
        toTwoPointTry();
        // Result 4 (the touchdown action) at -14688, a yard into the end zone.
        snapAndEndPlay(4, -14688);
        await(() -> RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 2, 5000);
        assertTrue(Ui.textBuffer.toString().startsWith("The two-point conversion is good!"));
        // Six for the touchdown and two for the conversion.
        assertEquals(before[0] + 8, Config.scores[0]);
        assertEquals("kickoff next", 1, Config.viewMode);
        assertEquals("the CPU receives", 1, Config.team);
    }

    /** The play in state 4 ends with the given result at z (the call a tackle or the goal line makes) */
    private static void endPlayAt(int result, int z) {
        // The play ends at the carrier's current x, so only the z of the spot is chosen by the
        // caller.
        RaceEngine.setPhaseState(result, RaceEngine.getSelectedCar().position.x, z);
        await(() -> RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 2, 5000);
    }

    /** The try: play on to the two-point play (special teams row, second column) lined up */
    private static void toTwoPointTry() {
        long end = System.currentTimeMillis() + 60000;
        while (RaceEngine.raceStatus != 3) {
            assertTrue("reached the try in time", System.currentTimeMillis() < end);
            int s = RaceEngine.raceStatus;
            if (s == 2 && RaceEngine.raceTime > 3 && (Integer) lm("menuPhaseIndex") == 1) {
                assertEquals("the try", 2, Config.viewMode);
                // The card with flagBits 16 is the two-point play. Until the cursor is on it, DOWN
                // moves it to row 3 and then RIGHT steps through the columns.
                if (LevelMenu.currentItem().flagBits == 16) {
                    press(FIRE);
                } else {
                    press((Integer) lm("menuItems_selectedRow") < 3 ? DOWN : RIGHT);
                    awaitMenu();
                }
            } else if (s == 6 && RaceEngine.raceTime > 12) {
                press(FIRE);
            }
            sleep(100);
        }
    }

    /** Distance to the carrier, four times for a defender already beaten (behind him); one held in a block is out */
    private static long rank(int i) {
        Unit u = RaceEngine.cars[i];
        Unit c = RaceEngine.getSelectedCar();
        // Squared distance, computed in long so that the products are not limited by the int
        // range.
        long d = (long) (u.position.x - c.position.x) * (u.position.x - c.position.x)
                + (long) (u.position.z - c.position.z) * (u.position.z - c.position.z);
        // A defender in a block (isActive) is ranked last. One at a larger z than the carrier,
        // behind him, gets four times the squared distance, which is twice the distance.
        return u.isActive() ? Long.MAX_VALUE : u.position.z > c.position.z ? d * 4 : d;
    }

    /** Steers the user's defender at the carrier until the play ends */
    private static void chase() {
        int held = 0;
        long end = System.currentTimeMillis() + 30000;
        while (RaceEngine.raceStatus == 4 && System.currentTimeMillis() < end) {
            if (RaceEngine.hasPendingPit && RaceEngine.currentCar >= 0) {
                Unit me = RaceEngine.cars[RaceEngine.currentCar];
                Unit c = RaceEngine.getSelectedCar();
                // Steers along the axis with the larger gap; DOWN moves toward larger z.
                int key = Math.abs(c.position.x - me.position.x) > Math.abs(c.position.z - me.position.z)
                        ? (c.position.x > me.position.x ? RIGHT : LEFT) : (c.position.z > me.position.z ? DOWN : UP);
                // Keeps only one key held, and releases the old key before pressing the new one.
                if (key != held) {
                    if (held != 0) {
                        view().keyReleased(held);
                    }
                    view().keyPressed(key);
                    held = key;
                }
            }
            sleep(60);
        }
        // Lets go of the last key so the next test starts with no key held.
        if (held != 0) {
            view().keyReleased(held);
        }
    }

    /** A private static field of LevelMenu (the play-calling screen keeps its cursor there) */
    static Object lm(String name) {
        return field(LevelMenu.class, name);
    }

    static Object hud(String name) {
        return field(Hud.class, name);
    }

    private static void awaitMenu() {
        // After a key press the menu leaves phase 1 and then comes back to it; this waits for that
        // return.
        await(() -> (Integer) lm("menuPhaseIndex") == 1, 3000);
    }

    /**
     * Plays on (suggested calls, snaps, continue) until a scrimmage down with the given team in possession (-1:
     * either) reaches the given state
     */
    static void toScrimmage(final int team, final int state) {
        toMatch();
        long end = System.currentTimeMillis() + 240000;
        // Done at the wanted status, in a scrimmage down (viewMode 3), with the wanted team on
        // offense; state 4 must also have a carrier, and state 2 must have been up for more than 3
        // ticks.
        while (!(RaceEngine.raceStatus == state && Config.viewMode == 3 && (team == -1 || Config.team == team)
                && (state != 4 || RaceEngine.hasPendingPit) && (state != 2 || RaceEngine.raceTime > 3))) {
            assertTrue("reached the down in time", System.currentTimeMillis() < end);
            int s = RaceEngine.raceStatus;
            // On the user's call with the cursor on row 3, UP leaves that row so the suggested
            // call there is not taken.
            if (s == 2 && RaceEngine.raceTime > 3 && (Integer) lm("menuPhaseIndex") == 1 && Config.team == 0 && Config.viewMode == 3
                    && (Integer) lm("menuItems_selectedRow") == 3) {
                press(UP); // no punt or field goal: the user goes for it on 4th down
                awaitMenu();
            } else if (s == 2 && RaceEngine.raceTime > 3 && (Integer) lm("menuPhaseIndex") == 1 || s == 3 || s == 6 && RaceEngine.raceTime > 12) {
                press(FIRE);
            }
            sleep(100);
        }
    }

    static void toMatch() {
        start();
        // From state 1, SOFT_RIGHT moves on; state 5 means a match is already running, so nothing
        // more is done.
        if (GameFlow.state == 1) {
            press(SOFT_RIGHT);
        }
        if (GameFlow.state == 5) {
            return;
        }
        awaitState(4, 20000);
        int[] items = (int[]) flow("menuItems");
        // items[0] stands for the continue entry, so it counts only when that entry is shown: with
        // none shown and 33 at items[2], the target is 1.
        int first = (Boolean) flow("hasContinueItem") ? 0 : 1;
        int target = -1;
        for (int i = first; i < items.length; i++) {
            if (items[i] == 33) {
                target = i - first;
            }
        }
        // At most 10 presses move the cursor toward the target.
        for (int i = 0; i < 10 && (Integer) flow("selectedIndex") != target; i++) {
            press((Integer) flow("selectedIndex") < target ? DOWN : UP);
        }
        press(FIRE);
        // Waits until the match screen is up, no longer transitioning, and on play calling.
        await(() -> GameFlow.state == 5 && !(Boolean) flow("transitioning") && RaceEngine.raceStatus == 2, 30000);
    }
}
