/*
 * Drives the roster screens by key presses from the main menu and checks the roster data they
 * edit. RosterData.slots holds 3 shorts per slot and 48 slots per team, at index team*144 + slot*3
 * + field, and team 32 is the free-agent pool. Before each test, the game returns to the main
 * menu, the default rosters are reset and persisted, and teams 0 and 1 are set. A change made in a
 * screen is kept or dropped at the save prompt, then checked after reload, which drops the
 * in-memory slots and reads the saved record again. Player names come from League.buildRoster, so
 * a name check shows which player a slot points to.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rosters (issue 7): roster viewer and player card, depth chart, trades, free agents, the two resets, and the
 * match's players taken from the depth charts. Driven by keys from the main menu's Rosters submenu (143: 51, 147,
 * 145, 148, 54, 150). A restart's reload of the rosters is the program's own: slots dropped, loadTeams reads
 * record 20. The tests share one booted game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest {

    // ---------------------------------------------------------------- helpers

    /** Every test starts in the main menu with the default rosters saved, user's team 0 against team 1 */
    @Before
    public void defaults() {
        start();
        // GameFlow states above 5 are screens such as the roster ones; up to four right-key
        // presses back out of them.
        for (int i = 0; i < 4 && GameFlow.state > 5; i++) {
            press(SOFT_RIGHT); // out of the screen a failed test left
            sleep(700);
        }
        toMainMenu();
        assertTrue("the default rosters are saved from the first boot on", Assets.checkSetting(20));
        // Resetting and then persisting makes the saved record equal to the defaults, so no test's
        // reload sees another test's save.
        RosterData.reset();
        Config.persistRosters();
        Config.setTeams(0, 1);
    }

    /** The main menu's top level, cursor on its first item */
    private static void topMenu() {
        // One Back leaves a submenu, and eight UP presses bring the cursor to the first item.
        if (GameFlow.menuId != 0) {
            press(SOFT_RIGHT);
            sleep(500);
        }
        keys(UP, 8);
    }

    /** From the main menu: Rosters (item 3 with or without a save), then submenu item, to the state it opens */
    private static void rosterItem(int item, int state) {
        // The Rosters submenu (menuId 143) is entered only if not already open; six UPs reach its
        // first item before moving down item rows.
        if (GameFlow.menuId != 143) {
            topMenu();
            keys(DOWN, 3);
            press(FIRE);
            sleep(500);
        }
        keys(UP, 6);
        keys(DOWN, item);
        press(FIRE);
        awaitState(state, 5000);
    }

    private static void keys(int key, int n) {
        for (int i = 0; i < n; i++) {
            press(key);
        }
    }

    /** Back, and Yes (true) or No on the save prompt 152; ends in the menu */
    private static void backAndSave(boolean yes) {
        press(SOFT_RIGHT);
        // State 18 is the Yes/No prompt, and state 4 is the menu it returns to.
        awaitState(18, 5000);
        press(yes ? SOFT_LEFT : SOFT_RIGHT);
        awaitState(4, 5000);
    }

    /** Drops the slots and reads the saved record again, as a restart (or a match) does */
    private static void reload() {
        // Both the slots and the loaded flag are cleared so that loadTeams reads the saved record
        // instead of keeping the current slots.
        RosterData.slots = null;
        RosterData.loaded = false;
        Config.loadTeams(0, 1, true);
    }

    private static short slot(int team, int slot, int field) {
        // 48 slots of 3 shorts make 144 per team; for example, team 1, slot 0, field 1 is index
        // 145.
        return RosterData.slots[team * 144 + slot * 3 + field];
    }

    private static String name(int team, int slot) {
        return League.buildRoster(team)[slot].nameKey.toString();
    }

    /** Slot of the n-th player (from 0) of a position in a team's roster */
    private static int nth(int team, int position, int n) {
        Player[] roster = League.buildRoster(team);
        for (int s = 0; s < roster.length; s++) {
            // n-- runs only for matching positions, so n = 1 returns the slot of the second player
            // at that position.
            if (roster[s].position == position && n-- == 0) {
                return s;
            }
        }
        throw new AssertionError("no such player");
    }

    // ---------------------------------------------------------------- one test per job

    @Test
    public void job1_rosterViewerAndPlayerCard() {
        // Item 0 opens the viewer (state 11) on the user's team; League.rosters[0] holds the
        // viewed team's 48 players.
        rosterItem(0, 11);
        assertSame(League.teams[0], Config.userTeamInfo);
        assertEquals(48, League.rosters[0].length);
        assertEquals("R. Woods", League.rosters[0][0].getName().toString());
        // RIGHT moves Config.userTeamInfo to the next team and refills rosters[0] with that team's
        // players.
        press(RIGHT);
        assertSame("right shows the next team", League.teams[1], Config.userTeamInfo);
        assertEquals(name(1, 0), League.rosters[0][0].getName().toString());
        keys(DOWN, 2);
        // Row 2 opens the card, state 20, for rosters[0][2].
        press(FIRE);
        awaitState(20, 5000);
        Player p = (Player) flow("selectedPlayerNode");
        assertSame("the card shows the selected player", League.rosters[0][2], p);
        assertEquals("a halfback", 1, p.position);
        int[] grades = (int[]) flow("formationValues");
        assertSame(((int[][]) flow("ratingLabels"))[1], flow("formationIcons"));
        // The first grade is (strength+agility)*50/10 rounded to tens; for example, 60 and 70 give
        // 650, plus 5 is 655, and /10 gives 65.
        assertEquals(((p.strength + p.agility) * 50 / 10 + 5) / 10, grades[0]);
        // The second grade weighs kicking 66 and tackling 34; for example, 80 and 50 give 698,
        // plus 5 is 703, and /10 gives 70.
        assertEquals(((p.kicking * 66 + p.tackling * 34) / 10 + 5) / 10, grades[1]);
        press(SOFT_RIGHT);
        awaitState(11, 5000);
        assertSame("back from the card keeps the viewed team", League.teams[1], Config.userTeamInfo);
        press(RIGHT);
        assertSame(League.teams[2], Config.userTeamInfo);
        press(SOFT_RIGHT);
        awaitState(4, 5000);
        // A new visit from the menu starts again from the user's team 0.
        rosterItem(0, 11);
        assertSame(League.teams[0], Config.userTeamInfo);
        press(RIGHT);
        assertSame("a new visit starts from the user's team", League.teams[1], Config.userTeamInfo);
        press(SOFT_RIGHT);
        awaitState(4, 5000);
    }

    @Test
    public void job2_depthChartSwapYesKeepsNoReverts() {
        // Item 4 is the depth chart (state 31): FIRE picks row 0, then DOWN and FIRE swap it with
        // row 1, exchanging field 0 of the two slots.
        rosterItem(4, 31);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("the two quarterbacks swapped", 1, slot(0, 0, 0));
        assertEquals(0, slot(0, 1, 0));
        backAndSave(true);
        // After Yes, reload reads the swap back from the save, and defaultSlot 1 marks the new
        // first quarterback as moved.
        reload();
        assertEquals("kept after a reload", "R. Sanders", name(0, 0));
        assertEquals("R. Woods", name(0, 1));
        assertEquals("shown orange: not in his default slot", 1, League.rosters[0][0].defaultSlot);

        rosterItem(4, 31);
        keys(DOWN, 2);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("the halfbacks swapped", 3, slot(0, 2, 0));
        // No undoes the in-memory swap at once, while the swap saved earlier stays after reload.
        backAndSave(false);
        assertEquals("No reverts at once", 2, slot(0, 2, 0));
        reload();
        assertEquals("and the saved swap stays", "F. Reed", name(0, 2));
        assertEquals("R. Sanders", name(0, 0));
    }

    @Test
    public void job3_tradeSurvivesReloadAndShowsInOtherTeam() {
        String woods = name(0, 0);
        String warren = name(1, 0);
        // Item 1 is trades (state 30): the first FIRE picks row 0 and sets the partner, and the
        // second trades with the partner's matching player.
        rosterItem(1, 30);
        press(FIRE);
        assertEquals("partner is the next team", 1, Config.opponentTeam);
        press(FIRE);
        assertEquals("team 1's QB came to team 0", warren, name(0, 0));
        assertEquals(woods, name(1, 0));
        // Field 2, the depth order, stays with the slot; only the player moves.
        assertEquals("the slot's order is not traded", 0, slot(1, 0, 2));
        backAndSave(true);
        // Config.userTeam is 0 again after Back, whatever team the trade screen showed.
        assertEquals("Back restores the user's team", 0, Config.userTeam);
        reload();
        assertEquals(woods, name(1, 0));
        assertEquals(warren, name(0, 0));

        rosterItem(1, 30);
        // Trading back on the second visit is then dropped with No, so reload finds the saved
        // trade.
        press(FIRE);
        press(FIRE);
        assertEquals(woods, name(0, 0));
        backAndSave(false);
        reload();
        assertEquals("No reverts to the saved trade", warren, name(0, 0));
    }

    @Test
    public void job4_freeAgentJoinsReleasedPlayerEntersPool() {
        // Item 2 opens the free agents (state 36), and RIGHT sets the position filter to
        // halfbacks.
        rosterItem(2, 36);
        press(RIGHT);
        assertEquals("filtered to halfbacks", 1, ((Integer) flow("positionFilter")).intValue());
        press(DOWN);
        press(FIRE);
        // tradePick is the picked agent's index into League.freeAgents.
        int agent = ((Integer) flow("tradePick")).intValue();
        String signed = League.freeAgents[agent].nameKey.toString();
        assertEquals("the second HB of the pool", 1, League.freeAgents[agent].position);
        assertEquals("partner is the user's team", 0, Config.opponentTeam);
        // rosters[1] holds the user's team here, the side the agent joins, and its row 2 is the
        // player released.
        String released = League.rosters[1][2].nameKey.toString();
        press(FIRE);
        assertEquals("the agent joins the team", signed, name(0, 2));
        assertEquals("the released player enters the pool", released, League.freeAgents[agent].nameKey.toString());
        // Pool entries are stored as team 32, and field 1 of the entry records team 0, where the
        // player came from.
        assertEquals("from team 0", 0, slot(32, agent, 1));
        backAndSave(true);
        reload();
        assertEquals(signed, name(0, 2));
        assertEquals(released, League.freeAgents[agent].nameKey.toString());
    }

    @Test
    public void job5_resetRostersAndDepthCharts() {
        // a trade with team 1 and a depth-chart swap in team 2, saved
        RosterData.slots[0] = 0;
        // Field 0 is the player index and field 1 the team, as the assertions read them: team 0's
        // slot 0 now holds team 1's player 0, and team 1's slot 0 holds team 0's player 0.
        RosterData.slots[1] = 1;
        RosterData.slots[144] = 0;
        RosterData.slots[145] = 0;
        // Indices 288 to 293 are team 2's slots 0 and 1, whose three shorts are exchanged through
        // a temporary copy.
        short[] a = {RosterData.slots[288], RosterData.slots[289], RosterData.slots[290]};
        System.arraycopy(RosterData.slots, 291, RosterData.slots, 288, 3);
        System.arraycopy(a, 0, RosterData.slots, 291, 3);
        // starters[2] is team 2's wildcard row, moved off its default.
        RosterData.starters[2] = 5;
        Config.persistRosters();

        // Item 5 resets the depth charts after Yes on the prompt; it restores depth order and the
        // wildcard but leaves the trade.
        rosterItem(5, 18);
        press(SOFT_LEFT);
        awaitState(4, 5000);
        reload();
        assertEquals("depth order restored", 0, slot(2, 0, 2));
        assertEquals(1, slot(2, 1, 2));
        assertEquals("default wildcard", League.defaultStarters[2], RosterData.starters[2]);
        assertEquals("the trade stays", 1, slot(0, 0, 1));

        // Item 3 resets the rosters, which undoes the trade.
        rosterItem(3, 18);
        press(SOFT_LEFT);
        awaitState(4, 5000);
        reload();
        assertEquals("the traded player is home again", 0, slot(0, 0, 1));
        assertEquals(1, slot(1, 0, 1));
    }

    @Test
    public void job6_matchFieldsTheDepthChartStarters() {
        String[] defaults = new String[48];
        for (int s = 0; s < 48; s++) {
            defaults[s] = name(0, s);
        }
        // the user's team: the first two players of every position change places
        Player[] own = League.buildRoster(0);
        // done marks a position once its first pair has been swapped, so each position is swapped
        // only once.
        boolean[] done = new boolean[20];
        for (int s = 0; s < 48; s++) {
            for (int t = s + 1; t < 48 && !done[own[s].position]; t++) {
                if (own[t].position == own[s].position) {
                    done[own[s].position] = true;
                    for (int k = 0; k < 3; k++) {
                        short v = RosterData.slots[s * 3 + k];
                        RosterData.slots[s * 3 + k] = RosterData.slots[t * 3 + k];
                        RosterData.slots[t * 3 + k] = v;
                    }
                }
            }
        }
        Config.persistRosters();
        // Names of all 32 teams are taken after the save, as the match should read them.
        String[][] names = new String[32][48];
        for (int team = 0; team < 32; team++) {
            for (int s = 0; s < 48; s++) {
                names[team][s] = name(team, s);
            }
        }
        topMenu();
        // Entry 3 of menuItems must be 33 before the cursor moves two rows down to it.
        assertEquals("Play now", 33, ((int[]) flow("menuItems"))[3]);
        keys(DOWN, 2);
        press(FIRE);
        // Polls up to 150 times at 200 ms until unit 0 has stats, pressing FIRE while a play is
        // being called or lined up so that the kickoff starts.
        for (int i = 0; i < 150 && (RaceEngine.cars[0] == null || RaceEngine.cars[0].stats == null); i++) {
            if (GameFlow.state == 5 && (RaceEngine.raceStatus == 2 || RaceEngine.raceStatus == 3)) {
                press(FIRE); // the kickoff play is called: the units line up
            }
            sleep(200);
        }
        int changed = 0;
        for (int i = 0; i < 22; i++) {
            Unit u = RaceEngine.cars[i];
            String shown = u.stats.nameKey.toString();
            // Units 0 to 10 are the user's team and 11 to 21 the opponent's; each shown name must
            // match the saved roster at the unit's slot index.
            assertEquals("unit " + i, names[i < 11 ? 0 : Config.opponentTeam][u.slot.index], shown);
            if (i < 11 && !shown.equals(defaults[u.slot.index])) {
                changed++;
            }
        }
        assertTrue("the changed depth chart put other players on the field", changed > 0);
        // gameOver ends the match, and back in the menu the rosters must have been read from the
        // save again.
        FootballGame.gameOver = true;
        awaitState(4, 15000);
        assertEquals("the saved rosters are read again after the match", names[0][0], League.rosters[0][0].nameKey.toString());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void rule_depthSwapOnlySamePositionWildcardOnlyRows0to12OnViewedTeam() {
        rosterItem(4, 31);
        press(FIRE);
        keys(DOWN, 2);
        press(FIRE);
        // QB row 0 with HB row 2 is refused: both slots keep their values and tradeIndex returns
        // to -1, no pending pick.
        assertEquals("QB with HB refused", 0, slot(0, 0, 0));
        assertEquals(2, slot(0, 2, 0));
        assertEquals(-1, ((Integer) flow("tradeIndex")).intValue());
        // Eleven DOWNs reach row 13, the wildcard row as used here, and pairing it with row 14 is
        // refused.
        keys(DOWN, 11);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("WLD with row 14 refused", League.defaultStarters[0], RosterData.starters[0]);
        // Row 13 is picked again, and seven UPs lead to row 6, within rows 0 to 12, which the
        // wildcard takes without moving any player.
        press(UP);
        press(FIRE);
        keys(UP, 7);
        press(FIRE);
        assertEquals("WLD takes row 6", 6, RosterData.starters[0]);
        assertEquals("nobody moved", 6, slot(0, 6, 0));
        // Six UPs reach row 0 and RIGHT views team 1, so the swap that follows changes only team
        // 1's slots.
        keys(UP, 6);
        press(RIGHT);
        assertSame(League.teams[1], Config.userTeamInfo);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("the viewed team's quarterbacks swapped", 1, slot(1, 0, 0));
        assertEquals("the user's team untouched", 0, slot(0, 0, 0));
        assertEquals(1, slot(0, 1, 0));
        assertEquals("R. Woods", name(0, 0));
        backAndSave(false);
    }

    @Test
    public void rule_tradePicksTheNthPartnerOfPositionEvenIfNotContiguous() {
        // The user's first tackle (position 3) is set against the partner's second, who has other
        // players between him and the first.
        int own = nth(0, 3, 0);
        int theirs = nth(1, 3, 1);
        String mine = name(0, own);
        String his = name(1, theirs);
        assertTrue("the data's tackles are not contiguous", theirs > nth(1, 3, 0) + 1);
        rosterItem(1, 30);
        // The cursor goes to row own, and the one DOWN on the partner side selects his next
        // tackle, counted by position rather than by row.
        keys(DOWN, own);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(his, name(0, own));
        assertEquals(mine, name(1, theirs));
        assertEquals("still a tackle in the tackle's slot", 3, League.buildRoster(0)[own].position);
        backAndSave(false);
    }

    @Test
    public void rule_tradeBlockedAfterWeek5OrWhileSuspended() {
        Config.week = 6;
        rosterItem(3, 30); // reset rosters leads to the blocked trade screen
        press(FIRE);
        // With week 6, FIRE leaves tradePick at -1.
        assertEquals("no pick while blocked", -1, ((Integer) flow("tradePick")).intValue());
        press(SOFT_RIGHT);
        awaitState(4, 5000);
        rosterItem(2, 36);
        // The free-agent screen still opens, on team 32, the pool.
        assertEquals("free agents stay open after week 5", 32, ((Integer) flow("viewedTeam")).intValue());
        press(SOFT_RIGHT);
        awaitState(4, 5000);

        Config.week = 0;
        // Week 0 again; this depth-chart visit moves the view to team 1 before the later check
        // that the trade screen starts on team 0.
        rosterItem(4, 31);
        press(RIGHT);
        press(SOFT_RIGHT);
        awaitState(4, 5000);
        // Flag 1 set makes the trade screen refuse a pick as well.
        Config.setFlag(1, true);
        rosterItem(1, 30);
        press(FIRE);
        assertEquals(-1, ((Integer) flow("tradePick")).intValue());
        press(SOFT_LEFT); // 15: reset the season
        sleep(300);
        assertFalse("the suspended match is given up", Config.isSet(1) || Config.isSet(0x10000));
        assertEquals("the screen starts on the user's team", 0, ((Integer) flow("viewedTeam")).intValue());
        // After the season reset, FIRE picks row 0.
        press(FIRE);
        assertEquals("now a trade can be picked", 0, ((Integer) flow("tradePick")).intValue());
        assertEquals("R. Woods", League.rosters[0][0].nameKey.toString());
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        awaitState(4, 5000);
    }
}
