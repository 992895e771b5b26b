package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Passing (issue 9): receivers running their routes with button badges, the pass window and the throw with a
 * receiver's button, the ball's flight and its end (catch, incompletion, interception) with the result message,
 * the CPU quarterback's read and throw, the user's defender playing the ball, and sacks. One match from Play now
 * runs through all tests in name order; each down is set up from the end of the last play (first and ten at
 * midfield for the side the test needs). Where an outcome rests on a dice roll, RaceEngine's dice are loaded for
 * the roll at the catch only; the rules tests stop the game loop and run the ball's update on a set-up field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PassingTest {
    static final int STAR = 42;

    // ---------------------------------------------------------------- one test per job

    /** Job 1: the receivers run their routes under badges; in the pass window the receiver's button throws */
    @Test
    public void job1ReceiversRunUnderBadgesAndTheirButtonThrowsInThePassWindow() {
        passDown();
        int[] rec = RaceEngine.pitCars.clone();
        assertTrue("a pass play has receivers 0 and 1", rec[0] > 0 && rec[0] < 11 && rec[1] > 0 && rec[1] < 11);
        assertTrue("badges over the receivers at the line", badgesAtLineUp);
        assertFalse("no throw before the snap: plain badges", buttonsAtLineUp);
        int z0 = lineUpZ;
        assertTrue("the pass window opens", RaceEngine.waitActive);
        assertEquals("slow motion", 25, RaceEngine.timeoutMs);
        assertTrue(RaceEngine.waitTicks > 0 && RaceEngine.waitTicks <= RaceEngine.computeDelay());
        assertTrue("the badges show the buttons", RaceEngine.hasQbvAlt);
        assertTrue("receiver 0 runs his route", RaceEngine.cars[rec[0]].position.z < z0 - 288);
        press(STAR); // receiver 1's button
        await(() -> ActorController.stateId == 2 || !RaceEngine.isNeutral(), 3000);
        assertEquals("the ball is in the air", 2, ActorController.stateId);
        assertEquals("to receiver 1", rec[1], RaceEngine.leaderCar);
        assertEquals(rec[1], ActorController.focusedSlot);
        assertFalse("the throw closes the window", RaceEngine.waitActive);
        assertFalse(RaceEngine.cars[0].selected);
        endPlay();
    }

    /** Job 2: a caught pass is run on by the user and announced with the catcher; an incompletion is the next down */
    @Test
    public void job2CatchRunsOnAndIncompletionIsTheNextDownAtTheSameSpot() {
        passDown();
        int r = RaceEngine.pitCars[0];
        dice(0); // the catch roll succeeds
        press(FIRE); // receiver 0's button
        await(() -> RaceEngine.activeSlot == r || !RaceEngine.isNeutral(), 15000);
        assertEquals("caught", r, RaceEngine.activeSlot);
        assertEquals("the user runs with the catcher", r, RaceEngine.currentCar);
        assertEquals(r, RaceEngine.trailCar);
        int x = RaceEngine.cars[r].position.x;
        view().keyPressed(RIGHT);
        sleep(300);
        boolean live = RaceEngine.isNeutral();
        int dx = RaceEngine.cars[r].position.x - x;
        view().keyReleased(RIGHT);
        assertTrue("he runs under the keys", !live || dx > 0);
        String msg = endPlay();
        String name = RaceEngine.cars[r].stats.getName().toString();
        assertTrue(msg, msg.indexOf(name + " catches the pass") >= 0 || msg.indexOf("Touchdown " + name) >= 0);
        dice(-1);

        passDown();
        int downs = Config.downCount;
        int spot = Config.centerY;
        dice(255, 255, 255); // the catch roll fails and no defender gets a hand on it
        press(FIRE);
        msg = endPlay();
        dice(-1);
        assertEquals("incomplete", 6, RaceEngine.currentAction);
        assertTrue(msg, msg.startsWith("Pass incomplete."));
        assertFalse("the clock stops", RaceEngine.clockRunning);
        assertEquals("next down", downs + 1, Config.downCount);
        assertEquals("same spot", spot, Config.centerY);
        assertEquals("same side", 0, Config.team);
    }

    /** Job 3: the CPU quarterback drops, reads and throws; the user's defender plays the ball and intercepts it */
    @Test
    public void job3CpuQuarterbackReadsAndThrowsAndTheUserIntercepts() {
        down(1);
        FootballGame.defensePlay = cpuPassPlay(); // the CPU's call
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 4 && RaceEngine.hasPendingPit, 10000);
        Unit qb = RaceEngine.cars[11];
        await(() -> qb.brain.mode == 7 || !RaceEngine.isNeutral(), 3000);
        assertEquals("the quarterback drops back and reads", 7, qb.brain.mode);
        await(() -> ActorController.stateId == 2 || !RaceEngine.isNeutral(), 15000);
        assertEquals("the CPU throws on its own", 2, ActorController.stateId);
        int r = ActorController.focusedSlot;
        assertEquals(r, RaceEngine.leaderCar);
        assertTrue("to one of its receivers", contains(RaceEngine.pitCars, r));
        // a user defender in coverage beside the landing spot
        freeze(true);
        Unit d = RaceEngine.cars[RaceEngine.currentCar];
        for (int i = 0; i < 11; i++) {
            RaceEngine.cars[i].position.z += i == d.index ? 0 : 4800; // the others out of the play
        }
        Unit rec = RaceEngine.cars[r];
        rec.position.x = ActorController.targetX; // he waits for it at the spot
        rec.position.z = ActorController.targetY;
        d.position.x = ActorController.targetX + 96;
        d.position.z = ActorController.targetY + 96;
        d.brain.setMode(1);
        freeze(false);
        dice(255, 0); // the receiver drops it and the defender gets a hand on it
        await(() -> near(700) || ActorController.stateId != 2, 10000);
        press(FIRE); // switch to the defender nearest the ball and play it
        await(() -> ActorController.stateId != 2 || !RaceEngine.isNeutral(), 10000);
        dice(-1);
        assertEquals("intercepted: the user's team has the ball", 0, Config.team);
        assertEquals(d.index, RaceEngine.trailCar);
        assertEquals(d.index, RaceEngine.activeSlot);
        assertEquals("the user runs with the interceptor", d.index, RaceEngine.currentCar);
        String msg = endPlay();
        String name = d.stats.getName().toString();
        assertTrue(msg, msg.indexOf("Intercepted by " + name) >= 0 || msg.indexOf("Touchdown " + name) >= 0);
    }

    /** Job 4: the passer tackled behind the line is sacked: a loss, the clock runs on, counted in the stats */
    @Test
    public void job4SackIsALossAndIsCounted() {
        down(1);
        FootballGame.defensePlay = cpuPassPlay();
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 4 && RaceEngine.hasPendingPit && RaceEngine.raceTime > 3, 10000);
        Unit qb = RaceEngine.cars[11];
        Unit tackler = RaceEngine.cars[RaceEngine.currentCar];
        int totals = Config.totals[1];
        int sacks = stat(3, tackler.stats.statId, 1);
        freeze(true); // the user's defender brings the quarterback down behind the line
        qb.position.z = Config.centerY + 5 * 288;
        tackler.position.x = qb.position.x;
        tackler.position.z = qb.position.z - 96;
        RaceEngine.tackleCar = tackler.index;
        qb.state = 3;
        setInt(qb, "downTicks", 30);
        freeze(false);
        String msg = endPlay();
        assertEquals("a sack ends the play as a dead ball", 3, RaceEngine.currentAction);
        assertEquals("the clock runs on", true, RaceEngine.clockRunning);
        assertTrue(msg, msg.indexOf("Tackle by " + tackler.stats.getName()) >= 0);
        assertEquals("five yards lost", 1440, Config.centerY);
        assertEquals("counted as a sack of the tackler", sacks + 1, stat(3, tackler.stats.statId, 1));
        assertEquals("the loss comes off the passing yards", totals - 1440, Config.totals[1]);
    }

    // ---------------------------------------------------------------- the rules under these jobs

    /** The catch roll: capacity against the dice plus the pressure of nearby defenders, the user's press */
    @Test
    public void rulesCatchIncompletionDeflectionInterception() {
        snapPassPlay();
        try {
            int r = RaceEngine.pitCars[0];
            Unit rec = RaceEngine.cars[r];
            Unit def = RaceEngine.cars[11 + 5];
            int cap = rec.getCapacity();
            Config.difficulty = 1;
            assertTrue(cap >= 120 && cap <= 245);

            // open receiver, roll at the capacity: caught, the user takes him
            flight(r, -1);
            dice(cap);
            ActorController.updateState();
            assertEquals(0, ActorController.stateId);
            assertEquals(r, RaceEngine.activeSlot);
            assertEquals(r, RaceEngine.trailCar);
            assertEquals(r, RaceEngine.currentCar);

            // one above the capacity: incomplete, the ball falls dead; on landing the play ends as an incompletion
            flight(r, -1);
            dice(cap + 1, 255);
            ActorController.updateState();
            assertEquals(0x10, ActorController.stateId);
            assertFalse(RaceEngine.hasPendingPit);
            for (int i = 0; i < 200 && RaceEngine.isNeutral(); i++) {
                ActorController.updateState();
            }
            assertEquals(6, RaceEngine.currentAction);
            RaceEngine.restoreAction();

            // a covering defender's pressure turns the same roll into a drop
            flight(r, def.index);
            int load = def.getLoad();
            assertTrue(load > 0);
            dice(cap - load + 1, 255);
            ActorController.updateState();
            assertEquals(0x10, ActorController.stateId);
            flight(r, def.index);
            dice(cap - load, 255);
            ActorController.updateState();
            assertEquals("within the capacity with the pressure", r, RaceEngine.activeSlot);

            // the defender gets a hand on it: the CPU defence intercepts one in five against the user
            flight(r, def.index);
            dice(255, 0, 255);
            ActorController.updateState();
            assertEquals("broken up", 0x10, ActorController.stateId);
            assertEquals(def.index, RaceEngine.sixthCar);
            flight(r, def.index);
            dice(255, 0, 0);
            ActorController.updateState();
            assertEquals("intercepted", 1, Config.team);
            assertEquals(def.index, RaceEngine.activeSlot);
            assertEquals(def.index, RaceEngine.trailCar);
            assertEquals(1, RaceEngine.closing);
            assertEquals("Turnover!", Ui.textBuffer.toString().trim());

            // during a try an interception is only a deflection
            RaceEngine.setActiveTeam(0);
            RaceEngine.closing = 0;
            Config.viewMode = 2;
            flight(r, def.index);
            dice(255, 0, 0);
            ActorController.updateState();
            Config.viewMode = 3;
            assertEquals(0, Config.team);
            assertEquals(0x10, ActorController.stateId);

            // against the CPU's passes only the user's timed press turns a hand on the ball into an interception
            Config.team = 1;
            int cpu = 11 + 7;
            Unit mine = RaceEngine.cars[5];
            flight(cpu, mine.index);
            int before = mine.getMaxLoad();
            dice(255, 0);
            ActorController.updateState();
            assertEquals("no press: broken up", 0x10, ActorController.stateId);
            assertEquals(1, Config.team);
            flight(cpu, mine.index);
            mine.cooldown = 0;
            mine.applyButtons(0x80); // a button while the ball is in the air: play the ball
            assertTrue("the press raises the chance", mine.getMaxLoad() > before);
            dice(255, 0);
            ActorController.updateState();
            assertEquals("the press intercepts", 0, Config.team);
            assertEquals(mine.index, RaceEngine.trailCar);
        } finally {
            dice(-1);
            RaceEngine.setPhaseState(6, 0, Config.centerY); // end this down
            freeze(false);
        }
        endPlay();
    }

    /** Who throws with which button, and when: AI jukes are no throws, no receiver no throw, not past the line */
    @Test
    public void rulesThrowButtonsAndThePassWindow() {
        snapPassPlay();
        try {
            Unit qb = RaceEngine.cars[0];
            qb.isHuman = false;
            qb.applyButtons(4112); // the brain's juke
            assertTrue("an AI quarterback's juke keeps the ball", qb.selected);
            assertTrue(qb.hasActive());
            qb.cooldown = 0;
            int third = RaceEngine.pitCars[3];
            RaceEngine.pitCars[3] = -1;
            qb.applyButtons(262144); // receiver 3's button, no receiver 3
            RaceEngine.pitCars[3] = third;
            assertTrue("no receiver: no throw", qb.selected);
            qb.cooldown = 0;
            qb.position.z = Config.centerY - 288; // past the line
            qb.applyButtons(4096);
            assertTrue("no throw past the line", qb.selected);
            qb.cooldown = 0;
            qb.position.z = Config.centerY + 288;
            qb.applyButtons(4096); // the brain's throw to receiver 0
            assertEquals(2, ActorController.stateId);
            assertEquals(RaceEngine.pitCars[0], ActorController.focusedSlot);
            assertEquals(6, RaceEngine.cars[RaceEngine.pitCars[0]].brain.mode);
            assertTrue("a lob for a long pass, a bullet for a short one", qb.getFacing() == 256 || qb.getFacing() == 204 || qb.getFacing() == 50);

            // slow motion moves the players at the set pace
            Unit u = RaceEngine.cars[14];
            u.state = 0;
            u.commandCode = 0;
            int x = u.position.x;
            RaceEngine.setTimeout(25);
            u.sprite.lastAnimId = 2;
            u.resetAll();
            assertTrue(u.velocity.x != 0);
            assertEquals(u.velocity.x * 25 / 100, u.position.x - x);
            RaceEngine.clearTimeout();
            x = u.position.x;
            u.sprite.lastAnimId = 2;
            u.commandCode = 0;
            u.resetAll();
            assertEquals(u.velocity.x, u.position.x - x);
        } finally {
            RaceEngine.setPhaseState(6, 0, Config.centerY);
            freeze(false);
        }
        endPlay();
    }

    /** A sack needs the passer: a carrier tackled behind the line after a hand-off is a plain tackle */
    @Test
    public void rulesOnlyThePasserIsSacked() {
        snapPassPlay();
        Unit c = RaceEngine.cars[RaceEngine.pitCars[0]];
        RaceEngine.selectCar(c.index); // a hand-off
        c.carState = 3;
        c.position.z = Config.centerY + 3 * 288;
        c.state = 3;
        setInt(c, "downTicks", 30);
        freeze(false);
        endPlay();
        assertEquals("a tackle", 1, RaceEngine.currentAction);
        assertFalse("no sack", RaceEngine.pitLatched);
        assertFalse("the clock stops", RaceEngine.clockRunning);
    }

    // ---------------------------------------------------------------- helpers

    /** Puts the ball in the air to receiver r, at his feet and due now; only defender d (-1 none) near him */
    private static void flight(int r, int d) {
        RaceEngine.restoreAction();
        RaceEngine.setSelectedCar(-1);
        RaceEngine.gridLocked = 0;
        RaceEngine.clearTimeout();
        Unit rec = RaceEngine.cars[r];
        int base = (rec.team ^ 1) * 11;
        for (int i = base; i < base + 11; i++) {
            Unit u = RaceEngine.cars[i];
            u.state = 0;
            u.position.x = rec.position.x + (i == d ? 192 : 5000);
            u.position.z = rec.position.z;
        }
        Unit qb = RaceEngine.cars[rec.team * 11];
        qb.position.z = rec.position.z + 2880 * (rec.team == 0 ? 1 : -1);
        ActorController.startPursuit(qb.index, r);
        ActorController.position.x = rec.position.x;
        ActorController.position.y = 480;
        ActorController.position.z = rec.position.z + 96;
        Position v = (Position) field(ActorController.class, null, "velocity");
        v.x = v.y = v.z = 0;
        setInt(null, "delay", 0);
        RaceEngine.sixthCar = -1;
        RaceEngine.trailCar = -1;
    }

    /** Loads the dice for the rolls at the catch (values in order; other rolls stay fair), -1: fair dice again */
    private static void dice(final int... rolls) {
        try {
            java.lang.reflect.Field f = RaceEngine.class.getDeclaredField("random");
            f.setAccessible(true);
            if (rolls.length == 1 && rolls[0] == -1) {
                f.set(null, new Random());
                return;
            }
            f.set(null, new Random() {
                int next;

                public int nextInt() {
                    boolean atCatch = ActorController.stateId == 2 && near(192);
                    return atCatch && next < rolls.length ? rolls[next++] : super.nextInt();
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The ball within dist of its receiver */
    private static boolean near(int dist) {
        int r = ActorController.focusedSlot;
        if (r < 0) {
            return false;
        }
        Position b = ActorController.position;
        Position p = RaceEngine.cars[r].position;
        return GameFlow.distanceSquared(b.x, b.z, p.x, p.z) <= dist * dist;
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static boolean badgeShown(int unit) {
        for (int i = 0; i < 4; i++) {
            if (RaceEngine.pitCars[i] == unit) {
                Object sprite = field(RecIndicator.class, Hud.mapMarkers[i], "qbvSprite");
                return ((Sprite) sprite).visible && (Boolean) field(Hud.class, null, "showPlayers");
            }
        }
        return false;
    }

    /** The count in column col of the stats row of player key in table t */
    private static int stat(int t, int key, int col) {
        int[] rows = Config.statTables[t];
        for (int i = 0; rows != null && i < rows.length; i += 4) {
            if (rows[i] == key) {
                return rows[i + col];
            }
        }
        return 0;
    }

    /** A pass play of the offense book for the CPU */
    private static Flags cpuPassPlay() {
        for (Flags f : RaceEngine.itemTable) {
            if (f != null && (f.flagBits & 2) != 0 && (f.flags & 7) == 0) {
                return f;
            }
        }
        throw new AssertionError("no pass play");
    }

    /** The user calls the first play of the short-pass row and the team lines up */
    private static void callPassPlay() {
        for (int i = 0; i < 4 && (Integer) MatchTest.lm("menuItems_selectedRow") != 1; i++) {
            press((Integer) MatchTest.lm("menuItems_selectedRow") < 1 ? DOWN : UP);
            await(() -> (Integer) MatchTest.lm("menuPhaseIndex") == 1, 3000);
        }
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 3 && RaceEngine.raceTime > 2, 10000);
        sleep(200);
    }

    /** 1st and 10 for the user: a pass play is called and snapped, and the loop held once the passer has the ball */
    private static void snapPassPlay() {
        down(0);
        callPassPlay();
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 4 && RaceEngine.hasPendingPit && RaceEngine.raceTime > 2, 10000);
        freeze(true);
    }

    private static boolean badgesAtLineUp, buttonsAtLineUp;
    private static int lineUpZ;

    /** A first down for the user with a pass play called, snapped and the quarterback dropped back into the pass window */
    private static void passDown() {
        for (int i = 0; i < 4; i++) {
            down(0);
            callPassPlay();
            badgesAtLineUp = true;
            for (int r : RaceEngine.pitCars) {
                badgesAtLineUp &= r == -1 || badgeShown(r);
            }
            buttonsAtLineUp = RaceEngine.hasQbvAlt;
            lineUpZ = RaceEngine.cars[RaceEngine.pitCars[0]].position.z;
            press(FIRE);
            await(() -> RaceEngine.raceStatus == 4 && RaceEngine.hasPendingPit, 10000);
            view().keyPressed(DOWN);
            await(() -> RaceEngine.waitActive || !RaceEngine.isNeutral(), 10000);
            view().keyReleased(DOWN);
            if (RaceEngine.waitActive) {
                return;
            }
            endPlay(); // sacked before the window: again
        }
        fail("no pass window");
    }

    /**
     * From the end of any play (the match is started the first time): first and ten at midfield for the given
     * team, up to the play-calling menu
     */
    static void down(int team) {
        start();
        if (GameFlow.state != 5) {
            MatchTest.toMatch();
        }
        long end = System.currentTimeMillis() + 90000;
        while (!(RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 12)) {
            assertTrue(System.currentTimeMillis() < end);
            if (RaceEngine.raceStatus == 3 || RaceEngine.raceStatus == 2 && (Integer) MatchTest.lm("menuPhaseIndex") == 1) {
                press(FIRE);
            }
            sleep(100);
        }
        firstAndTenAtMidfield(team);
        press(FIRE);
        await(() -> RaceEngine.raceStatus == 2 && (Integer) MatchTest.lm("menuPhaseIndex") == 1, 10000);
    }

    /** Waits for the end of the play and returns the result message */
    private static String endPlay() {
        await(() -> RaceEngine.raceStatus == 6 && RaceEngine.raceTime > 2, 30000);
        return Ui.textBuffer.toString();
    }

    /** Sets a private int of a unit (or of ActorController when u is null) */
    private static void setInt(Unit u, String name, int v) {
        try {
            java.lang.reflect.Field f = (u == null ? ActorController.class : Unit.class).getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(u, v);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
