/*
 * Keeps the shared match state in static fields and runs setup, placement, timing and stat
 * tracking for 22 units, indexed as team * 11 + slot. startRace reads per-team id lists from
 * resources 97 and 96, loads only those entries through loadTrackData, buckets them into groups
 * and partGroups, and then creates every Unit. assignPositions then places Config.team's eleven
 * from one Flags layout and the other eleven from a second layout, mirrored by moveDirection.
 * updateTimer counts down a short limit and the main clock in Config.roundMs. savePausedState
 * snapshots the state before a step, and restoreState writes it back and credits totals and
 * statTables rows through addTrackEntry, which findBestEntry ranks.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

/**
 * All members are static, so a single set of match state exists, and the methods read and write it
 * in place without passing it along.
 */
public final class RaceEngine {

  static int[] moveTable;

  static int[] turnTable;

  static int[] speedTable;

  static int[] accelTable;

  static int[] routeTable;

  static int[] formationTable;

  static int[] positionTable;

  static int[] playTable;

  static int[] timingTable;

  static int[] kickTable;

  static int[] passTable;

  static int[] nextTargets = new int[11];

  static boolean hasPendingPit;

  /**
   * Current status code, written directly or copied from nextState by applyPendingState; status 2
   * also sets Globals.paused, and leaving it clears the pause.
   */
  static int raceStatus;

  /**
   * Status waiting to be applied on the next applyPendingState call; 0 means nothing is pending.
   */
  static int nextState;

  /**
   * Status held just before switching into status 5, so that it can be restored later.
   */
  static int previousState;

  /**
   * While nonzero, prepareGrid returns at once; startRace, restartRace and a full reset set it
   * back to 0.
   */
  static int gridLocked;

  /**
   * Tick counter that applyPendingState advances on every call and sets back to 0 on any
   * transition that neither enters nor leaves status 5.
   */
  static int raceTime;

  static int pendingCount;

  static int focusSlot;

  /**
   * Index of the selected unit, or -1 for none; only setSelectedCar keeps it in step with the
   * units' selected flags and with hasPendingPit.
   */
  static int activeSlot;

  /**
   * Unit that takes input; hasActiveCar treats only 0..21 as valid, and switchCar stores -1 when
   * it refuses a unit.
   */
  static int currentCar;

  static int lastTeam;

  /**
   * Team opposite to Config.currentTeam after a start; getLeadCar and isLeadCarReady read unit
   * playerSide * 11.
   */
  static int playerSide;

  static boolean pendingRefresh;

  static boolean offsetCleared;

  /**
   * Short countdown in ms, set to 15000 by resetBoost; updateTimer runs it only while
   * extensionRunning, and the main clock stops once it reaches 0.
   */
  private static int roundTimeLeft;

  /**
   * Upper bound for getLimit, set by extendLimit to the short countdown's value at the moment it
   * is extended.
   */
  private static int roundTimeMax;

  static boolean clockRunning;

  static boolean extensionRunning;

  static boolean restartFlag;

  static boolean cameraEnabled = true;

  static boolean layoutDirty;

  static int pitCount;

  private static Random random = new Random();

  /**
   * Two chosen layouts; getCurrentTrack returns index 1 unless Config.team is 1.
   */
  static Flags[] selectedPlays = new Flags[2];

  static int[] stateMasks = new int[8];

  static int[] laneOrder = new int[11];

  static int[] pendingIndexes = new int[4];

  /**
   * Four slots holding unit indexes, or -1 when empty, filled from own-team flag bits in
   * assignPositions or in order by assignCar; pitCount counts the filled ones.
   */
  static int[] pitCars = new int[4];

  /**
   * Four queue slots holding own-team unit indexes, or -1; assignPositions uses them to pair each
   * other-team unit with its own-team counterpart.
   */
  static int[] queueCars = new int[4];

  /**
   * Twenty-one x positions built by assignPositions around the centre unit at index 10, then
   * reversed when moveDirection is -1.
   */
  static int[] gridX = new int[21];

  static BitmapFont currentBanner = null;

  /**
   * Sorted unique ids from resource 97, followed by two spare ids that loadTrackData fills;
   * itemTable is stored in the same order.
   */
  private static int[] partIds;

  /**
   * Sorted unique ids from resource 96, followed by four spare ids; partRoutes is stored in the
   * same order.
   */
  private static int[] carIds;

  /**
   * Flags entries loaded from resource 94, one for each id in partIds.
   */
  static Flags[] itemTable;

  /**
   * Flags entries loaded from resource 95, one for each id in carIds.
   */
  static Flags[] partRoutes;

  /**
   * The first five short arrays of resource 92; resource 93 never writes them.
   */
  static int[][] scriptsA;

  /**
   * Short arrays of resource 92 from index 5 on; indexes 0..4 stay null because those arrays go to
   * scriptsA.
   */
  static int[][] scriptsB;

  /**
   * Short arrays of resource 93 from index 5 on; indexes 0..4 stay null.
   */
  static int[][] routeIndexes;

  /**
   * itemTable indexes of the user team's entries, split into four buckets by flagBits in
   * startRace.
   */
  static int[][] groups = new int[4][10];

  /**
   * partRoutes indexes of the user team's entries, split into four buckets by Flags.level.
   */
  static int[][] partGroups = new int[4][10];

  static int entryCount;

  private static int carCount;

  static int routeCount;

  /**
   * Byte pairs read for Config.opponentTeam from resource 97; the first byte of each pair also
   * goes into partIds.
   */
  static int[] sideRoute;

  /**
   * Opponent ids from resource 96, sorted with duplicates moved to the end; only the first
   * routeCount are distinct.
   */
  static int[] routeIds;

  /**
   * Byte pairs read for Config.userTeam from resource 97; the first byte of each pair is an id in
   * partIds.
   */
  static int[] sideIds;

  static int[][] pointsTable = new int[4][10];

  /**
   * partRoutes indexes of the four spare entries appended after the team ids.
   */
  static int[][] routeSteps = new int[1][4];

  /**
   * itemTable indexes of the two spare entries appended after the team ids.
   */
  static int[][] routeEnds = new int[1][2];

  static Flags currentRoute;

  /**
   * Distance value per unit, stored by prepareGrid from Unit.getDistanceSq.
   */
  static int[] carGrid = new int[22];

  /**
   * Per-unit partner index, or -1; prepareGrid links both units of a pair to each other.
   */
  static short[] carOwners = new short[22];

  static Unit[] cars = new Unit[22];

  /**
   * Own-team units whose slot index lies in 13..22, collected and sorted by x to build gridX.
   */
  private static Unit[] frontCars = new Unit[10];

  /**
   * Per-team value set to 179 by reset and raised by assignPositions in steps of 20, ending at
   * 255.
   */
  static int[] steerLimits = new int[2];

  static boolean stateChanged;

  /**
   * While the units are placed this holds a running count of units right minus units left of the
   * centre; afterwards it is set to 1 or -1.
   */
  static int moveDirection;

  static boolean waitingFlag = false;

  static boolean waitActive = false;

  /**
   * Value stored by setTimeout; clearTimeout restores 100.
   */
  static int timeoutMs = 100;

  static int waitTicks = 0;

  static boolean replayFlag = false;

  static boolean autoMode;

  static boolean replayActive;

  static int replayTicks;

  /**
   * Own-team unit indexes ordered by ascending scoreCar result, filled by setAutoMode; -1 marks
   * unused positions.
   */
  static int[] rankOrder = new int[11];

  static int focusIndex;

  private static int mode;

  /**
   * Multipliers in 1/256 units, chosen by the capped bonus step in scoreOvertake: step 0 leaves
   * the score as it is, and step 4 (358) raises it by about 40 percent.
   */
  private static int[] overtakeThresholds = {256, 282, 307, 332, 358};

  /**
   * Shared temporary point reused by minPickupCost, so calls to that method must not overlap.
   */
  private static Point scratchPoint = new Point();

  /**
   * Unit indexes of the step's participants, each -1 when there is none; clearCarsState resets
   * them all together.
   */
  static int leaderCar;

  static int blockerCar;

  static int trailCar;

  static int kickCar;

  static int fourthCar;

  static int fifthCar;

  static int sixthCar;

  static int tackleCar;

  static int lastCar;

  static int bonusA;

  static int closing;

  static int bonusC;

  static int bonusD;

  static int phase;

  static int gameType;

  static int focusedCar;

  static int currentAction;

  static int prevAction;

  static int actionX;

  static int lineDist;

  static byte actionKind;

  static Unit actionTarget;

  /**
   * True when the snapshot came from pauseState; restoreState then uses savedTeam and skips
   * crediting stats.
   */
  static boolean pausedSaved;

  /**
   * Set by savePausedState when the selected unit has carState 4 and lineDist lies beyond
   * Config.centerY, and the action is not 1, 5 or 6; restoreState then credits addBonus in place
   * of addLapProgress.
   */
  static boolean pitLatched;

  /**
   * Distance that restoreState credits: Config.centerY minus the clamped lineDist, or 0 when the
   * step does not qualify.
   */
  static int savedDelta;

  static int playPhase;

  static int ballPos;

  static int ballLimit;

  static int downStart;

  static int savedTeam;

  static int offenseTeam;

  static int downNumber;

  /**
   * Per-team amounts that restoreState passes to addStat; savePausedState sets both to 0.
   */
  static short[] pitCounts = new short[2];

  /**
   * When set, restoreState credits the team other than Config.team; savePausedState clears it.
   */
  static boolean swapTeams;

  // Table 14 of resource 212 (the other tables are the int[] fields at the top)
  static int[] catchTable;

  // Left/right key held (cleared when the MIDlet is hidden)
  static boolean leftHeld;

  static boolean rightHeld;

  // Animation script ids per facing 0..7: walk to the huddle, stance; hand-off turn (normal, from behind)
  static int[] routes = {31, 32, 33, 34, 35, 36, 37, 38};

  static int[] standFrames = {23, 24, 25, 26, 27, 28, 29, 30};

  static int[] turnFrames = {39, 40};

  // Ball carrier runs on into the end zone after a touchdown
  static boolean isAutoRace;

  // Tick of the last ticker tip (FootballGame)
  static int warnTime;

  // Free kick after a safety
  static boolean kickoff;

  // Auto action pending for the controlled player (cancelled by any key)
  static boolean pendingAction;

  // Score awaiting the post-play prompt; restoreState waits for the key
  static int pendingScore;

  // Fumble lost on this play
  static boolean turnover;

  // Command menu state (Hud): available, input and clock held while open
  static boolean menuActive;

  static boolean pauseInput;

  static boolean pauseClock;

  // Alternative receiver badges (RecIndicator)
  static boolean hasQbvAlt;

  // Kickoff fielded
  static boolean phaseDone;

  // Read by ActorController before a defender jumps a pass (4 blocks it); no writer yet
  static int runState;

  // Punt landing area: x range, z range (FootballGame.applyRunBlock)
  static int boundsMinX;

  static int boundsMaxX;

  static int boundsMinZ;

  static int boundsMaxZ;

  static void setBoundsA(int minX, int maxX) {
    boundsMinX = minX;
    boundsMaxX = maxX;
  }

  static void setBoundsB(int minZ, int maxZ) {
    boundsMinZ = minZ;
    boundsMaxZ = maxZ;
  }

  static boolean isNeutral() {
    if (currentAction == 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns the smaller of the two values; after extendLimit the countdown can exceed the stored
   * maximum, so the maximum is returned.
   */
  static int getLimit() {
    if (roundTimeLeft > roundTimeMax) return roundTimeMax;
    return roundTimeLeft;
  }

  static int getRelativeOffset() {
    // Integer division truncates toward zero; for example, centerY 5760 with offset 0 gives 20.
    return (Config.centerY - Config.offset) / 288;
  }

  static int getSideSign() {
    if (Config.team != playerSide) return -1;
    return 1;
  }

  static final void resetInput(int newMode) {
    mode = newMode;
  }

  /**
   * Mode 0 reports no unit ready, mode 1 only units with carState 4, and mode 2 every unit;
   * assignPositions sets mode to 0, and selectCar also sets it to 0 after a switch.
   */
  static final boolean isDriverReady(int slot) {
    switch (mode) {
    case 0:
      return false;
    case 1:
      if (cars[slot].carState == 4) {
        return true;
      }
      return false;
    case 2:
      return true;
    default:
      return false;
    }
  }

  static final boolean hasSelection() {
    if (activeSlot != -1) {
      return true;
    }
    return false;
  }

  static final int getTimeLeft() {
    return Config.roundMs;
  }

  /**
   * Adds the amount to the team's total; for team 0 it also records stat rows: the lead unit in
   * table 0, column 1, and the focused unit (or the selected one when none is focused) in table 2,
   * as a count in column 3 and the amount in column 1.
   */
  private static void addTeamScore(int team, int amount) {
    Config.totals[team] += amount;
    if (team == 0) {
      addTrackEntry(0, getLeadCar().stats.statId, 1, amount);
      Unit car;
      if (focusedCar != -1) {
        car = cars[focusedCar];
      } else {
        car = getSelectedCar();
      }
      addTrackEntry(2, car.stats.statId, 3, 1);
      addTrackEntry(2, car.stats.statId, 1, amount);
    }
  }

  /**
   * Same pattern as addTeamScore, but on totalsAlt; team 0 credits only the focused or selected
   * unit, in table 1.
   */
  private static void addLapProgress(int team, int amount) {
    Config.totalsAlt[team] += amount;
    if (team == 0) {
      Unit car;
      if (focusedCar != -1) {
        car = cars[focusedCar];
      } else {
        car = getSelectedCar();
      }
      addTrackEntry(1, car.stats.statId, 3, 1);
      addTrackEntry(1, car.stats.statId, 1, amount);
    }
  }

  /**
   * A zero value returns before anything changes; for team 0 and a value of 6, one unit that is
   * both leader and trail credits cars[0] in table 0 and the focused unit in table 2, and
   * otherwise only the focused unit is credited, in table 1.
   */
  private static void addStat(int team, short value) {
    if (value == 0) {
      return;
    }

    Config.scores[team] += value;

    if (team == 0 && value == 6) {
      if ((leaderCar == trailCar) && (leaderCar != -1)) {
        addTrackEntry(0, cars[0].stats.statId, 2, 1);
        addTrackEntry(2, cars[focusedCar].stats.statId, 2, 1);
        return;
      }
      addTrackEntry(1, cars[focusedCar].stats.statId, 2, 1);
    }
  }

  /**
   * Team 0 credits cars[0] in table 1, column 3; any other team credits tackleCar in table 3,
   * column 1, so tackleCar must be valid then.
   */
  private static void addBonus(int team, int amount) {
    Config.totals[team] += amount;
    if (team == 0) {
      addTrackEntry(1, cars[0].stats.statId, 3, 1);
      return;
    }
    addTrackEntry(3, cars[tackleCar].stats.statId, 1, 1);
  }

  /**
   * While Config flag 65536 is set, the match counters, clocks and scores survive, and only the
   * units (unless keepCars) and the per-step arrays are reset.
   */
  static void reset(boolean keepCars) {
    if (!Config.isSet(65536)) {
      gridLocked = 0;
      raceTime = 0;
      Config.viewMode = 0;
      activeSlot = -1;
      Config.team = -1;
      Config.centerY = 0;
      Config.offset = 0;
      Config.centerX = 0;
      lastTeam = 0;
      playerSide = -1;
      Config.downCount = 0;
      pendingRefresh = false;
      raceStatus = 0;
      nextState = 0;
      // 180000 ms gives a three-minute main clock, and the short countdown starts and is capped at
      // 15000 ms.
      Config.roundMs = 180000;
      roundTimeLeft = 15000;
      roundTimeMax = 15000;
      Config.quarter = 0;
      Config.timeouts = 3;
      clockRunning = false;
      extensionRunning = false;
      restartFlag = false;
      layoutDirty = true;
      for (int i = 0; i < 2; i++) {
        Config.scores[i] = 0;
        Config.totalsAlt[i] = 0;
        Config.totals[i] = 0;
        Config.times[i] = 0;
      }
    }
    // With keepCars false every unit slot becomes null, so startRace must recreate them before any
    // method that dereferences cars.
    if (!keepCars) {
      for (int i = 0; i < 22; i++) {
        cars[i] = null;
      }
    }
    steerLimits[0] = 179;
    steerLimits[1] = 179;
    stateMasks[0] = 512;
    stateMasks[1] = 1024;
    stateMasks[2] = 8192;
    stateMasks[3] = 65536;
    stateMasks[4] = 32768;
    stateMasks[5] = 16384;
    stateMasks[6] = 2048;
    stateMasks[7] = 256;
    // -1 marks each slot as empty, which assignCar and the other-team pairing in assignPositions
    // depend on.
    pitCars[0] = -1;
    pitCars[1] = -1;
    pitCars[2] = -1;
    pitCars[3] = -1;
    pendingIndexes[0] = -1;
    pendingIndexes[1] = -1;
    pendingIndexes[2] = -1;
    pendingIndexes[3] = -1;
  }

  public static void clearCars() {
    for (int i = 0; i < 22; i++) {
      cars[i] = null;
    }
  }

  /**
   * Prepares a race and always returns true; the Globals rectangles are created only on the first
   * call, while the id tables, groups and 22 new units are rebuilt every time.
   */
  static boolean startRace() {
    if (Globals.viewRect == null) {
      Globals.screenWidth = 0;
      Globals.screenHeight = 0;
      Globals.paused = false;
      Globals.running = false;
      Globals.viewRect = new Rect();
      Globals.dirtyRect = new Rect();
      Globals.clipRect = new Rect();
      Globals.sceneRect = new Rect();
      Globals.cursorRect = new Rect();
      Globals.lastX = 256;
      Globals.lastY = 1024;
      Globals.touchX = 16384;
      Globals.touchY = 65536;
    }

    Scoring.scoreFlagA = false;
    Scoring.scoreFlagB = false;
    Scoring.scoreFlagC = false;
    focusSlot = -1;

    // A continued match keeps scores and pauses at status 2; stateChanged stays false only when
    // the first quarter's clock is still at its full configured length.
    if (Config.isSet(65536)) {
      resetBoost();
      raceStatus = 2;
      Globals.paused = true;
      raceTime = 0;
      if (Config.quarter == 0
          && (Config.roundMinutes * 60 * 1000) == Config.roundMs) {
        stateChanged = false;
      } else {
        stateChanged = true;
      }
    } else {
      stateChanged = false;
      Config.scores[0] = 0;
      Config.scores[1] = 0;
      resetTimer();
      resetBoost();
      // setActiveTeam sets Config.currentTeam only while it is -1, so with no team chosen team 0
      // becomes current, and playerSide then becomes 1.
      if (Config.currentTeam == -1) {
        setActiveTeam(0);
      } else {
        setActiveTeam(Config.currentTeam);
      }
      playerSide = Config.currentTeam ^ 1;
      raceStatus = 1;
      Config.downCount = 0;
      Config.quarter = 0;
      Config.viewMode = 1;
      setHeading(5760);
      layoutDirty = false;
      Tracer.trace(105);
      // Clears every stat table, so addTrackEntry starts new rows from empty.
      for (int i = 0; i < Config.statTables.length; i++) {
        Config.statTables[i] = null;
      }
      enableFlag();
    }

    currentBanner = Ui.fonts[0];
    // Resource 97 starts with 4-byte offsets indexed by team number; after a jump to a team's
    // block, a count byte is followed by that many byte pairs, and each lookup uses reset() and
    // then skips from there.
    try {
      DataInputStream stream = Assets.openStream(97);
      int[] is = new int[100];
      int count = 0;
      stream.skipBytes(4 * Config.userTeam);
      int readInt = stream.readInt();
      stream.reset();
      stream.skipBytes(readInt);
      int readUnsignedByte;
      // Each pair's first byte is also collected in is, so the user team's ids fill is first and
      // the opponent's follow.
      sideIds = new int[(readUnsignedByte = stream.readUnsignedByte()) << 1];
      for (int i = 0; i < readUnsignedByte; i++) {
        is[count] = stream.readUnsignedByte();
        sideIds[i << 1] = is[count];
        sideIds[(i << 1) + 1] = stream.readUnsignedByte();
        count++;
      }
      // Keeps a copy of only the user team's ids before is is sorted below.
      int[] is1 = new int[count];
      System.arraycopy(is, 0, is1, 0, count);
      stream.reset();
      stream.skipBytes(4 * Config.opponentTeam);
      int readInt1 = stream.readInt();
      stream.reset();
      stream.skipBytes(readInt1);
      sideRoute = new int[stream.readUnsignedByte() << 1];
      for (int i = 0; i < sideRoute.length; i += 2) {
        is[count] = stream.readUnsignedByte();
        sideRoute[i] = is[count];
        sideRoute[i + 1] = stream.readUnsignedByte();
        count++;
      }
      stream.close();
      int uniqueCount;
      // Sorting and removing duplicates leaves uniqueCount real ids at the front, and two extra
      // slots stay free for the spare ids that loadTrackData appends.
      partIds = new int[((uniqueCount = dedupeSorted(is, count)) + 2)];
      System.arraycopy(is, 0, partIds, 0, uniqueCount);
      loadTrackData(94, partIds, uniqueCount, 2);
      // Removes duplicates from the user list in place, so only the first entryCount values are
      // used below.
      entryCount = dedupeSorted(is1, is1.length);
      int[] is2 = new int[4];
      // The first pass counts the entries in each bucket so that the arrays can be sized exactly,
      // and the second pass fills them using is2 as cursors.
      for (int i = 0; i < entryCount; i++) {
        Flags route;
        // indexOfPartId returns 0 for an unknown id, and a null entry falls back to itemTable[0].
        if ((route = itemTable[indexOfPartId(is1[i])]) == null) {
          route = itemTable[0];
        }
        int group;
        // flagBits exactly 1 gives bucket 0, bit 4 gives bucket 2, bit 2 without bit 4 gives
        // bucket 1, and anything else gives bucket 3; for example, 6 gives bucket 2 and 3 gives
        // bucket 1.
        if (route.flagBits == 1) {
          group = 0;
        } else if ((route.flagBits & 6) != 0) {
          if ((route.flagBits & 4) != 0) {
            group = 2;
          } else {
            group = 1;
          }
        } else {
          group = 3;
        }
        is2[group]++;
      }
      for (int i = 0; i < 4; i++) {
        groups[i] = new int[is2[i]];
        is2[i] = 0;
      }
      for (int i = 0; i < entryCount; i++) {
        int partIndex = indexOfPartId(is1[i]);
        Flags route;
        if ((route = itemTable[partIndex]) == null) {
          route = itemTable[0];
        }
        int group;
        if (route.flagBits == 1) {
          group = 0;
        } else if ((route.flagBits & 6) != 0) {
          if ((route.flagBits & 4) != 0) {
            group = 2;
          } else {
            group = 1;
          }
        } else {
          group = 3;
        }
        groups[group][is2[group]] = partIndex;
        is2[group]++;
      }
      (routeEnds = new int[1][2])[0][0] = indexOfPartId(itemTable[(itemTable.length
          - 2)].id);
      routeEnds[0][1] = indexOfPartId(itemTable[(itemTable.length - 1)].id);
    } catch (Exception e) {
    }
    // Resource 96 uses the same per-team offset layout, but each team block is a count followed by
    // single ids, not pairs.
    try {
      DataInputStream stream = Assets.openStream(96);
      int[] is = new int[100];
      int count = 0;
      stream.skipBytes(4 * Config.userTeam);
      int readInt = stream.readInt();
      stream.reset();
      stream.skipBytes(readInt);
      int readUnsignedByte = stream.readUnsignedByte();
      for (int i = 0; i < readUnsignedByte; i++) {
        is[count] = stream.readUnsignedByte();
        count++;
      }
      int[] is1 = new int[readUnsignedByte];
      System.arraycopy(is, 0, is1, 0, readUnsignedByte);
      stream.reset();
      stream.skipBytes(4 * Config.opponentTeam);
      int readInt1 = stream.readInt();
      stream.reset();
      stream.skipBytes(readInt1);
      int readUnsignedByte1 = stream.readUnsignedByte();
      for (int i = 0; i < readUnsignedByte1; i++) {
        is[count] = stream.readUnsignedByte();
        count++;
      }
      int[] is2 = new int[readUnsignedByte1];
      // The opponent ids are copied out of is before is is sorted, so is2 keeps the order they
      // were read in until its own sort.
      System.arraycopy(is, is1.length, is2, 0, readUnsignedByte1);
      stream.close();
      int uniqueCount;
      // Four extra slots hold the spare ids that loadTrackData appends from the end of resource
      // 95.
      carIds = new int[((uniqueCount = dedupeSorted(is, count)) + 4)];
      System.arraycopy(is, 0, carIds, 0, uniqueCount);
      loadTrackData(95, carIds, uniqueCount, 4);
      carCount = dedupeSorted(is1, is1.length);
      int[] is3 = new int[4];
      // Buckets by Flags.level, which must lie in 0..3 to index the four counters.
      for (int i = 0; i < carCount; i++)
        is3[(partRoutes[indexOfCarId(is1[i])].level)]++;
      for (int i = 0; i < 4; i++) {
        partGroups[i] = new int[is3[i]];
        is3[i] = 0;
      }
      for (int i = 0; i < carCount; i++) {
        int carId = indexOfCarId(is1[i]);
        Flags r = partRoutes[carId];
        partGroups[r.level][is3[r.level]] = carId;
        is3[r.level]++;
      }
      routeCount = dedupeSorted(is2, is2.length);
      routeIds = is2;
      (routeSteps = new int[1][4])[0][0] = indexOfCarId(partRoutes[(partRoutes.length
          - 4)].id);
      routeSteps[0][1] = indexOfCarId(partRoutes[(partRoutes.length - 3)].id);
      routeSteps[0][2] = indexOfCarId(partRoutes[(partRoutes.length - 2)].id);
      routeSteps[0][3] = indexOfCarId(partRoutes[(partRoutes.length - 1)].id);
    } catch (Exception e) {
    }
    // Fresh units replace any that were kept by reset(true).
    for (int i = 0; i < 22; i++) {
      cars[i] = new Unit();
    }
    activeSlot = -1;
    hasPendingPit = false;
    gridLocked = 0;
    nextState = 0;
    raceTime = 0;
    Ui.resetKeys();
    setThrottle(0);
    return true;
  }

  /**
   * Does what startRace's fresh-start branch does, without reloading resources or recreating
   * units, and sets flag 65536 so that a later reset or startRace keeps the match counters.
   */
  static boolean restartRace() {
    Scoring.scoreFlagA = false;
    Scoring.scoreFlagB = false;
    Scoring.scoreFlagC = false;
    focusSlot = -1;
    stateChanged = false;
    Config.scores[0] = 0;
    Config.scores[1] = 0;

    resetTimer();
    resetBoost();
    if (Config.currentTeam == -1) {
      setActiveTeam(0);
    } else {
      setActiveTeam(Config.currentTeam);
    }
    playerSide = Config.currentTeam ^ 1;
    raceStatus = 1;
    Config.downCount = 0;
    Config.quarter = 0;
    Config.viewMode = 1;
    setHeading(5760);
    layoutDirty = false;
    Tracer.trace(108);
    for (int i = 0; i < Config.statTables.length; i++) {
      Config.statTables[i] = null;
    }
    Config.setFlag(65536, true);
    enableFlag();
    activeSlot = -1;
    hasPendingPit = false;
    gridLocked = 0;
    nextState = 0;
    raceTime = 0;
    Ui.resetKeys();
    setThrottle(0);
    return true;
  }

  static final int nextRandomPositive() {
    int value;
    if ((value = random.nextInt()) < 0) {
      value = -value;
    }
    return value;
  }

  /**
   * randomRange includes both ends, so the result lies in 0..255 and a test such as roll < 128
   * succeeds about half the time.
   */
  static final short randomByte() {
    return (short) randomRange(0, 255);
  }

  static final boolean randomBool() {
    if ((random.nextInt() & 1) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns min when the range is empty; otherwise min + r % (max - min + 1), so (0, 255) yields r
   * % 256.
   */
  static final int randomRange(int min, int max) {
    if (min > max) {
      return min;
    }
    return (min + (nextRandomPositive()) % (max + 1 - min));
  }

  /**
   * The short countdown runs first; the main clock advances only while clockRunning is set and the
   * short countdown has not reached zero, and both stop at zero.
   */
  static void updateTimer(int elapsed) {
    int delta = (elapsed * 1000) / 1000;
    if (extensionRunning) {
      if (roundTimeLeft > delta) {
        roundTimeLeft -= delta;
      } else {
        if (roundTimeLeft != 0) {
          roundTimeLeft = 0;
        }
      }
    }
    if (clockRunning && roundTimeLeft != 0) {
      int before = Config.roundMs;
      if (Config.roundMs > delta) {
        Config.roundMs -= delta;
      } else {
        if (Config.roundMs != 0) {
          Config.roundMs = 0;
        }
      }
      // Seconds are rounded up, so going from 5001 to 4950 ms moves from 6 to 5 and adds 1 second
      // to the current team's time.
      int beforeSec = (before + 999) / 1000;
      int afterSec = (Config.roundMs + 999) / 1000;
      if (beforeSec > afterSec) {
        Config.times[Config.team] += beforeSec - afterSec;
      }
      // In quarters 1 and 3, crossing the 120000 ms mark downward raises restartFlag once.
      if ((Config.quarter == 1 || Config.quarter == 3) && (before > 120000)
          && Config.roundMs <= 120000) {
        restartFlag = true;
      }
    }
  }

  /**
   * Every brain ticks before any unit is reset, so each tick sees the owner links and distances
   * recorded here instead of state already reset.
   */
  static void prepareGrid() {
    if (gridLocked != 0) {
      return;
    }
    for (int i = 0; i < 22; i++) {
      carGrid[i] = cars[i].getDistanceSq();
      carOwners[i] = -1;
    }
    int start;
    // Only units of the team opposite to Config.team in action states 5 or 6 can form pairs, and
    // each pair is stored on both partners.
    int end = (start = (Config.team ^ 1) * 11) + 11;
    for (; start < end; start++) {
      switch (cars[start].brain.actionState) {
      case 5:
      case 6: {
        int i;
        if ((i = cars[start].brain.actionArg) != -1) {
          carOwners[start] = (short) i;
          carOwners[i] = (short) start;
        }
      }
        break;
      }
    }
    for (int i = 21; i >= 0; i--) {
      Unit car;
      (car = cars[i]).ticksLeft = 0;
      car.brain.tick();
    }
    for (int i = 21; i >= 0; i--) {
      cars[i].resetAll();
    }
  }

  /**
   * Places both teams for a step and returns 2 when this is not a popup step and queue slot 0
   * stayed empty, otherwise 1. Own units come from route11 and the others from route12. The local
   * mode shadows the field that the first line clears.
   */
  static int assignPositions(Flags route11, Flags route12) {
    RaceEngine.mode = 0;
    currentRoute = route11;
    boolean popup = (route11.flags & 1) != 0;
    int mode = 1;
    int baseZ = Config.centerY;
    int baseX = Config.centerX;
    int ownBase = Config.team * 11;
    int otherBase = (Config.team ^ 1) * 11;

    for (int i = 3; i >= 0; i--) {
      pitCars[i] = -1;
      pendingIndexes[i] = -1;
      queueCars[i] = -1;
    }
    pitCount = 0;

    // Non-popup steps leave pendingRefresh set, so that finishPhase later sets carState for both
    // teams.
    pendingRefresh = (!popup);
    int pitSeen = 0;
    moveDirection = 0;

    Slot[] slots = new Slot[11];
    boolean[] defaulted = new boolean[11];
    boolean[] taken = new boolean[48];
    for (int i = 0; i < 48; i++) {
      taken[i] = false;
    }
    for (int i = 0; i < 11; i++) {
      // slots holds the layout's own Slot objects, so the index changes below remain in route11
      // after this call.
      slots[i] = route11.itemDefs[i];
      // Index 100 is a placeholder filled with the team's starter index; such slots are marked as
      // defaulted and are never moved when duplicates are resolved.
      if (slots[i].index == 100) {
        Unit unit = cars[ownBase + i];
        slots[i].index = RosterData.starters[unit.team == 0 ? Config.userTeam : Config.opponentTeam];
        defaulted[i] = true;
      } else {
        defaulted[i] = false;
      }
      taken[slots[i].index] = true;
    }
    // Resolve duplicate grid indexes by probing the same range for a free one
    for (int i = 0; i < 11; i++) {
      for (int j = i + 1; j < 11; j++) {
        if (slots[i].index != slots[j].index) {
          continue;
        }
        int replacement = 48;
        int nType = Engine.positionCodes[slots[i].index];
        int nIndex = slots[i].index;
        int rangeLow;
        int rangeHigh;

        // Each index is probed only within its range: 0..14, 15..22, 23..43 or 44..47.
        if (nIndex <= 14) {
          rangeLow = 0;
          rangeHigh = 14;
        } else if (nIndex <= 22) {
          rangeLow = 15;
          rangeHigh = 22;
        } else if (nIndex <= 43) {
          rangeLow = 23;
          rangeHigh = 43;
        } else {
          rangeLow = 44;
          rangeHigh = 47;
        }

        // Probing wraps inside the range, prefers the first free index with the same positionCodes
        // value and otherwise keeps the first free one seen; for example, 16 with 17 taken tries
        // 18, 19 and so on up to 22, then 15.
        int probe = nIndex + 1;
        do {
          if (probe == nIndex) {
            break;
          }
          if (taken[probe]) {
            probe = (probe - rangeLow + 1) % (rangeHigh - rangeLow + 1) + rangeLow;
            continue;
          }
          if (Engine.positionCodes[probe] == nType) {
            replacement = probe;
            break;
          }
          if (replacement == 48) {
            replacement = probe;
          }
          probe = (probe - rangeLow + 1) % (rangeHigh - rangeLow + 1) + rangeLow;
        } while (true);

        // Only a non-defaulted slot is moved, i first and then j; when both are defaulted, or no
        // free index exists, the duplicate stays.
        if (replacement != 48) {
          if (!defaulted[i]) {
            slots[i].index = replacement;
            taken[replacement] = true;
          } else if (!defaulted[j]) {
            slots[j].index = replacement;
            taken[replacement] = true;
          }
        }
      }
    }

    for (int i = 0; i < 11; i++) {
      Unit unit = cars[ownBase + i];
      unit.slot = slots[i];
      // On a failed roster lookup an error is printed and the unit keeps its earlier stats.
      try {
        unit.stats = League.rosters[unit.team][unit.slot.index];
      } catch (Exception exception) {
        System.err
            .println("Crash while setting player info! Exception: "
                + exception.toString());
      }
      unit.flags = unit.slot.flags;
      int unitFlags = unit.flags;
      if (unit.slot.index >= 13 && unit.slot.index <= 22) {
        frontCars[pitSeen++] = unit;
      }
      // Flag bits 32768, 65536, 131072 and 262144 select pit slots 0..3; when several are set the
      // highest wins, and -2 means none.
      int pitIdx = -2;
      if ((unitFlags & 32768) != 0) {
        pitIdx = 0;
      }
      if ((unitFlags & 65536) != 0) {
        pitIdx = 1;
      }
      if ((unitFlags & 131072) != 0) {
        pitIdx = 2;
      }
      if ((unitFlags & 262144) != 0) {
        pitIdx = 3;
      }
      if (pitIdx != -2) {
        pitCars[pitIdx] = unit.index;
        pitCount++;
      }
      // Flag bits 8, 16, 32 and 64 select queue slots 0..3 the same way, and setSlot receives -2
      // when no bit is set.
      int queueIdx = -2;
      if ((unitFlags & 8) != 0) {
        queueIdx = 0;
      }
      if ((unitFlags & 16) != 0) {
        queueIdx = 1;
      }
      if ((unitFlags & 32) != 0) {
        queueIdx = 2;
      }
      if ((unitFlags & 64) != 0) {
        queueIdx = 3;
      }
      if (queueIdx != -2) {
        queueCars[queueIdx] = unit.index;
      }
      unit.setSlot(queueIdx);

      // Layout cells are 96 units apart, with columns on x and rows on z around the centre point.
      unit.position.x = baseX + 96 * route11.itemDefs[i].column;
      unit.position.y = 0;
      unit.position.z = baseZ + 96 * route11.itemDefs[i].row;
      // Every unit except those with roleType 5 adds +1 when placed at or right of the centre and
      // -1 when left of it.
      if (unit.stats.roleType != 5) {
        if (unit.position.x >= baseX) {
          moveDirection++;
        } else {
          moveDirection--;
        }
      }
      unit.brain.applyCommand(1, unit.slot.initialState);
      // Sprite choice follows the order of the tests, so the first matching flag wins; the
      // combination of bits 67108992 and 8192 overrides it with 146.
      int iCol = 21;
      if (popup) {
        iCol = 18;
      } else if ((unitFlags & 512) != 0) {
        iCol = 17;
      } else if ((unitFlags & 4096) != 0) {
        iCol = 128;
      } else if ((unitFlags & 8192) != 0) {
        iCol = 129;
      } else if ((unitFlags & 67108992) != 0) {
        iCol = 22;
      } else if ((unitFlags & 1) != 0) {
        iCol = 19;
      }
      if (((unitFlags & 67108992) != 0) && ((unitFlags & 8192) != 0)) {
        iCol = 146;
      }
      unit.sprite.restart(iCol);
      int iState = 1;
      if ((route11.flags & 1) != 0) {
        iState = 6;
      } else if ((unitFlags & 67111040) != 0) {
        iState = 4;
      } else if ((unitFlags & 16384) != 0) {
        iState = 5;
      } else if ((unitFlags & 120) != 0) {
        iState = 2;
      }
      unit.carState = iState;
    }

    // Centres the grid on the unit with slot index 15, or on the middle unit, and works outward
    // alternating midpoints and unit x values: centre 0 with a left unit at -300 gives -150, then
    // -300. The ends then extend in steps of 766.
    if ((route11.flags & 1) == 0) {
      sortByX(pitSeen);
      int foundCenter = 0;
      int k;
      for (k = 0; k < pitSeen; k++) {
        if (frontCars[k].slot.index == 15) {
          foundCenter = 1;
          break;
        }
      }
      if (foundCenter == 0) {
        k = pitSeen / 2;
      }
      Unit centerCar = frontCars[k];
      int centerX = centerCar.position.x;
      gridX[10] = centerX;
      int slot = 9;
      for (int i = k - 1; i >= 0; i--) {
        int leftCarX = frontCars[i].position.x;
        int prevX = gridX[slot + 1];
        gridX[slot--] = prevX - (prevX - leftCarX) / 2;
        gridX[slot--] = leftCarX;
      }
      for (int i = slot; i >= 0; i--) {
        gridX[i] = gridX[i + 1] - 766;
      }
      int rightSlot = 11;
      for (int i = k + 1; i < pitSeen; i++) {
        int rightCarX = frontCars[i].position.x;
        int leftX = gridX[rightSlot - 1];
        gridX[rightSlot++] = leftX + (rightCarX - leftX) / 2;
        gridX[rightSlot++] = rightCarX;
      }
      for (int i = rightSlot; i < gridX.length; i++) {
        gridX[i] = gridX[i - 1] + 766;
      }
    }

    // With no queue slot 0, the other team's steerLimits rises by 20 until it reaches 235 or more,
    // after which it jumps to 255: 179, 199, 219, 239, 255.
    if (((route11.flags & 1) == 0) && (queueCars[0] == -1)) {
      mode = 2;
      if (steerLimits[Config.team ^ 1] >= 235) {
        steerLimits[Config.team ^ 1] = 255;
      } else {
        steerLimits[Config.team ^ 1] += 20;
      }
    }

    // A balanced count of 0 counts as rightward.
    if (moveDirection < 0) {
      moveDirection = -1;
    } else {
      moveDirection = 1;
    }
    // Swapping from both ends mirrors gridX; the centre entry at index 10 stays in place because
    // the length is odd.
    if (moveDirection != 1) {
      int back = gridX.length - 1;
      for (int j = 0; j != back; j++, back--) {
        int tmp = gridX[back];
        gridX[back] = gridX[j];
        gridX[j] = tmp;
      }
    }

    for (int k = 0; k < 11; k++) {
      Unit unit = cars[otherBase + k];
      unit.slot = route12.itemDefs[k];
      unit.stats = League.rosters[unit.team][unit.slot.index];

      unit.flags = unit.slot.flags;
      int unitFlags = unit.flags;
      int pitIdx = -2;
      // An other-team unit links to queue slot n only when that slot holds an own unit, and is
      // then recorded in pendingIndexes.
      if ((unitFlags & 8) != 0 && queueCars[0] != -1) {
        pitIdx = 0;
      }
      if ((unitFlags & 16) != 0 && queueCars[1] != -1) {
        pitIdx = 1;
      }
      if ((unitFlags & 32) != 0 && queueCars[2] != -1) {
        pitIdx = 2;
      }
      if ((unitFlags & 64) != 0 && queueCars[3] != -1) {
        pitIdx = 3;
      }

      if (pitIdx != -2) {
        pendingIndexes[pitIdx] = otherBase + k;
      }

      // Columns are mirrored by moveDirection so that the other side lines up facing the same way.
      int targetX = baseX + 96 * route12.itemDefs[k].column * moveDirection;
      if (pitIdx != -2) {
        // A linked unit takes its partner's x, but is pushed out of the 1340-wide band on either
        // side of ActorController.position.x: with the pointer at 0, 500 becomes 1340 and -500
        // becomes -1340.
        targetX = cars[queueCars[pitIdx]].position.x;
        int pointerX = ActorController.position.x;
        if (targetX > (pointerX - 1340) && targetX < (pointerX + 1340)) {
          if (targetX < pointerX) {
            targetX = pointerX - 1340;
          } else {
            targetX = pointerX + 1340;
          }
        }
      }

      // With route11 flag bit 2 and a matching route12 name, the last unit is placed 8640 behind
      // the centre; every z is clamped at -17280.
      if (((route11.flags & 2) != 0) && (k == 10) && isPublicRoute(route12)) {
        unit.position.x = baseX;
        unit.position.y = 0;
        unit.position.z = baseZ - 8640;
        if (unit.position.z < -17280) {
          unit.position.z = -17280;
        }
      } else {
        unit.position.x = targetX;
        unit.position.y = 0;
        unit.position.z = baseZ - 96 * route12.itemDefs[k].row;
        if (unit.position.z < -17280) {
          unit.position.z = -17280;
        }
      }
      unit.brain.applyCommand(1, route12.itemDefs[k].initialState);
      unit.setSlot(pitIdx);

      if ((unitFlags & 1024) != 0) {
        unit.brain.hasAlt = true;
      }
      if ((unitFlags & 2048) != 0) {
        unit.brain.pathBlocked = true;
      }

      int iCol = 20;
      if (popup) {
        iCol = 19;
      } else if ((unitFlags & 1) != 0) {
        iCol = 18;
      }
      unit.sprite.restart(iCol);
      unit.carState = 6;
    }
    return mode;
  }

  /**
   * The controller shares the selected unit's position object, so it follows that unit's moves
   * until the selection is cleared.
   */
  static void setSelectedCar(int index) {
    if (activeSlot != -1) {
      cars[activeSlot].selected = false;
    }
    activeSlot = index;
    if (index != -1) {
      Unit car;
      (car = cars[activeSlot]).selected = true;
      focusedCar = index;
      hasPendingPit = true;
      ActorController.position = car.position;
    } else {
      hasPendingPit = false;
      ActorController.position = ActorController.homePosition;
    }
  }

  /**
   * The team comes from index / 11; a switch happens only for team-0 indexes 0..10.
   */
  static void selectCar(int index) {
    setSelectedCar(index);
    setActiveTeam(index / 11);
    cars[index].brain.applyCommand(7, 0);
    if (index < 11 && index != -1 && index != currentCar) {
      switchCar(index);
      mode = 0;
    }
  }

  /**
   * The old unit's sprites are released before the checks, so a refused unit with flag 0x200
   * leaves currentCar at -1 with nothing active.
   */
  static void switchCar(int carIndex) {
    if (currentCar == carIndex) {
      return;
    }
    if (hasActiveCar()) {
      Unit car = getActiveCar();
      car.releaseSprites();
    }
    if (GameFlow.isValidIndex(carIndex)) {
      Unit car = cars[carIndex];
      if ((car.flags & 0x200) != 0) {
        currentCar = -1;
        return;
      }
    }
    currentCar = carIndex;
    if (hasActiveCar()) {
      Unit car = getActiveCar();
      car.stopAll();
    }
  }

  /**
   * Config.currentTeam is set only once, by the first call, while Config.team follows every call.
   */
  static void setActiveTeam(int team) {
    if (Config.currentTeam == -1) {
      Config.currentTeam = team;
    }
    Config.team = team;
    Hud.setOverlayVisible(true);
  }

  static void setThrottle(int value) {
    Config.centerX = value;
    if (value < -960) Config.centerX = -960;
    if (Config.centerX > 960) Config.centerX = 960;
  }

  static void setHeading(int value) {
    Config.centerY = value;
    if (value < -14112) Config.centerY = -14112;
    if (value > 14112) Config.centerY = 14112;
  }

  static void setOffset(int value) {
    Config.offset = value;
    if (value < -14400) Config.offset = -14400;
    if (value > 14400) Config.offset = 14400;
    layoutDirty = true;
  }

  static void clearOffsetFlag() {
    layoutDirty = false;
  }

  /**
   * Sends the action to Config.team's eleven units first and then to the other eleven.
   */
  static final void notifyCars(int action) {
    int start;
    int end = (start = Config.team * 11) + 11;
    for (; start < end; start++) {
      cars[start].brain.applyCommand(action, 0);
    }
    int teamStart;
    int teamEnd = (teamStart = (Config.team ^ 1) * 11) + 11;
    for (; teamStart < teamEnd; teamStart++) {
      cars[teamStart].brain.applyCommand(action, 0);
    }
  }

  /**
   * Runs only once after assignPositions sets pendingRefresh: own units without flag 0x80000 get
   * carState 1 (3 if selected), and every other-team unit gets 6.
   */
  static final void finishPhase() {
    if (!pendingRefresh) {
      return;
    }

    notifyCars(2);

    pendingRefresh = false;

    int i1 = Config.team * 11;
    int i2 = (Config.team ^ 1) * 11;

    for (int i = 10; i >= 0; i--) {
      Unit car;
      if (((car = cars[i1 + i]).flags & 0x80000) == 0) {
        car.carState = 1;
        if (car.selected) {
          car.carState = 3;
        }
      }
      cars[i2 + i].carState = 6;
    }
  }

  static void resetTimer() {
    // A roundMinutes value of 0 falls back to 180000 ms.
    Config.roundMs = (Config.roundMinutes != 0 ? Config.roundMinutes * 60 * 1000
        : 180000);
    clockRunning = false;
  }

  static void resetBoost() {
    roundTimeLeft = 15000;
    extensionRunning = false;
  }

  /**
   * Works once until resetBoost runs again: it records the current countdown as the maximum and
   * adds the main clock's part of a second, so roundMs 42350 adds 350 ms.
   */
  static void extendLimit() {
    if (Scoring.locked) {
      return;
    }
    if (extensionRunning) {
      return;
    }
    roundTimeMax = roundTimeLeft;
    roundTimeLeft += Config.roundMs % 1000;
    extensionRunning = true;
  }

  /**
   * Stops the main clock and rounds it up to a whole second: 42350 becomes 43000, and 42000 stays
   * 42000.
   */
  static void roundTimer() {
    clockRunning = false;
    Config.roundMs = ((Config.roundMs += 999) / 1000);
    Config.roundMs *= 1000;
  }

  static void updateCarStates() {
    for (int i = 0; i < 22; i++) {
      if (cars[i].team == Config.team) {
        if (cars[i].selected) {
          cars[i].carState = 3;
        } else {
          cars[i].carState = 1;
        }
      } else {
        cars[i].carState = 6;
      }
    }
  }

  static void clearCarStates(int unused) {
    for (int i = 0; i < 22; i++) {
      if (cars[i] != null) {
        cars[i].carState = 6;
      }
    }
  }

  static void enableFlag() {
    Config.setFlag(1, true);
    Config.setFlag(1024, false);
  }

  static void disableFlag() {
    Config.setFlag(1, false);
    Config.setFlag(1024, false);
  }

  static void resetCarControls() {
    for (int i = 0; i < 22; i++) {
      Unit car;
      (car = cars[i]).setControl(0);
      car.sprite.restart(16);
    }
  }

  /**
   * In status 3 the choice cycles to the next eligible unit among 0..10 after the current one,
   * wrapping around. Otherwise it takes the nearest active unit other than the current one,
   * measured to the focused slot or the controller position; because of <=, ties go to the later
   * index.
   */
  static void pickNearestCar() {
    int best = -1;

    if (raceStatus == 3) {
      best = currentCar;
      do {
        best = ((best + 1)) % (11);
      } while (!cars[best].isEligible());
    } else {
      int i1 = 0;
      int targetX;
      int targetZ;
      if (ActorController.stateId == 2 && (i1 = ActorController.focusedSlot) != -1) {
        targetX = cars[i1].position.x;
        targetZ = cars[i1].position.z;
      } else {
        targetX = ActorController.position.x;
        targetZ = ActorController.position.z;
      }
      i1 = 0;
      for (short s1 = 0; s1 < 11; s1++) {
        int dist;
        if (cars[s1].active && s1 != currentCar
            && ((dist = GameFlow.distanceSquared(targetX, targetZ,
                cars[s1].position.x, cars[s1].position.z)) <= i1 || best == -1)) {
          i1 = dist;
          best = s1;
        }
      }
    }

    if (best == -1) {
      return;
    }

    // A chosen unit in carState 1 is moved to 6 before it becomes the active one.
    if (cars[best].carState == 1) {
      cars[best].carState = 6;
    }

    switchCar(best);

    Hud.showPlayerTooltip(best);
  }

  /**
   * Called once per tick; returns true only on the tick where a pending status is applied.
   * Entering status 5 saves the previous status and adds soft keys, status 7 resets the Session,
   * and raceTime keeps counting only across moves into or out of status 5.
   */
  static boolean applyPendingState() {
    raceTime++;
    if (nextState != 0) {
      Ui.resetKeys();
      if (raceStatus == 2) {
        Globals.paused = false;
      }

      if (nextState == 5 && raceStatus != 5) {
        previousState = raceStatus;
        Ui.addSoftKey(2, 4);
        Ui.addSoftKey(27, 2);
      }

      if ((raceStatus != 5) && (nextState != 5)) {
        raceTime = 0;
      }

      if (nextState == 7) {
        Session.reset();
      }

      raceStatus = nextState;
      nextState = 0;

      if (raceStatus == 2) {
        Globals.paused = true;
      }
      return true;
    }
    return false;
  }

  static final boolean hasActiveCar() {
    if (currentCar < 22 && currentCar >= 0) {
      return true;
    }
    return false;
  }

  static final boolean isFocusedCarValid() {
    if (GameFlow.isValidIndex(focusSlot)) {
      return true;
    }
    return hasActiveCar();
  }

  static final boolean isKeyHeld() {
    if (Config.isSet(32)) {
      return true;
    }
    return false;
  }

  /**
   * Falls back to cars[0] when no unit is active, so callers always get a unit.
   */
  static final Unit getActiveCar() {
    if (hasActiveCar()) {
      return cars[currentCar];
    }
    return cars[0];
  }

  static final Unit getFocusCar() {
    if (GameFlow.isValidIndex(focusSlot)) {
      return cars[focusSlot];
    }
    return getActiveCar();
  }

  /**
   * Falls back to cars[0] when hasPendingPit is false.
   */
  static final Unit getSelectedCar() {
    if (hasPendingPit) {
      return cars[activeSlot];
    }
    return cars[0];
  }

  static final Unit getCameraCar() {
    return ActorController.getTargetActor();
  }

  static final int getFocusIndex() {
    if (GameFlow.isValidIndex(focusSlot)) {
      return focusSlot;
    }
    return currentCar;
  }

  /**
   * XOR keeps the sign bit only when the signs differ, so zero counts as positive.
   */
  private static boolean sameSign(int a, int b) {
    if ((a ^ b) >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Tests segment (x1,z1)-(x2,z2) against (x3,z3)-(x4,z4) and writes the crossing into point.x and
   * point.y, with y holding z. Each parameter, cross/delta, must fall within 0..1 for the crossing
   * to lie on both segments.
   */
  static final boolean segmentsIntersect(int x1, int z1, int x2, int z2,
      int x3, int z3, int x4, int z4, Point point) {
    int smin;

    int dx12 = x2 - x1;
    int dx34 = x3 - x4;

    // Bounding-box rejection on x
    if (dx12 < 0) {
      smin = x2;
      // Once x2 holds the larger x of the first segment, the test compares the two x intervals;
      // dx12 was taken before the swap, so it keeps the original direction.
      x2 = x1;
    } else {
      smin = x1;
    }
    if (dx34 > 0) {
      if (x2 < x4 || x3 < smin) {
        return false;
      }
    } else {
      if (x2 < x3 || x4 < smin) {
        return false;
      }
    }
    int dz12 = z2 - z1;
    int dz34 = z3 - z4;
    // Bounding-box rejection on z
    if (dz12 < 0) {
      smin = z2;
      z2 = z1;
    } else {
      smin = z1;
    }
    if (dz34 > 0) {
      if (z2 < z4 || z3 < smin) {
        return false;
      }
    } else {
      if (z2 < z3 || z4 < smin) {
        return false;
      }
    }
    int dx13 = x1 - x3;
    int dz13 = z1 - z3;

    int cross12 = (dz34 * dx13 - dx34 * dz13);
    int delta;
    // The sign of delta decides which comparisons keep cross12 in 0..delta, so the test never
    // divides.
    if ((delta = (dz12 * dx34 - dx12 * dz34)) > 0) {
      if (cross12 < 0 || cross12 > delta) {
        return false;
      }
    } else if (cross12 > 0 || cross12 < delta) {
      return false;
    }

    int cross34 = (dx12 * dz13 - dz12 * dx13);
    if (delta > 0) {
      if (cross34 < 0 || cross34 > delta) {
        return false;
      }
    } else if (cross34 > 0 || cross34 < delta) {
      return false;
    }

    // Parallel or collinear segments give delta 0 and are rejected before any division.
    if (delta == 0) {
      return false;
    }

    // Rounded division for the intersection point
    int numX;
    // Adding half of delta with the numerator's sign rounds to the nearest integer: a numerator of
    // 7 with delta 2 gives (7+1)/2 = 4.
    int roundX = sameSign(numX = cross12 * dx12, delta) ? delta / 2
        : -delta / 2;
    point.x = x1 + ((numX + roundX) / delta);
    int numZ;
    int roundZ = sameSign(numZ = cross12 * dz12, delta) ? delta / 2
        : -delta / 2;
    point.y = z1 + ((numZ + roundZ) / delta);
    return true;
  }

  /**
   * Returns 0, 1 or 2. Early gates either return 0 or return a fixed result from the driver's
   * sprite flags; otherwise two rolls of randomByte are tested against a rating-based score and a
   * brake-based chance, and the last step depends on whether the target is active.
   */
  static final int scoreOvertake(Unit driver, Unit target) {
    if (!target.offsetCleared) {
      return 0;
    }

    if (driver.linked && driver.linkId != target.index) {
      return 0;
    }

    if (driver.homePoint.x == 0 && driver.homePoint.z == 0) {
      return 0;
    }

    if ((driver.sprite.flags & 768) != 0) {
      int dist = target.distanceTo(cars[driver.index]);
      if (dist <= 1) {
        return 2;
      }
    }

    if ((target.hasActive()) && (driver.sprite.flags & 16) != 0) {
      return 2;
    }

    if ((driver.sprite.flags & 32) != 0) {
      // A roll below 128 out of 0..255 gives an even chance between 2 and 1.
      short roll = randomByte();
      if (roll < 128) {
        return 2;
      } else {
        return 1;
      }
    }

    // Ratings are combined in fixed point: 64 * rate * speedRating >> 16 gives a value on the
    // 0..255 scale of randomByte.
    int score = ((64 * target.rate(1, false) * Unit.speedRatings[driver.stats.ratingIndex]) >> 16);
    if ((driver.sprite.flags & 32) != 0) {
      score = (((score * 9 / 10) * Unit.speedRatings[driver.stats.bonusIndex]) >> 8);
    }
    if ((driver.sprite.flags & 64) != 0) {
      score = (((score * 9 / 10) * Unit.speedRatings[driver.stats.bonusIndex]) >> 8);
    }
    if ((driver.sprite.flags & 16) != 0) {
      score <<= 1;
    }
    if (raceStatus == 4) {
      // The bonus step is pendingCount * 77 >> 9, capped at 4: pendingCount 20 gives 1540 >> 9 =
      // 3, so the score is scaled by 332/256.
      int bonus = 0;
      if (target.linked) {
        bonus = (target.pendingCount * 77) >> 9;
      }
      if (bonus > 4) {
        bonus = 4;
      }
      score = (score * overtakeThresholds[bonus]) >> 8;
    }
    // A roll below the score gives 0, so a higher score makes that outcome more likely.
    if (randomByte() < score) {
      return 0;
    }
    // Same fixed-point scale as the score, with a factor of 8 in place of 64.
    int chance = (8 * Unit.brakeRatings[driver.stats.ratingIndex] * target
        .rate(1, true)) >> 16;
    if (randomByte() < chance) {
      return 2;
    }
    if (target.hasActive()) {
      if (randomBool()) {
        return 2;
      } else {
        return 0;
      }
    } else {
      return 1;
    }
  }

  // Sorts ascending and pushes duplicates to the end; returns the number of unique values
  private static final int dedupeSorted(int[] values, int count) {
    int unique = count;
    for (int j = 0; j < count; j++) {
      for (int k = j + 1; k != count; k++) {
        if (values[k] == values[j]) {
          values[k] = unique + 10000;
          unique--;
        } else if (values[k] < values[j]) {
          int tmp = values[j];
          values[j] = values[k];
          values[k] = tmp;
        }
      }
    }
    return unique;
  }

  /**
   * Loads the entries whose indexes appear in ids, which must be ascending because one cursor
   * walks them in step with the file. It then reads the matching short arrays from resource 92 or
   * 93. Any exception ends loading silently.
   */
  private static final void loadTrackData(int resourceId, int[] ids,
      int idCount, int extra) {
    int isRace = (resourceId == 94 ? 1 : 0);
    try {
      DataInputStream stream = Assets.openStream(resourceId);
      byte entryTotal = stream.readByte();
      // The spare ids are the last extra entry indexes: with 30 entries and two extras they are 28
      // and 29.
      for (int j = 0; j < extra; j++) {
        ids[(idCount + j)] = entryTotal - (extra - j);
      }
      int total = idCount + extra;
      stream.skipBytes(2);
      Flags[] flagsList;
      if (isRace != 0) {
        flagsList = itemTable = new Flags[total];
      } else {
        flagsList = partRoutes = new Flags[total];
      }
      Slot[] slotsBuf = new Slot[11];
      int routeIdx = 0;
      for (int i = 0; i < entryTotal; i++) {
        // Skips the name length byte plus the name and the packed mode byte, then each slot's
        // fixed 4 bytes and its variable value.
        if (i != ids[(routeIdx)]) {
          stream.skipBytes(stream.readByte() + 1);
          for (int k = 0; k < 11; k++) {
            stream.skipBytes(4);
            if ((stream.readUnsignedByte() & 0xc0) != 192) {
              stream.skipBytes(3);
            }
          }
          stream.skipBytes(3);
        } else {
          byte nameLength = stream.readByte();
          Assets.readBlock(stream, Assets.scratchBuffer, nameLength, false);
          int packed;
          int modeA;
          int modeB;
          modeA = ((packed = stream.readUnsignedByte()) >> 4);
          modeB = packed & 0xf;
          for (int j1 = 0; j1 < 11; j1++) {
            byte column = stream.readByte();
            byte row = stream.readByte();
            byte state = stream.readByte();
            int extraByte = stream.readUnsignedByte();
            int head;
            int value;
            // A head byte with both top bits set holds the value in its low 6 bits (0xC5 gives 5);
            // otherwise the head and three more bytes form a big-endian 32-bit value.
            if (((head = stream.readUnsignedByte()) & 0xc0) == 192) {
              value = head & 0x3f;
            } else {
              value = ((head << 24)
                  | (stream.readUnsignedByte() << 16)
                  | (stream.readUnsignedByte() << 8) | (stream.readUnsignedByte()));
            }
            slotsBuf[j1] = new Slot((short) column, (short) row, state, extraByte, value);
          }
          byte tailA = stream.readByte();
          int tailB = stream.readUnsignedByte();
          int tailC = stream.readUnsignedByte();
          flagsList[routeIdx] = new Flags(Assets.scratchBuffer, modeA,
              modeB, slotsBuf, tailA, tailB, tailC, i);
          routeIdx++;
        }
      }
      stream.close();

      int pathResource;
      if (isRace != 0) {
        pathResource = 92;
      } else {
        pathResource = 93;
      }

      int pathLength = Assets.getSize(pathResource);

      DataInputStream stream1;
      int pointCount = (stream1 = Assets.openStream(pathResource))
          .readUnsignedShort();
      int entries = stream1.readUnsignedShort();
      int[][] table;
      if (isRace != 0) {
        table = scriptsB = new int[(entries)][];
      } else {
        table = routeIndexes = new int[(entries)][];
      }
      if (scriptsA == null) {
        scriptsA = new int[5][];
      }
      int offset = 0;
      // The first short gives the byte position of a table of word offsets; the mark at that table
      // lets each entry be reached by reset() plus a skip.
      stream1.reset();
      stream1.skipBytes(pointCount);
      stream1.mark(pathLength);
      for (int i = 0; i < entries; i++) {
        stream1.reset();
        stream1.skipBytes(offset);
        int start = stream1.readUnsignedShort();
        int len;
        // Each entry's length is the next offset minus its own; the last one runs to the end of
        // the resource. For example, starts 100 and 130 give 30 shorts read from byte 200.
        if (i == entries - 1) {
          len = ((pathLength - (start << 1)) / 2);
        } else {
          len = (stream1.readUnsignedShort()) - start;
        }
        int skip = start << 1;
        // Entries 0..4 go to scriptsA, and only when loading resource 94; the other table leaves
        // those indexes null.
        if (i < 5) {
          if (isRace != 0) {
            scriptsA[i] = new int[len];
          }
        } else {
          table[i] = new int[len];
        }
        stream1.reset();
        stream1.skipBytes(skip - pointCount);
        for (int k = 0; k < len; k++) {
          if (i < 5) {
            if (isRace != 0) {
              scriptsA[i][k] = (stream1.readShort());
            }
          } else {
            table[i][k] = (stream1.readShort());
          }
        }
        offset += 2;
      }
      stream1.close();
      return;
    } catch (Exception exception) {
      return;
    }
  }

  /**
   * Linear search from the end; an unknown id returns 0, the same as the id stored at index 0.
   */
  static final int indexOfCarId(int carId) {
    for (int i = carIds.length - 1; i >= 0; i--) {
      if (carIds[i] == carId) {
        return i;
      }
    }
    return 0;
  }

  static final int indexOfPartId(int partId) {
    for (int i = partIds.length - 1; i >= 0; i--) {
      if (partIds[i] == partId) {
        return i;
      }
    }
    return 0;
  }

  static final boolean isOnlineOwner() {
    if (Config.viewMode == 1
        && (getCurrentTrack()).name.charAt(0) == 'O') {
      return true;
    }
    return false;
  }

  private static void sortByX(int count) {
    for (int i = 0; i != count; i++) {
      for (int j = i + 1; j != count; j++) {
        if (frontCars[j].position.x < frontCars[i].position.x) {
          Unit tmp = frontCars[j];
          frontCars[j] = frontCars[i];
          frontCars[i] = tmp;
        }
      }
    }
  }

  /**
   * Returns the smallest distanceTo from the point to any unit of team phaseIdx ^ 1, or 268435455
   * if no distance is smaller.
   */
  static final int minPickupCost(int phaseIdx, int x, int z) {
    scratchPoint.x = x;
    scratchPoint.y = z;
    int start;
    int end = (start = (phaseIdx ^ 1) * 11) + 11;
    int best = 268435455;
    for (; start < end; start++) {
      int dist = cars[start].distanceTo(scratchPoint);
      if (best > dist) {
        best = dist;
      }
    }
    return best;
  }

  /**
   * Fills the first empty pit slot (and shows its marker) and the first empty queue slot, then
   * sets carState 2; when every slot is full the unit is still set to 2.
   */
  static final void assignCar(Unit car) {
    for (int i = 0; i != 4; i++) {
      if (pitCars[i] == -1) {
        pitCars[i] = car.index;
        pitCount++;
        Hud.mapMarkers[i].setVisible(true);
        break;
      }
    }
    for (int i = 0; i != 4; i++) {
      if (queueCars[i] == -1) {
        queueCars[i] = car.index;
        car.setSlot(i);
        break;
      }
    }
    car.carState = 2;
  }

  static final int minPickupCost(int teamIdx) {
    // Adds 40 to the cost of roster entry 44 for the given team.
    return 40 + League.rosters[teamIdx][(44)].cost;
  }

  static final void clearCarsState() {
    leaderCar = -1;
    blockerCar = -1;
    trailCar = -1;
    focusedCar = -1;
    kickCar = -1;
    fourthCar = -1;
    fifthCar = -1;
    sixthCar = -1;
    tackleCar = -1;
    lastCar = -1;

    closing = 0;
    bonusA = 0;
    bonusC = 0;
    bonusD = 0;
    phase = 0;
    gameType = 0;
  }

  // Before play calling: no result and no participants left from the last play
  static void resetField() {
    clearCarsState();
    restoreAction();
  }

  /**
   * Keeps the finished action in prevAction before clearing it.
   */
  static void restoreAction() {
    prevAction = currentAction;
    currentAction = 0;
    snapActionDelta();
  }

  static void setPhaseState(int action, int x, int y) {
    prevAction = currentAction;
    currentAction = action;
    actionX = x;
    lineDist = y;
    snapActionDelta();
  }

  // Rounds lineDist to the nearest multiple of 288
  private static void snapActionDelta() {
    // Inside ±14112, adding half of 288 before truncating rounds to the nearest multiple: 500
    // becomes 576 and -500 becomes -576. Values at or beyond the bounds just truncate toward zero,
    // so 14200 becomes 14112.
    int delta;
    if (((delta = lineDist) > 0) && (delta < 14112)) {
      delta += 144;
    }
    if (((delta) < 0) && (delta > -14112)) {
      delta -= 144;
    }
    lineDist = (delta / 288) * 288;
  }

  /**
   * Has no effect unless Config flag 8192 is set; kind 0 clears the target without moving the
   * world position.
   */
  static final void setActionTarget(byte actionType, int x, int y) {
    if (!Config.isSet(8192)) {
      return;
    }
    actionKind = actionType;
    actionTarget = null;
    if (actionType != 0) {
      GameWorld.setPosition(x, y);
    }
  }

  static final void setActionTarget(byte actionType, Unit target) {
    if (!Config.isSet(8192)) {
      return;
    }
    actionKind = actionType;
    actionTarget = target;
    if (actionType != 0 && Config.isSet(8192)) {
      GameWorld.setPosition(target.position.x, target.position.z);
    }
  }

  /**
   * Snapshots the field state before a step, so that restoreState can restore it and credit the
   * result.
   */
  static final void savePausedState() {
    pausedSaved = false;
    pitLatched = (hasPendingPit
        && ((getSelectedCar()).carState == 4)
        && (lineDist > Config.centerY) && (currentAction != 6)
        && (currentAction != 5) && (currentAction != 1));

    // savedDelta is taken only when closing is 0, there is no fourthCar, gameType is 3 and the
    // action is not 6: centerY 2880 with lineDist 576 gives 2304.
    if (closing == 0 && fourthCar == -1 && (gameType == 3)
        && (currentAction != 6)) {
      int clamped;
      if ((clamped = lineDist) < -14400) {
        clamped = -14400;
      } else if (clamped > 14400) {
        clamped = 14400;
      }
      savedDelta = (Config.centerY) - (clamped);
    } else {
      savedDelta = 0;
    }

    playPhase = (gameType);
    ballPos = (Config.centerY);
    ballLimit = (Config.offset);
    downStart = (Config.centerX);
    savedTeam = (playerSide);
    offenseTeam = (Config.team);
    downNumber = (Config.downCount);
    pitCounts[0] = 0;
    pitCounts[1] = 0;
    swapTeams = false;
  }

  /**
   * Takes the same snapshot with no credited distance and no latch; pausedSaved makes restoreState
   * return to savedTeam and skip stat attribution.
   */
  static final void pauseState() {
    savePausedState();
    savedDelta = 0;
    pitLatched = false;
    pausedSaved = true;
  }

  /**
   * Adds the pit counters to the scores, writes the snapshot back into Config, and, unless the
   * snapshot came from pauseState, credits totals and stat rows according to which participants
   * were set.
   */
  static final void restoreState() {
    addStat(0, pitCounts[0]);
    addStat(1, pitCounts[1]);
    Config.downCount = downNumber;
    setActiveTeam(pausedSaved ? savedTeam : offenseTeam);
    playerSide = savedTeam;
    setThrottle(downStart);
    setOffset(ballLimit);
    // setOffset always sets layoutDirty, so it must run before the check that clears it again for
    // action 4.
    if (currentAction == 4) {
      layoutDirty = false;
    }
    setHeading(ballPos);
    Config.viewMode = playPhase;
    // A savedDelta of at least the current layout's level marks this step as reaching it.
    int nowFlag = (savedDelta >= currentRoute.level) ? 1 : 0;
    if (!pausedSaved) {
      if ((tackleCar != -1) && ((Config.team ^ 1) == 0)) {
        addTrackEntry(3, cars[tackleCar].stats.statId, 2, 1);
      }

      // With closing set and a trail unit distinct from the leader, table 3 credits the trail unit
      // when Config.team is 0, and otherwise table 0 credits cars[0].
      if (closing != 0) {
        if ((leaderCar != -1) && (trailCar != leaderCar)
            && (trailCar != -1)) {
          if (Config.team == 0) {
            addTrackEntry(3, cars[trailCar].stats.statId, 3, 1);
          } else {
            addTrackEntry(0, cars[0].stats.statId, 3, 1);
          }
        }
      } else if ((leaderCar != -1) && (trailCar == leaderCar)
          && (currentAction != 6)) {
        if (nowFlag != 0) {
          (cars[trailCar]).pitEnd += (cars[trailCar]).pitStep;
        }
        if (swapTeams) {
          addTeamScore((Config.team ^ 1), savedDelta);
        } else {
          addTeamScore((Config.team), savedDelta);
        }
      } else if ((trailCar != -1) || (leaderCar == -1)) {
        if (pitLatched) {
          if (swapTeams) {
            addBonus((Config.team ^ 1), savedDelta);
          } else {
            addBonus((Config.team), savedDelta);
          }
        } else if ((fourthCar == -1) && (fifthCar == -1)) {
          if (swapTeams) {
            addLapProgress((Config.team ^ 1), savedDelta);
          } else {
            addLapProgress((Config.team), savedDelta);
          }
        }
      }
    }

    if (savedDelta >= currentRoute.level) {
      if ((leaderCar != -1) && (trailCar == leaderCar)
          && (currentAction != 6)) {
        (cars[trailCar]).pitEnd += (cars[trailCar]).pitStep;
      }
    }
    stateChanged = true;
  }

  /**
   * Returns true without changing the counter once it is 3; otherwise it advances and returns
   * false, so 1 becomes 2.
   */
  static final boolean tickCounter() {
    if (downNumber == (3)) {
      return true;
    }
    (downNumber)++;
    return false;
  }

  static final void updateBallLimit() {
    // The limit lies 2880 before ballPos and is clamped at -14400: ballPos -12000 gives -14400.
    if ((ballLimit = (ballPos) - (2880)) < -14400) {
      ballLimit = (-14400);
    }
  }

  static final int getSavedDistance() {
    // Measured in 288-unit steps and truncated toward zero: a limit 2880 below ballPos gives -10.
    return ((ballLimit) - (ballPos)) / 288;
  }

  static final void setBallPosition(int v) {
    if (v <= (-14400)) {
      // A value at or below -14400 is replaced by half of (-14400 minus the current ballPos), plus
      // 96.
      v = (((-14400) - (ballPos)) / 2) + 96;
    }
    ballPos = v;
  }

  static final void showHint() {
    if (Config.isSet(8)) {
      ResourceLoader.getInstance().onPrepare(200);
    }
  }

  // Rows of four ints: key followed by three counters
  private static void addTrackEntry(int routeId, int x, int y, int weight) {
    int routeKey = x;
    int routeIdx = routeId;
    int exists = 0;
    int slotIdx = 0;
    int isEmpty = 0;
    if (Config.statTables[routeIdx] == null) {
      isEmpty = 1;
    }
    if (isEmpty == 0) {
      for (slotIdx = 0; slotIdx < Config.statTables[routeIdx].length; slotIdx += 4) {
        if (Config.statTables[routeIdx][slotIdx] == routeKey) {
          exists = 1;
          break;
        }
      }
    }
    if (exists == 0) {
      int[] old = Config.statTables[routeIdx];
      int newLen = 0;
      if (isEmpty == 0) {
        newLen = old.length / 4;
      }
      Config.statTables[routeIdx] = new int[(newLen + 1)
          << 2];
      if (isEmpty == 0) {
        System.arraycopy(old, 0, Config.statTables[routeIdx], 0, old.length);
      }
      slotIdx = newLen << 2;
      Config.statTables[routeIdx][slotIdx] = routeKey;
    }
    Config.statTables[routeId][slotIdx + y] += weight;
  }

  /**
   * Returns the offset of the best row, a multiple of 4, or -1 when the table is null; ties keep
   * the earlier row. Table 0 ranks column 1, then column 2 descending, then column 3 ascending;
   * table 1 uses columns 1 and 2; table 2 uses all three descending; table 3 ranks by columns 1
   * plus 3, then column 2.
   */
  static final int findBestEntry(int routeId) {
    int[] route = Config.statTables[routeId];
    int best = 0;
    if (route == null) {
      return -1;
    }
    switch (routeId) {
    case 0:
      for (int i = 4; i < route.length; i += 4) {
        if (route[(i + 1)] > route[(best + 1)]) {
          best = i;
        } else if (route[(i + 1)] == route[(best + 1)]) {
          if (route[(i + 2)] > route[(best + 2)]) {
            best = i;
          } else if (route[(i + 2)] == route[(best + 2)]) {
            if (route[(i + 3)] < route[(best + 3)]) {
              best = i;
            }
          }
        }
      }
      break;
    case 1:
      for (int i = 4; i < route.length; i += 4) {
        if (route[(i + 1)] > route[(best + 1)]) {
          best = i;
        } else if (route[(i + 1)] == route[(best + 1)]) {
          if (route[(i + 2)] > route[(best + 2)]) {
            best = i;
          }
        }
      }
      break;
    case 2:
      for (int i = 4; i < route.length; i += 4) {
        if (route[(i + 1)] > route[(best + 1)]) {
          best = i;
        } else if (route[(i + 1)] == route[(best + 1)]) {
          if (route[(i + 2)] > route[(best + 2)]) {
            best = i;
          } else if (route[(i + 2)] == route[(best + 2)]) {
            if (route[(i + 3)] > route[(best + 3)]) {
              best = i;
            }
          }
        }
      }
      break;
    case 3:
      for (int i = 4; i < route.length; i += 4) {
        if ((route[(i + 1)] + route[(i + 3)]) > (route[(best + 1)] + route[(best + 3)])) {
          best = i;
        } else if ((route[(i + 1)] + route[(i + 3)]) == (route[(best + 1)]
            + route[(best + 3)])) {
          if (route[(i + 2)] > route[(best + 2)]) {
            best = i;
          }
        }
      }
      break;
    }
    return best;
  }

  static final Flags getCurrentTrack() {
    if (Config.team != 1) {
      return selectedPlays[1];
    }
    return selectedPlays[0];
  }

  /**
   * The lead unit must be selected, or the controller must be in state 4, before its own readiness
   * is checked.
   */
  static final boolean isLeadCarReady() {
    Unit car;
    if (!((car = cars[playerSide * 11]).selected)
        && (ActorController.stateId != 4)) {
      return false;
    }
    return car.isReady();
  }

  private static Unit getLeadCar() {
    return cars[playerSide * 11];
  }

  /**
   * Reads characters 0, 1 and 5, so the name needs at least six characters.
   */
  static final boolean isPublicRoute(Flags route) {
    if ((route.name.charAt(0)) == ('P')
        && (route.name.charAt(1)) == ('U')
        && (route.name.charAt(5)) != ('B')) {
      return true;
    }
    return false;
  }

  static final void setTimeout(int value) {
    waitingFlag = true;
    timeoutMs = value;
  }

  static final void clearTimeout() {
    waitingFlag = false;
    timeoutMs = 100;
  }

  /**
   * Starts a wait whose tick length comes from computeDelay and shows the player markers.
   */
  static final void beginWait() {
    replayFlag = true;
    setTimeout(25);
    waitActive = true;
    waitTicks = computeDelay();
    Hud.setPlayerMarkers(true);
  }

  /**
   * Clears the wait; markers stay visible only when the active unit has carState 4.
   */
  static final void closeTip() {
    replayFlag = false;
    waitTicks = 0;
    waitingFlag = false;
    waitActive = false;
    if ((getActiveCar()).carState == 4) {
      Hud.setPlayerMarkers(true);
    } else {
      Hud.setPlayerMarkers(false);
    }
  }

  /**
   * The result is 4000 - (7 - skill) * 500: skill 7 gives 4000 and skill 5 gives 3000, and
   * flagBits 32 or 64 force skill 3, giving 2000.
   */
  static final int computeDelay() {
    int skill = (getLeadCar()).stats.skill;
    if (((selectedPlays[0].flagBits & 32) != 0)
        || ((selectedPlays[0].flagBits & 64) != 0)) {
      skill = 3;
    }
    return 4000 - ((7 - (skill)) * 500);
  }

  /**
   * Turning on ranks team 0's units by ascending scoreCar with an insertion that shifts later
   * entries right. Scores at or above 33177600 are left out; when none qualify, the lowest-scoring
   * unit is used anyway. Focus moves to the first ranked unit, so turning on always ends with a
   * count of at least 1.
   */
  static final void setAutoMode(boolean auto) {
    int count = 0;
    autoMode = auto;
    replayActive = false;
    waitActive = auto;
    waitingFlag = auto;
    focusIndex = -1;
    if (auto) {
      Hud.resetMenu();
    }
    if (auto) {
      setTimeout(25);
      waitTicks = 1000;
      int[] bestDist = new int[11];
      for (int i = 0; i < 11; i++) {
        rankOrder[i] = -1;
        bestDist[i] = 268435455;
      }
      int bestSlot = Integer.MAX_VALUE;
      int bestCar = 0;
      for (int i = 0; i < 11; i++) {
        Unit car = cars[i];
        int score;
        if ((score = scoreCar(car)) < bestSlot) {
          bestSlot = score;
          bestCar = i;
        }
        if (score < 33177600) {
          for (int j = 0; j < 11; j++) {
            if (score < bestDist[j]) {
              for (int k = 10; k > j; k--) {
                rankOrder[k] = rankOrder[k - 1];
                bestDist[k] = bestDist[k - 1];
              }
              rankOrder[j] = i;
              bestDist[j] = score;
              count++;
              break;
            }
          }
        }
      }
      if (count == 0) {
        rankOrder[0] = bestCar;
        bestDist[0] = bestSlot;
        count = 1;
      }
      if (count > 0) {
        focusIndex = 0;
        switchCar(rankOrder[(focusIndex)]);
        Hud.tickPanels();
        (getActiveCar()).takeFocus();
      }
    }
    // Reached only when auto mode is off, which clears the wait ticks and refreshes the panels.
    if (!(auto)
        || (count == 0)) {
      if (count == 0) {
        autoMode = false;
        waitActive = false;
        waitingFlag = false;
      }
      waitTicks = 0;
      Hud.tickPanels();
    }
  }

  /**
   * Both counters start at 1500 and the menu is reset.
   */
  static final void triggerReplay() {
    replayActive = true;
    Hud.resetMenu();
    replayTicks = 1500;
    waitTicks = 1500;
  }

  /**
   * Ineligible units (controller state 128, an active unit, or a running cooldown) return
   * 33177600, the value setAutoMode leaves out. Otherwise the score is the distance to the
   * selected unit, multiplied by 4 when the unit is farther along z, or the distance to the
   * controller's target, doubled in the same case.
   */
  static final int scoreCar(Unit car) {
    if (ActorController.stateId != 128 && !car.isActive() && car.cooldown <= 0) {
      int score;
      if (hasSelection()) {
        score = car.distanceTo((getSelectedCar()).index);
        if ((car).position.z > (getSelectedCar()).position.z) {
          score <<= 2;
        }
      } else if (ActorController.stateId == 2) {
        score = car.distanceTo(ActorController.getTargetActor().index);
        if ((car).position.z > ActorController.getTargetActor().position.z) {
          score <<= 1;
        }
      } else {
        score = car.getDistanceSq();
      }
      return score;
    }
    return 33177600;
  }
}
