package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

/**
 * The settings and match-state store: option and state flags, the two teams, the season, the career records,
 * the rosters' saving and the state of the match in progress. Saved in the record store through
 * Assets.saveRecord/loadRecord, one record a kind:
 * 16 options (flags, favourite team, career records), 17 season (teams, mode, week, playoffs, standings),
 * 18 the match's learned play-calling weights (LevelMenu), 19 the suspended match, 20 rosters and depth charts.
 */
final class Config {
    static final int OPTIONS_RECORD = 16;
    static final int SEASON_RECORD = 17;
    static final int PROGRESS_RECORD = 18;
    static final int GAME_RECORD = 19;
    static final int ROSTER_RECORD = 20;

    /**
     * Flag bits: 1 match not finished (left from the pause menu), 4 sound, 8 vibration, 0x10 (kept over a new
     * season), 32 playoffs, 256 exhibition, 0x400 (match), 0x2000 ball-spot indicator, 0x4000 coin-toss choice,
     * 0x8000 season in progress, 0x10000 match in progress / resumable, 0x20000 tips ticker ("light" option).
     */
    static int flags = 8 | 0x20000;

    // ---- teams and season (team ids 0..31, 32 = the free-agent pool) ----
    static int userTeam;
    static int opponentTeam = 1;
    /** Teams last loaded into League.rosters[0] and [1] */
    static Team userTeamInfo;
    static Team opponentTeamInfo;
    static int favoriteTeam;
    /** 1 = the user's team plays at home */
    static short homeSide = 1;
    /** Season type 0..2 (texts 71-73) */
    static int gameMode;
    static int difficulty;
    static int modeVariant;
    /** Week of the season's next or current game (0 before the first) */
    static int week;
    /** 16 = full season, 7 = short season */
    static int scheduleLength = 16;
    /** Season games the user has finished */
    static int seasonGames;
    /** Playoff round being played (1..3), 0 outside a round */
    static int playoffStage;
    /** How the last match ended, read by GameFlow: 0 menu, 1/3/5 season hub, 2/4/7 season over (91/90/93) */
    static int matchResult;

    // ---- career records ----
    static int statGames;
    static int statWins;
    static int statLosses;
    static int statPointsFor;
    static int statPointsAgainst;

    // ---- the match in progress (side 0 = the user's team, side 1 = the CPU) ----
    /** Side in possession */
    static int team;
    /** Side receiving the opening kickoff (set by the coin toss), -1 = not chosen */
    static int currentTeam = -1;
    /** Game clock of the period, ms */
    static int roundMs;
    /** Length of a period in minutes */
    static int roundMinutes = 3;
    /** Period 0..3, 4 and up overtime */
    static int quarter;
    /** Down 0..3, 4 = try */
    static int downCount;
    /** Next play: 1 kickoff, 2 try, 3 scrimmage */
    static int viewMode;
    /** Ball x (lateral) and line of scrimmage z */
    static int centerX;
    static int centerY;
    /** First-down line z */
    static int offset;
    static int timeouts = 3;
    static int[] scores = new int[2];
    /** Passing yards and rushing yards (units) and possession time (s) per side */
    static int[] totals = new int[2];
    static int[] totalsAlt = new int[2];
    static int[] times = new int[2];
    /** Player stats of side 0: 0 passing, 1 rushing, 2 receiving, 3 defence; rows of {roster slot, a, b, c} */
    static int[][] statTables = new int[4][];
    /** Tips ticker state 0 off, 1 fade in, 2 shown, 3 fade out */
    static int overlayState;
    /** Overtime periods a tie may end after; 0 in the playoffs (no ties, and a lost game may be replayed) */
    static int periodsLeft = 1;

    // ---- byte serializer over the learned-weights record (LevelMenu) ----
    static byte[] saveData = new byte[2048];
    static byte[] recordBuffer;
    static int recordPos;

    static boolean isSet(int mask) {
        return (flags & mask) != 0;
    }

    static void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    static int uniqueVals() {
        return recordBuffer[recordPos++];
    }

    static void writeValue(int value) {
        recordBuffer[recordPos++] = (byte) value;
    }

    static void clearSeed() {
        recordBuffer = saveData;
        recordPos = 0;
    }

    /** Boot loading: loads what was saved, one part a loading step (a sub-loader of GameFlow's steps) */
    static void init() {
        if (GameFlow.nextLoadStep()) {
            try {
                readRecord(OPTIONS_RECORD);
                Display2.sync();
            } catch (Exception e) {
                GameFlow.loadFailed("Config.java", 1);
            }
        }
        if (GameFlow.nextLoadStep()) {
            try {
                readRecord(SEASON_RECORD);
                Display2.sync();
            } catch (Exception e) {
                GameFlow.loadFailed("Config.java", 2);
            }
        }
        if (GameFlow.nextLoadStep()) {
            try {
                loadRosters();
                if (!Assets.checkSetting(ROSTER_RECORD)) {
                    // the defaults are saved at once: an unsaved roster edit is then always undone from the record
                    persistRosters();
                }
                setTeams(userTeam, opponentTeam);
                Display2.sync();
            } catch (Exception e) {
                GameFlow.loadFailed("Config.java", 3);
            }
        }
    }

    static void persistOptions() {
        writeRecord(OPTIONS_RECORD);
    }

    /** Saves the season (and the flags with it) */
    static void persistSeason() {
        writeRecord(SEASON_RECORD);
        writeRecord(OPTIONS_RECORD);
    }

    /** Saves the match's learned play-calling weights */
    static void persistProgress() {
        recordBuffer = saveData;
        recordPos = 0;
        LevelMenu.resetState2();
        if (recordPos > 0) {
            Assets.saveRecord(PROGRESS_RECORD, saveData, 0, recordPos);
        }
    }

    /** Saves the state of the match in progress (and the flags with it) */
    static void persistGame() {
        writeRecord(GAME_RECORD);
        writeRecord(OPTIONS_RECORD);
    }

    static void persistRosters() {
        writeRecord(ROSTER_RECORD);
    }

    static void resetRecords() {
        statGames = 0;
        statWins = 0;
        statLosses = 0;
        statPointsFor = 0;
        statPointsAgainst = 0;
        persistOptions();
    }

    /** Restores the saved match (and its teams) before it is resumed */
    static void prepareMatch() {
        readRecord(SEASON_RECORD);
        readRecord(GAME_RECORD);
        setTeams(userTeam, opponentTeam);
    }

    /** Makes a and b the user's and the opponent's team and loads their rosters */
    static void setTeams(int a, int b) {
        userTeam = a;
        opponentTeam = b;
        loadTeams(a, b, true);
    }

    /**
     * Builds League.rosters[0] from team a and League.rosters[1] from team b (32 = the free-agent pool), and
     * League.freeAgents; reloads the roster slots first if they were dropped (before a match).
     */
    static void loadTeams(int a, int b, boolean rebuild) {
        if (!RosterData.loaded) {
            loadRosters();
        }
        userTeamInfo = League.teamInfo(a);
        opponentTeamInfo = League.teamInfo(b);
        League.rosters[0] = League.buildRoster(a);
        League.rosters[1] = League.buildRoster(b);
        League.freeAgents = League.buildRoster(32);
    }

    /** Throws away unsaved roster edits: back to the saved rosters */
    static void revertTeams(int a, int b) {
        RosterData.loaded = false;
        loadTeams(a, b, true);
    }

    /** The saved rosters and depth charts, or the defaults */
    private static void loadRosters() {
        RosterData.reset();
        readRecord(ROSTER_RECORD);
        RosterData.loaded = true;
    }

    /** Reads saved record id into the fields; a record that was never saved (or cannot be read) leaves them */
    private static void readRecord(int id) {
        byte[] buf = new byte[id == ROSTER_RECORD ? 2 * RosterData.slots.length + 64 : 8192];
        if (!Assets.loadRecord(id, buf, 0)) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
        try {
            switch (id) {
                case OPTIONS_RECORD:
                    flags = in.readInt();
                    favoriteTeam = in.readByte();
                    statGames = in.readInt();
                    statWins = in.readInt();
                    statLosses = in.readInt();
                    statPointsFor = in.readInt();
                    statPointsAgainst = in.readInt();
                    break;
                case SEASON_RECORD:
                    userTeam = in.readByte();
                    opponentTeam = in.readByte();
                    homeSide = in.readByte();
                    gameMode = in.readByte();
                    difficulty = in.readByte();
                    modeVariant = in.readByte();
                    week = in.readByte();
                    scheduleLength = in.readByte();
                    seasonGames = in.readByte();
                    playoffStage = in.readByte();
                    currentTeam = in.readByte();
                    periodsLeft = in.readByte();
                    for (int i = 0; i < League.teamCount; i++) {
                        Team t = League.teams[i];
                        t.wins = in.readByte();
                        t.losses = in.readByte();
                        t.gamesPlayed = in.readByte();
                    }
                    break;
                case GAME_RECORD:
                    team = in.readByte();
                    currentTeam = in.readByte();
                    roundMs = in.readInt();
                    roundMinutes = in.readByte();
                    quarter = in.readByte();
                    downCount = in.readByte();
                    viewMode = in.readByte();
                    centerX = in.readInt();
                    centerY = in.readInt();
                    offset = in.readInt();
                    timeouts = in.readByte();
                    periodsLeft = in.readByte();
                    for (int i = 0; i < 2; i++) {
                        scores[i] = in.readShort();
                        totals[i] = in.readInt();
                        totalsAlt[i] = in.readInt();
                        times[i] = in.readInt();
                    }
                    for (int i = 0; i < statTables.length; i++) {
                        int n = in.readShort();
                        statTables[i] = n < 0 ? null : new int[n];
                        for (int k = 0; k < n; k++) {
                            statTables[i][k] = in.readInt();
                        }
                    }
                    break;
                case ROSTER_RECORD:
                    for (int i = 0; i < RosterData.slots.length; i++) {
                        RosterData.slots[i] = in.readShort();
                    }
                    in.readFully(RosterData.starters);
                    break;
            }
        } catch (java.io.IOException e) {
        }
    }

    private static void writeRecord(int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (id) {
                case OPTIONS_RECORD:
                    out.writeInt(flags);
                    out.writeByte(favoriteTeam);
                    out.writeInt(statGames);
                    out.writeInt(statWins);
                    out.writeInt(statLosses);
                    out.writeInt(statPointsFor);
                    out.writeInt(statPointsAgainst);
                    break;
                case SEASON_RECORD:
                    out.writeByte(userTeam);
                    out.writeByte(opponentTeam);
                    out.writeByte(homeSide);
                    out.writeByte(gameMode);
                    out.writeByte(difficulty);
                    out.writeByte(modeVariant);
                    out.writeByte(week);
                    out.writeByte(scheduleLength);
                    out.writeByte(seasonGames);
                    out.writeByte(playoffStage);
                    out.writeByte(currentTeam);
                    out.writeByte(periodsLeft);
                    for (int i = 0; i < League.teamCount; i++) {
                        Team t = League.teams[i];
                        out.writeByte(t.wins);
                        out.writeByte(t.losses);
                        out.writeByte(t.gamesPlayed);
                    }
                    break;
                case GAME_RECORD:
                    out.writeByte(team);
                    out.writeByte(currentTeam);
                    out.writeInt(roundMs);
                    out.writeByte(roundMinutes);
                    out.writeByte(quarter);
                    out.writeByte(downCount);
                    out.writeByte(viewMode);
                    out.writeInt(centerX);
                    out.writeInt(centerY);
                    out.writeInt(offset);
                    out.writeByte(timeouts);
                    out.writeByte(periodsLeft);
                    for (int i = 0; i < 2; i++) {
                        out.writeShort(scores[i]);
                        out.writeInt(totals[i]);
                        out.writeInt(totalsAlt[i]);
                        out.writeInt(times[i]);
                    }
                    for (int i = 0; i < statTables.length; i++) {
                        int[] rows = statTables[i];
                        out.writeShort(rows == null ? -1 : rows.length);
                        for (int k = 0; rows != null && k < rows.length; k++) {
                            out.writeInt(rows[k]);
                        }
                    }
                    break;
                case ROSTER_RECORD:
                    if (RosterData.slots == null) {
                        return;
                    }
                    for (int i = 0; i < RosterData.slots.length; i++) {
                        out.writeShort(RosterData.slots[i]);
                    }
                    out.write(RosterData.starters);
                    break;
            }
            byte[] data = bytes.toByteArray();
            Assets.saveRecord(id, data, 0, data.length);
        } catch (Exception e) {
        }
    }
}
