package unnamed;

import java.io.DataInputStream;
import java.util.Random;

/**
 * The league: the 32 teams (record 85), the players of every team and the free-agent pool (record 86), the
 * schedule (record 87), the rosters of the two teams in play, and the season's course (weeks, results, standings,
 * playoffs). Season values themselves live in Config, which saves them.
 */
final class League {
    static final int TEAMS_RECORD = 85;
    static final int PLAYERS_RECORD = 86;
    static final int SCHEDULE_RECORD = 87;
    /** Text id of position name 0; positions 0..19 follow */
    static final int POSITION_TEXT = 400;

    static int teamCount;
    static Team[] teams;
    static int[] teamColors;
    static byte[] defaultStarters;
    static MutableString[] positionNames;
    /** The rosters of the user's side [0] and the opponent's side [1], 48 slots each */
    static Player[][] rosters = new Player[2][];
    /** The free-agent pool in its slot order */
    static Player[] freeAgents;
    /** Week (0..16) -> pairing row + 1 of the full season */
    static int[] weekDivisions;
    /** Pairing rows of 16 games: (team a << 8 | team b) */
    private static short[] pairings;
    /** Player tables: [team 0..31, 32 = free agents][player id] */
    private static Player[][] players;
    /** The free-agent pool as a team */
    private static Team poolTeam;
    /** Team ids of each conference, best record first (sortStandings) */
    private static int[][] standings = new int[2][16];
    private static Random random = new Random();

    /** Boot loading: reads teams, players and schedule, one record a loading step (a sub-loader) */
    static void init() {
        if (GameFlow.nextLoadStep()) {
            try {
                DataInputStream in = Assets.openStream(TEAMS_RECORD);
                teamCount = in.readUnsignedByte();
                teams = new Team[teamCount];
                teamColors = new int[teamCount];
                defaultStarters = new byte[teamCount];
                for (int i = 0; i < teamCount; i++) {
                    Team t = teams[i] = new Team();
                    t.name = readName(in);
                    teamColors[i] = in.readInt();
                    t.conference = in.readUnsignedByte();
                    t.division = in.readUnsignedByte();
                    for (int r = 0; r < 4; r++) {
                        t.ratings[r] = in.readUnsignedByte();
                    }
                    defaultStarters[i] = in.readByte();
                }
                in.close();
                Display2.sync();
            } catch (Exception e) {
                GameFlow.loadFailed("League.java", 1);
            }
        }
        if (GameFlow.nextLoadStep()) {
            try {
                DataInputStream in = Assets.openStream(PLAYERS_RECORD);
                RosterData.freeAgentCount = in.readUnsignedByte();
                players = new Player[teamCount + 1][];
                for (int team = 0; team <= teamCount; team++) {
                    int count = team < teamCount ? 48 : RosterData.freeAgentCount;
                    players[team] = new Player[count];
                    for (int id = 0; id < count; id++) {
                        Player p = players[team][id] = new Player();
                        p.id = id;
                        p.nameKey = readName(in);
                        p.position = in.readUnsignedByte();
                        p.speed = in.readUnsignedByte();
                        p.strength = in.readUnsignedByte();
                        p.agility = in.readUnsignedByte();
                        p.awareness = in.readUnsignedByte();
                        p.throwing = in.readUnsignedByte();
                        p.kicking = in.readUnsignedByte();
                        p.tackling = in.readUnsignedByte();
                        p.catching = in.readUnsignedByte();
                    }
                }
                in.close();
                Display2.sync();
            } catch (Exception e) {
                GameFlow.loadFailed("League.java", 2);
            }
        }
        if (GameFlow.nextLoadStep()) {
            try {
                DataInputStream in = Assets.openStream(SCHEDULE_RECORD);
                weekDivisions = new int[in.readUnsignedByte()];
                for (int i = 0; i < weekDivisions.length; i++) {
                    weekDivisions[i] = in.readUnsignedByte();
                }
                pairings = new short[in.readUnsignedByte() * 16];
                for (int i = 0; i < pairings.length; i++) {
                    pairings[i] = (short) (in.readUnsignedByte() << 8 | in.readUnsignedByte());
                }
                in.close();
                positionNames = new MutableString[20];
                for (int i = 0; i < positionNames.length; i++) {
                    positionNames[i] = Assets.getText(POSITION_TEXT + i);
                }
                poolTeam = new Team();
                poolTeam.name = Assets.getText(145);
                Display2.sync();
            } catch (Exception e) {
                GameFlow.loadFailed("League.java", 3);
            }
        }
    }

    private static MutableString readName(DataInputStream in) throws java.io.IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new MutableString(new String(b));
    }

    /** Team record of a team id; 32 = the free-agent pool */
    static Team teamInfo(int team) {
        return team < teamCount ? teams[team] : poolTeam;
    }

    /** The players in a team's slots (or the free-agent pool's, team 32), as the roster data has them now */
    static Player[] buildRoster(int team) {
        int base = team * 144;
        int count = team < teamCount ? 48 : RosterData.freeAgentCount;
        Player[] roster = new Player[count];
        for (int slot = 0; slot < count; slot++) {
            short id = RosterData.slots[base + slot * 3];
            short source = RosterData.slots[base + slot * 3 + 1];
            Player p = new Player();
            p.id = id;
            p.defaultSlot = RosterData.slots[base + slot * 3 + 2];
            p.statId = slot;
            for (int k = 0; k < slot; k++) {
                if (RosterData.slots[base + k * 3] == id && RosterData.slots[base + k * 3 + 1] == source) {
                    p.statId = k;
                    break;
                }
            }
            if (id >= 0) {
                Player from = players[source][id];
                p.nameKey = from.nameKey;
                p.position = from.position;
                p.speed = from.speed;
                p.strength = from.strength;
                p.agility = from.agility;
                p.awareness = from.awareness;
                p.throwing = from.throwing;
                p.kicking = from.kicking;
                p.tackling = from.tackling;
                p.catching = from.catching;
                p.roleType = ratingGroup(p.position);
                p.ratingIndex = p.speed;
                p.bonusIndex = p.strength;
                p.speedIndex = p.agility;
                p.skill = p.throwing;
                p.level = p.kicking * 12 / 7;
                p.cost = p.kicking * 2;
            }
            roster[slot] = p;
        }
        return roster;
    }

    /** Rating group of a position, as the player card groups them */
    private static int ratingGroup(int position) {
        switch (position) {
            case 0:
                return 0;
            case 1:
            case 2:
                return 1;
            case 3:
            case 4:
            case 18:
            case 19:
                return 2;
            case 5:
            case 6:
            case 7:
                return 3;
            case 8:
            case 9:
                return 4;
            case 10:
            case 11:
            case 12:
                return 5;
            case 13:
            case 14:
            case 15:
                return 6;
            default:
                return 7;
        }
    }

    /** Exhibition: the user picks both teams (the favourite team against the next one to start with) */
    static void startExhibition() {
        Config.setFlag(256, true);
        Config.gameMode = 0;
        Config.userTeam = Config.favoriteTeam;
        Config.opponentTeam = (Config.favoriteTeam + 1) % teamCount;
    }

    /** Play Now: the favourite team at home against a random team, random opening kickoff */
    static void startQuickGame() {
        Config.setFlag(256, true);
        Config.gameMode = 0;
        Config.userTeam = Config.favoriteTeam;
        Config.opponentTeam = (Config.favoriteTeam + 1 + (random.nextInt() >>> 1) % (teamCount - 1)) % teamCount;
        Config.homeSide = 1;
        Config.currentTeam = random.nextInt() >>> 31;
        Config.periodsLeft = 1;
        Config.setTeams(Config.userTeam, Config.opponentTeam);
    }

    /** Confirmed team selection: the two teams' rosters are loaded, and a new season starts its schedule */
    static void prepareSchedule() {
        Config.setTeams(Config.userTeam, Config.opponentTeam);
        Config.periodsLeft = 1;
        if (!Config.isSet(256) && Config.gameMode > 0) {
            resetSeason();
            Config.scheduleLength = Config.gameMode == 1 ? 16 : 7;
        }
    }

    /** Opponent of team in the pairing rows first..last-1 */
    static int pickOpponent(int first, int last, int team) {
        for (int i = first; i < last && i < pairings.length; i++) {
            int a = pairings[i] >> 8 & 0xFF;
            int b = pairings[i] & 0xFF;
            if (a == team) {
                return b;
            }
            if (b == team) {
                return a;
            }
        }
        return (team + 1) % teamCount;
    }

    /** First pairing of a week's row, as GameFlow computes it */
    private static int firstPairing(int week) {
        if (Config.gameMode == 2) {
            return week << 4;
        }
        return weekDivisions[week] - 1 << 4;
    }

    private static int regularWeeks() {
        return Config.scheduleLength == 16 ? 16 : 6;
    }

    /**
     * Moves the season on to the user's next game (regular week or playoff round) and sets its opponent. Does
     * nothing while the current week's game has not been played, so it may be called again.
     */
    static void advanceWeek() {
        if (Config.week > Config.seasonGames) {
            return;
        }
        if (Config.isSet(32)) {
            if (Config.playoffStage == 0) {
                return;
            }
            Config.opponentTeam = playoffOpponent(Config.playoffStage);
        } else {
            int first = firstPairing(Config.week);
            Config.opponentTeam = pickOpponent(first, first + 16, Config.userTeam);
        }
        Config.week++;
        if (Config.gameMode == 1 && Config.week > 1) {
            Config.homeSide = (short) ((Config.week + Config.userTeam) % 2);
        }
        Config.setTeams(Config.userTeam, Config.opponentTeam);
    }

    /** Opponent in playoff round 1..3: seeds 1-4 / 2-3, then the conference final, then the other conference's best */
    private static int playoffOpponent(int round) {
        sortStandings();
        int conference = teams[Config.userTeam].conference;
        int[] order = standings[conference];
        int rank = 0;
        while (order[rank] != Config.userTeam) {
            rank++;
        }
        if (round == 1) {
            return order[3 - rank];
        }
        if (round == 2) {
            return rank == 0 || rank == 3 ? order[1] : order[0];
        }
        return standings[1 - conference][0];
    }

    /**
     * Records a finished match (side 0's and side 1's points) once: career records, the season result, the other
     * games of the week, the playoffs; sets Config.matchResult and saves. For Engine.endGame().
     */
    static void recordResult(int own, int other) {
        if (!Config.isSet(1)) {
            return;
        }
        Config.setFlag(1, false);
        Config.statGames++;
        if (own > other) {
            Config.statWins++;
        } else if (own < other) {
            Config.statLosses++;
        }
        Config.statPointsFor += own;
        Config.statPointsAgainst += other;
        Config.matchResult = 0;
        if (Config.isSet(0x8000) && !Config.isSet(256)) {
            addResult(Config.userTeam, Config.opponentTeam, own - other);
            Config.seasonGames++;
            if (!Config.isSet(32)) {
                int first = firstPairing(Config.week - 1);
                for (int i = first; i < first + 16 && i < pairings.length; i++) {
                    int a = pairings[i] >> 8 & 0xFF;
                    int b = pairings[i] & 0xFF;
                    if (a != Config.userTeam && b != Config.userTeam) {
                        addResult(a, b, strength(a) - strength(b));
                    }
                }
                Config.matchResult = 1;
                if (Config.seasonGames >= regularWeeks()) {
                    if (madePlayoffs()) {
                        // the hub shows text 80 first; its OK starts round 1
                        Config.setFlag(32, true);
                        Config.periodsLeft = 0;
                    } else {
                        Config.matchResult = 7;
                    }
                }
            } else if (own > other) {
                if (Config.playoffStage == 3) {
                    Config.playoffStage = 0;
                    Config.matchResult = 5;
                } else {
                    Config.playoffStage++;
                    Config.matchResult = 3;
                }
            } else {
                Config.matchResult = Config.playoffStage == 3 ? 2 : 4;
            }
        }
        Config.persistSeason();
    }

    private static int strength(int team) {
        int[] r = teams[team].ratings;
        return r[0] + r[1] + r[2] + r[3] + (random.nextInt() >>> 1) % 10;
    }

    /** Game a against b; margin > 0: a won, < 0: b won, 0: tie */
    private static void addResult(int a, int b, int margin) {
        teams[a].gamesPlayed++;
        teams[b].gamesPlayed++;
        if (margin > 0) {
            teams[a].wins++;
            teams[b].losses++;
        } else if (margin < 0) {
            teams[b].wins++;
            teams[a].losses++;
        }
    }

    /** Orders each conference's teams by wins, then by fewer losses */
    static void sortStandings() {
        int[] count = new int[2];
        for (int i = 0; i < teamCount; i++) {
            int c = teams[i].conference;
            standings[c][count[c]++] = i;
        }
        for (int c = 0; c < 2; c++) {
            int[] order = standings[c];
            for (int i = 0; i < count[c] - 1; i++) {
                for (int j = i + 1; j < count[c]; j++) {
                    Team first = teams[order[i]];
                    Team second = teams[order[j]];
                    if (second.wins > first.wins || second.wins == first.wins && second.losses < first.losses) {
                        int swap = order[i];
                        order[i] = order[j];
                        order[j] = swap;
                    }
                }
            }
        }
    }

    /** True when the user's team is among the four best of its conference */
    static boolean madePlayoffs() {
        sortStandings();
        int[] order = standings[teams[Config.userTeam].conference];
        for (int i = 0; i < 4; i++) {
            if (order[i] == Config.userTeam) {
                return true;
            }
        }
        return false;
    }

    /** True when the user's team has won the last playoff round */
    static boolean hasWonFinal() {
        return Config.isSet(32) && Config.playoffStage == 0 && Config.seasonGames > regularWeeks();
    }

    /** The title is won: the season is over */
    static void crownChampion() {
        resetSeason();
        Config.setFlag(0x18000, false);
        Config.persistSeason();
    }

    /** Clears the season: week, games, playoffs and every team's record */
    static void resetSeason() {
        Config.week = 0;
        Config.seasonGames = 0;
        Config.playoffStage = 0;
        Config.periodsLeft = 1;
        Config.setFlag(32, false);
        for (int i = 0; i < teamCount; i++) {
            teams[i].wins = 0;
            teams[i].losses = 0;
            teams[i].gamesPlayed = 0;
        }
    }
}
