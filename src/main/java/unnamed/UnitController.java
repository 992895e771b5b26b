/*
 * Steers one unit each tick in three stages. tick() first runs a script of opcodes (4096..4141,
 * each followed by inline operands) at script[scriptPos] until one opcode yields. It then runs a
 * state machine keyed on mode and subMode that picks a goal point (goalX, goalY) and two
 * thresholds. Last, it turns that goal into a commandCode and a needsRepath flag on the unit.
 * applyCommand swaps in a new script and mode, and setMode resets the per-mode counters. The
 * helpers scan RaceEngine.cars in blocks of 11 per team. The static scratch objects are shared by
 * every instance, so their contents hold only within one call.
 */
package unnamed;

public final class UnitController {
    /**
     * Indexed by fleeIndex at the end of tick to choose the commandCode sent while fleeing.
     * fleeIndex is only ever 0 or a findFreeSlot result in 0..3, so four entries cover each value
     * it can take.
     */
    private static int[] TIMEOUTS = {4096, 131072, 128, 262144};
    private Unit unit;
    /**
     * Opcode stream loaded by applyCommand and read at scriptPos. Opcodes are 4096 or more, and
     * their operands follow them directly. Each handler must advance scriptPos past exactly its
     * own operands, or the next word is misread as an opcode.
     */
    private int[] script;
    private int scriptPos = 0;
    /**
     * Selects the branch of the movement switch in tick. Writing it through setMode also clears
     * subMode, stateTicks, actionState and blockTarget; a direct write to this public field skips
     * those resets.
     */
    public int mode = 0;
    public int subMode = 0;
    /**
     * minX, maxX, minY and maxY normally bound the zone that modes 10 and 11, pickClosestAlly and
     * scanNearbyTargets use. minX is also reused as a car index by opcodes 4098 and 4122 and by
     * updateState, and as a wait counter in mode 4. maxX also serves as a done flag in mode 9.
     */
    private int stateTicks, minX, maxX, maxY, minY, targetIndex, waitTicks;
    /**
     * Goal point. goalX is compared with position.x and goalY with position.z, so the goal's
     * second axis is the unit's z.
     */
    int goalX;
    int goalY;
    /**
     * Both are compared with the same distanceSquared value dist1. maxDistance decides inRange.
     * maxAngle, at the end of tick, decides whether the current heading is kept unchanged. Setting
     * both to 0 means the goal only counts as reached when standing exactly on it.
     */
    private int maxDistance, maxAngle;
    /**
     * Recomputed at the start of tick from the previous goal and again at the end from the new
     * one. Opcodes 4099, 4100 and 4118 and the mode branches therefore see whether the last goal
     * was reached.
     */
    private boolean inRange;
    /**
     * Ticks since the last heading change. A new heading is issued only after it exceeds the idle
     * threshold computed near the end of tick, which keeps the unit from re-steering every tick.
     */
    private int idleCounter = 0;
    private int facingOffset = 0;
    boolean hasAlt = false;
    /**
     * In mode 4, while this is true the goal tracks the target car's z exactly. Once that car
     * falls below centerY - 1440, the flag is cleared and the getOffset cushion applies again.
     */
    boolean pathBlocked = false;
    /**
     * Cleared at the start of each tick. When set during the tick, the final step sends
     * TIMEOUTS[fleeIndex] instead of a heading.
     */
    private boolean fleeing = false;
    private int fleeIndex = 0;
    /**
     * Cleared each tick. When set, it makes the final step send commandCode 4112 with a repath.
     */
    private boolean needsHelp = false;
    /**
     * Role state read by other controllers through car.brain.actionState (values 3, 4 and 13 are
     * checked). Value 14 is a script pause, and actionArg then holds the remaining pause amount.
     */
    int actionState = 0;
    int actionArg = 0;
    /**
     * Index into GameFlow.circlePoints, taken once per CPU turn from a per-team cursor that cycles
     * 0..10. It is cleared by applyCommand.
     */
    private int aimOffset;
    /**
     * Home spot used by returnToBase. It is set from the unit's own position in applyCommand case
     * 1 and from explicit coordinates in setGoal.
     */
    private int baseX, baseY;
    /**
     * Index of the unit being blocked, or -1 for none. moveTowardUnit sets it, and setMode and
     * returnToBase clear it. getPendingTarget and isIdleAtHome read it.
     */
    private int blockTarget = -1;
    /**
     * Set by the CPU-turn branch in tick. While it is set, the movement switch is skipped and the
     * goal is forced onto a circle point; applyCommand clears it again.
     */
    boolean moveHandled;
    /**
     * Set by applyCommand case 2 in modes 4, 10 and 11. Afterwards, if the followed car is no
     * longer in actionState 13, the unit abandons the chase through applyCommand(8, 0).
     */
    private boolean attackOnly;
    /**
     * Probe direction handed to findTargetAt by mode 3. In submode 4 it is also the offset passed
     * to unit.findUnits.
     */
    private static Point scratchPoint1 = new Point();
    private static Point scratchPoint2 = new Point();
    /**
     * One-element out-parameter for findTargetSlot. findFreeSlot reads element 0 as the amount of
     * room around a receiver.
     */
    private static int[] tmpIndex = new int[1];
    private static Point scratchPoint3 = new Point();
    /**
     * Mode 11 scratch. x holds the pit car with the smallest z, and y holds a pit car owned by
     * another unit with a pending index.
     */
    private static Point nearestPair = new Point();
    private static int[] distances = new int[4];
    private static int[] orderedSlots = new int[4];
    private static Point midpoint = new Point();
    /**
     * Output of scanNearbyTargets; only x is used, as a car index or -1.
     */
    private static Point chosenTarget = new Point();

    /**
     * The goal starts at the unit's own position. script stays null until applyCommand loads one,
     * so applyCommand must run before the first tick.
     */
    public UnitController(Unit unit) {
        this.unit = unit;
        goalX = this.unit.position.x;
        goalY = this.unit.position.z;
        aimOffset = 0;
        moveHandled = false;
    }

    /**
     * Runs once per game tick. The early return for actionState 14 skips everything else,
     * including the stateTicks and idleCounter increments at the end.
     */
    final void tick() {
        // Counts passes of the movement loop below. From the 100th pass on, applyCommand(10, 0)
        // loads scriptsA[0] and mode 1, and mode 1 always ends the loop on its next pass.
        int loopCounter = 0;
        fleeing = false;
        needsHelp = false;
        // Uses the goal left from the previous tick, before any opcode can move it.
        inRange = GameFlow.distanceSquared(unit.position.x, unit.position.z, goalX, goalY) <= maxDistance;
        // In a non-neutral race, a random draw of 0 or ActorController.stateId 256 drops the unit
        // into mode 1, which holds its current position.
        if (mode != 1 && !RaceEngine.isNeutral() && (RaceEngine.randomRange(0, 6) == 0 || ActorController.stateId == 256))
            setMode(1);
        // Runs once per CPU turn, because moveHandled stays true until applyCommand clears it. The
        // unit takes the team's next cursor slot, which wraps with % 11: a cursor of 10 gives
        // aimOffset 10 and leaves the cursor at 0.
        if (GameFlow.cpuTurn && !RaceEngine.isNeutral() && !moveHandled && RaceEngine.gameType != 2) {
            aimOffset = GameFlow.cursorPosition[unit.team];
            GameFlow.cursorPosition[unit.team] = (GameFlow.cursorPosition[unit.team] + 1) % 11;
            moveHandled = true;
            unit.carState = 6;
            // Units flagged attackOnly keep their current motion; all others are stopped before
            // the route animation restarts.
            if (!unit.attackOnly) {
                unit.stopMoving();
            }
            unit.sprite.restart(RaceEngine.routes[unit.sprite.facing]);
        }
        // The pause set by opcode 4108 drains 63 per tick. An operand of 200 goes 137, 74, 11,
        // then -52, when the state is cleared, so the script and steering stay frozen for four
        // ticks and the unit keeps its last command.
        if (actionState == 14) {
            actionArg -= 63;
            if (actionArg <= 0) {
                actionState = 0;
                actionArg = 0;
            }
            return;
        }
        // run script opcodes until one of them yields
        boolean scriptDone = false;
        // Handlers that end in continue re-enter this loop, so a chain of non-yielding opcodes all
        // run in one tick. Handlers that break out of the switch (4133..4140 and unknown words)
        // fall to scriptDone = true and end the script step for this tick.
        while (!scriptDone) {
            switch (script[scriptPos]) {
                // Wait opcode: while raceStatus is 4 it is stepped over. Otherwise it yields
                // without advancing, so the script stays parked here each tick.
                case 4096:
                    if (RaceEngine.raceStatus == 4) {
                        scriptPos++;
                        continue;
                    }
                    if (RaceEngine.raceStatus == 3 && (unit.aim.x > 0 || unit.aim.y > 0)) {
                        unit.sprite.restart(RaceEngine.standFrames[unit.sprite.facing]);
                    }
                    scriptDone = true;
                    continue;
                // Two operands, row first and then column, each scaled by 96; the row is
                // subtracted from z. Operands 2 and -1 give goalY = z - 192 and goalX = x - 96.
                // inRange is forced false so that a following 4099 waits for the move.
                case 4097:
                    scriptPos++;
                    goalY = unit.position.z - script[scriptPos++] * 96;
                    goalX = unit.position.x + script[scriptPos++] * 96;
                    maxDistance = 10670;
                    maxAngle = 6593;
                    inRange = false;
                    continue;
                // The three operands are read in place and skipped together by the += 4 at the
                // end, whichever branch runs.
                case 4098: {
                    int rowValue = script[scriptPos + 2];
                    int startValue = script[scriptPos + 1];
                    int limitValue = script[scriptPos + 3];
                    // Outside carState 4, this may redirect the controller of this unit's pending
                    // target car. That car must be able to act, must be in mode 4, and must pass a
                    // random byte check against a weight built from limitValue and two rates
                    // shifted right by 16; the weight is halved when Config.team is 0.
                    if (unit.carState != 4) {
                        int target1;
                        // Indexes below 22 keep the lookup inside the two 11-car blocks.
                        if ((target1 = RaceEngine.pendingIndexes[unit.targetUnit]) != -1 && target1 < 22) {
                            Unit car = RaceEngine.cars[target1];
                            int weight = (limitValue * unit.rate(6, false) * car.rate(7, true)) >> 16;
                            if (Config.team == 0) weight /= 2;
                            UnitController targetBrain = car.brain;
                            int targetX = unit.position.x + rowValue * 96;
                            int targetY = unit.position.z + -startValue * 96;
                            if (targetBrain.unit.canAct(true) && targetBrain.mode == 4
                                    && RaceEngine.randomByte() <= weight) {
                                // A non-zero minX makes the target's mode 4 branch count up and
                                // wait until inRange, so that car walks to this new goal before
                                // resuming its chase.
                                targetBrain.minX = 1;
                                targetBrain.goalX = targetX;
                                targetBrain.goalY = targetY;
                                targetBrain.inRange = false;
                            }
                        }
                    } else if (rowValue == 0) {
                        int index = Config.team * 11;
                        int last = index + 11;
                        int min = 0;
                        int max = 0;
                        switch (startValue) {
                            case 1:
                                min = 3;
                                max = 6;
                                break;
                            case 2:
                                min = 6;
                                max = 8;
                                break;
                            default:
                                break;
                        }
                        if (startValue == 1 || startValue == 2) {
                            while (index != last) {
                                Unit car = RaceEngine.cars[index];
                                if (car.stats.position >= min && car.stats.position < max) {
                                    break;
                                }
                                index++;
                            }
                            if (index != last) {
                                minX = index;
                                maxX = 1;
                                int direction = unit.getDirectionTo(minX);
                                int carDirection = RaceEngine.cars[minX].sprite.facing;
                                boolean isBackwards = false;
                                // turnFrames[1] is used only when the direction to the teammate is
                                // outside 1..3 and the teammate faces 5, 6 or 7; every other
                                // combination uses turnFrames[0].
                                if (direction != 1 && direction != 2 && direction != 3 &&
                                        (carDirection == 7 || carDirection == 6 || carDirection == 5)) isBackwards = true;
                                if (isBackwards == false) {
                                    unit.sprite.restart(RaceEngine.turnFrames[0]);
                                } else {
                                    unit.sprite.restart(RaceEngine.turnFrames[1]);
                                }
                            }
                        }
                    }
                    scriptPos += 4;
                    continue;
                }
                // Blocks until the goal set earlier is reached.
                case 4099:
                    if (inRange) {
                        scriptPos++;
                    } else {
                        scriptDone = true;
                    }
                    continue;
                // Re-rolls goalX each time the goal is reached and keeps goalY. It never advances
                // scriptPos, so the script stays here and the unit wanders sideways for as long as
                // this opcode is current.
                case 4100:
                    if (inRange) {
                        goalX = RaceEngine.randomRange(-7296, 7296);
                    }
                    scriptDone = true;
                    continue;
                // Opcodes 4103, 4104 and 4105 differ only in the actionId they set (1, 2 or 3);
                // each takes the target slot as its single operand.
                case 4101:
                    scriptPos++;
                    setMode(script[scriptPos++]);
                    continue;
                case 4102:
                    scriptPos++;
                    subMode = script[scriptPos++];
                    continue;
                case 4103:
                    scriptPos++;
                    unit.actionId = 1;
                    unit.targetSlot = script[scriptPos++];
                    continue;
                case 4104:
                    scriptPos++;
                    unit.actionId = 2;
                    unit.targetSlot = script[scriptPos++];
                    continue;
                case 4105:
                    scriptPos++;
                    unit.actionId = 3;
                    unit.targetSlot = script[scriptPos++];
                    continue;
                // Four operands, scaled by 96, define a zone around the centre: x columns are
                // added to centerX, and y rows are subtracted from centerY. With centerX 0 and
                // operands 2 and 5, minX is 192 and maxX is 480. The x bounds flip sign when
                // moveDirection is not 1.
                case 4106:
                    scriptPos++;
                    minX = Config.centerX + script[scriptPos++] * 96;
                    maxX = Config.centerX + script[scriptPos++] * 96;
                    if (RaceEngine.moveDirection != 1) {
                        minX = -minX;
                        maxX = -maxX;
                    }
                    maxY = Config.centerY - script[scriptPos++] * 96;
                    minY = Config.centerY - script[scriptPos++] * 96;
                    // Each bound is clamped only on its outer side: minX and minY from below, maxX
                    // and maxY from above.
                    if (minX < -7680) minX = -7680;
                    if (maxX > 7680) maxX = 7680;
                    if (maxY > 17280) maxY = 17280;
                    if (minY < -17280) minY = -17280;
                    continue;
                case 4107:
                    scriptPos++;
                    // A single operand scaled by 96.
                    facingOffset = script[scriptPos++] * 96;
                    continue;
                case 4108:
                    // The operand becomes the pause amount drained 63 per tick by the check at the
                    // top of tick. scriptPos is left on the next opcode, so the script resumes
                    // there once the pause ends.
                    actionState = 14;
                    actionArg = script[++scriptPos];
                    scriptPos++;
                    scriptDone = true;
                    continue;
                // Yields without advancing, which halts the script for good until applyCommand
                // loads another.
                case 4109:
                    scriptDone = true;
                    continue;
                // These opcodes have no effect here and are only stepped over: this group takes
                // two operands, the next group none, and the one after it one operand.
                case 4110:
                case 4112:
                case 4114:
                case 4115:
                case 4116:
                    scriptPos += 3;
                    continue;
                case 4111:
                case 4113:
                case 4121:
                    scriptPos += 1;
                    continue;
                case 4117:
                case 4120:
                case 4141:
                    scriptPos += 2;
                    continue;
                // Once the goal is reached, this picks a random z between 1440 and 14400 past
                // centerY, capped at 16416. It yields without advancing, so it re-rolls each time
                // the unit arrives.
                case 4118:
                    if (inRange) {
                        goalY = RaceEngine.randomRange(Config.centerY + 1440, Math.min(Config.centerY + 14400, 16416));
                    }
                    scriptDone = true;
                    continue;
                case 4119:
                    // Requests the fleeing command with TIMEOUTS[0] on this tick.
                    fleeing = true;
                    fleeIndex = 0;
                    scriptPos += 1;
                    continue;
                case 4122:
                    // Waits until this unit is the active slot or its animation has finished. The
                    // operand is then a slot within this team's block and is stored in minX for
                    // updateState. maxX = 0 tells this path apart from opcode 4098, which sets 1.
                    if (RaceEngine.activeSlot == unit.index || unit.sprite.isDone()) {
                        scriptPos += 1;
                        minX = script[scriptPos++] + Config.team * 11;
                        int direction = unit.getDirectionTo(minX);
                        int spritedirection = RaceEngine.cars[minX].sprite.facing;
                        boolean isFromBack = false;
                        if (direction != 1 && direction != 2 && direction != 3 &&
                                (spritedirection == 7 || spritedirection == 6 || spritedirection == 5)) isFromBack = true;
                        if (isFromBack == false) {
                            unit.sprite.restart(RaceEngine.turnFrames[0]);
                        } else {
                            unit.sprite.restart(RaceEngine.turnFrames[1]);
                        }
                        maxX = 0;
                    } else scriptDone = true;
                    continue;
                case 4123:
                    // Waits until the sprite's own waitTicks counter has gone negative.
                    if (unit.sprite.waitTicks < 0) {
                        scriptPos += 1;
                    } else
                        scriptDone = true;
                    continue;
                case 4124:
                    // Register write: the first operand selects minX, maxX, maxY, minY,
                    // targetIndex or waitTicks (0..5), and the second is the value. An unknown
                    // selector still skips its value. The words 4124, 5, 30 set waitTicks to 30
                    // and move scriptPos forward by 3.
                    switch (script[++scriptPos]) {
                        case 0:
                            minX = script[++scriptPos];
                            break;
                        case 1:
                            maxX = script[++scriptPos];
                            break;
                        case 2:
                            maxY = script[++scriptPos];
                            break;
                        case 3:
                            minY = script[++scriptPos];
                            break;
                        case 4:
                            targetIndex = script[++scriptPos];
                            break;
                        case 5:
                            waitTicks = script[++scriptPos];
                            break;
                        default:
                        {
                            scriptPos++;
                            break;
                        }
                    }
                    scriptPos++;
                    continue;
                case 4125:
                    // Guard: the script passes this point only while mode equals the operand, and
                    // otherwise parks here.
                    if (mode == script[scriptPos + 1]) {
                        scriptPos += 2;
                    } else
                        scriptDone = true;
                    continue;
                case 4126: {
                    scriptPos++;
                    // The operand is offset by 10 to index gridX. scriptPos moves past the operand
                    // even when mode 1 skips the rest.
                    int offsetValue = script[scriptPos++] + 10;
                    if (mode != 1) {
                        int min1 = 0;
                        int min2 = 0;
                        int side1 = RaceEngine.minPickupCost(unit.team, RaceEngine.gridX[offsetValue], Config.centerY);
                        // Neighbouring columns two steps to each side are costed only when side1
                        // is below 329476, and side1 is then penalised by 36481. Otherwise min1
                        // and min2 stay 0, and no shift can happen.
                        if (side1 < 329476) {
                            min1 = RaceEngine.minPickupCost(unit.team,
                                    RaceEngine.gridX[offsetValue - 2], Config.centerY);
                            min2 = RaceEngine.minPickupCost(unit.team,
                                    RaceEngine.gridX[offsetValue + 2], Config.centerY);
                            side1 += 36481;
                        }
                        if (side1 < min1 || side1 < min2) {
                            // Moves two columns up when the left neighbour is cheaper than the
                            // right one, else two down when side1 is below min1; each move has its
                            // own bound on offsetValue.
                            if (min1 < min2 && offsetValue < 9) {
                                offsetValue += 2;
                            } else if (side1 < min1 && offsetValue > -9) {
                                offsetValue -= 2;
                            }
                        }
                        goalX = RaceEngine.gridX[offsetValue];
                        goalY = Config.centerY;
                        subMode = 1;
                        // actionState 12 is what mode 8 submode 1 waits for, together with
                        // inRange, before it starts its run.
                        actionState = 12;
                        inRange = false;
                        maxAngle = 6593;
                        maxDistance = 10670;
                    }
                    continue;
                }
                case 4127: {
                    scriptPos++;
                    int offsetValue = script[scriptPos++] + 10;
                    // The column x is stored in maxY and a z 288 past centerY in minY. Mode 2
                    // submode 1 reads these two fields back as its target point. The thresholds
                    // here are tighter than the usual 10670 and 6593.
                    maxY = RaceEngine.gridX[offsetValue];
                    minY = Config.centerY + 288;
                    maxAngle = 3296;
                    maxDistance = 5335;
                    actionState = 3;
                    subMode = 1;
                    continue;
                }
                case 4128:
                    scriptPos += 1;
                    // Opcodes 4128, 4129 and 4131 forward an operand, or nothing in the case of
                    // 4131, to the unit or to RaceEngine, then continue.
                    unit.setRank(script[scriptPos++]);
                    continue;
                case 4129:
                    scriptPos += 1;
                    unit.addFlag(script[scriptPos++]);
                    continue;
                case 4131:
                    RaceEngine.assignCar(unit);
                    scriptPos += 1;
                    continue;
                case 4132:
                    // Waits until this unit becomes the active slot.
                    if (RaceEngine.activeSlot == unit.index) {
                        scriptPos += 1;
                    } else {
                        scriptDone = true;
                    }
                    continue;
                case 4133:
                    // Opcodes 4133..4140 set a fixed goal on one or both axes. Their break also
                    // ends the script step for this tick, unlike the continue of the other
                    // handlers.
                    goalY = -19200;
                    scriptPos += 1;
                    break;
                case 4134:
                    goalY = -19200;
                    goalX = 15360;
                    scriptPos += 1;
                    break;
                case 4135:
                    goalX = 9600;
                    scriptPos += 1;
                    break;
                case 4136:
                    goalY = 19200;
                    goalX = 19200;
                    scriptPos += 1;
                    break;
                case 4137:
                    goalY = 19200;
                    scriptPos += 1;
                    break;
                case 4138:
                    goalY = 19200;
                    goalX = -19200;
                    scriptPos += 1;
                    break;
                case 4139:
                    goalX = -9600;
                    scriptPos += 1;
                    break;
                case 4140:
                    goalY = -19200;
                    goalX = -19200;
                    scriptPos += 1;
                    break;
                default:
                {
                    // An unrecognised word is skipped, along with anything after it, up to the
                    // next word in 4096..4141. At least one word is always skipped, and the script
                    // then yields for this tick.
                    do {
                        scriptPos++;
                    } while (script[scriptPos] < 4096 || script[scriptPos] > 4141);
                }
            }
            scriptDone = true;
        }
        // For a unit placed by the CPU-turn branch, moveDone starts true, so the movement switch
        // is skipped and the circle placement below sets the goal.
        boolean moveDone = moveHandled;
        if (unit.isEngaged() && unit.team == Config.team) {
            // An engaged unit on Config.team faces its phase direction, and its goal is one step
            // that way: the two direction tables are scaled by 64. Thresholds of 0 mean it never
            // counts as arrived.
            int subDir = unit.phase;
            unit.sprite.lastAnimId = subDir;
            unit.sprite.facing = subDir;
            goalX = unit.position.x + GameFlow.rowValuesB[subDir] * 64;
            goalY = unit.position.z + GameFlow.formationTable[subDir] * 64;
            int limit = 0;
            int outcome = 0;
            maxDistance = limit;
            maxAngle = outcome;
        } else {
            // The loop repeats only when a branch switches mode and leaves moveDone false, so the
            // new mode computes its goal in the same tick.
            while (!moveDone) {
                switch (mode) {
                    case 0:
                        // Mode 0 only moves on to mode 1. The goal keeps whatever value the script
                        // left this tick, and mode 1 takes over next tick.
                        setMode(1);
                        moveDone = true;
                        break;
                    case 1:
                        goalX = unit.position.x;
                        goalY = unit.position.z;
                        maxDistance = (0);
                        maxAngle = 0;
                        moveDone = true;
                        break;
                    case 2: {
                        // Mode 2 chase. While the waitTicks countdown set by applyCommand or
                        // opcode 4124 runs, the unit follows car targetIndex, except in submode 1
                        // or when targetIndex is -1.
                        maxDistance = 10670;
                        maxAngle = 6593;
                        if (waitTicks != 0) {
                            waitTicks--;
                            if (subMode != 1) {
                                if (targetIndex != -1) {
                                    Position checkPos = RaceEngine.cars[targetIndex].position;
                                    goalX = checkPos.x;
                                    goalY = checkPos.z;
                                }
                            }
                            moveDone = true;
                            break;
                        }
                        if (RaceEngine.hasPendingPit) {
                            Unit car = RaceEngine.getSelectedCar();
                            // dY is this unit's z offset from the selected car, multiplied by
                            // getSideSign. dist is the distance to the active slot, in the same
                            // units as the thresholds below.
                            int dY = (unit.position.z - car.position.z) * RaceEngine.getSideSign();
                            int dist = unit.distanceTo(RaceEngine.activeSlot);
                            Point targetPos = Assets.scratchPoint;
                            // Submode 1 steers to the point opcode 4127 stored in maxY and minY
                            // until the unit's z reaches centerY, and then drops to submode 0.
                            if (subMode == 1) {
                                targetPos.x = maxY;
                                targetPos.y = minY;
                                if (unit.position.z >= Config.centerY)
                                    subMode = 0;
                            }
                            if (subMode != 1)
                                targetPos = car.interceptPoint(unit);
                            // A switch to actionState 4 further down is allowed only once raceTime
                            // is at least 20 and the unit is not in submode 1.
                            boolean isCarUnit = RaceEngine.raceTime >= 20 && subMode != 1;
                            // State choice: a dead unit, or one beyond 2073600 with dY positive,
                            // takes 2; one within 2073600 takes 3. Anything else, including a dist
                            // of exactly 2073600, goes to the team count.
                            if (unit.dead) {
                                actionState = 2;
                            } else if (dist > 2073600 && dY > 0) {
                                actionState = 2;
                            } else if (dist < 2073600) {
                                actionState = 3;
                                if (subMode != 2 && subMode != 1)
                                    subMode = 0;
                            } else {
                                // Counts teammates in states 3 and 4. myNotInClose is set when a
                                // state-3 teammate has a carGrid value larger than this unit's
                                // dist, and opNotInClose when a state-4 teammate has a smaller
                                // one.
                                int index = unit.team * 11;
                                int last = index + 11;
                                int opponentsClose = 0;
                                int teammatesClose = 0;
                                boolean myNotInClose = false;
                                boolean opNotInClose = false;
                                for (int i = index; i < last; i++) {
                                    Unit car2 = RaceEngine.cars[i];
                                    switch (car2.brain.actionState) {
                                        case 3:
                                        {
                                            if (!myNotInClose && RaceEngine.carGrid[i] > dist) myNotInClose = true;
                                            teammatesClose++;
                                            break;
                                        }
                                        case 4:
                                        {
                                            if (!opNotInClose && RaceEngine.carGrid[i] < dist) opNotInClose = true;
                                            opponentsClose++;
                                            break;
                                        }
                                        default:
                                        {
                                            break;
                                        }
                                    }
                                }
                                Flags route = RaceEngine.currentRoute;
                                // With neither of the route's low two flag bits set, the unit
                                // always takes state 3.
                                if ((route.flags & 1) == 0 && (route.flags & 2) == 0) {
                                    actionState = 3;
                                    subMode = 0;
                                } else {
                                    // The unit moves to 3 when no teammate is in 3, or when state
                                    // 4 outnumbers state 3 by more than one, unless it is already
                                    // in 4 with a closer state-4 teammate. It moves to 4 when
                                    // state 3 outnumbers state 4 by more than one and isCarUnit
                                    // holds. The check after that leaves only 3 or 4.
                                    if (actionState != 3 && (teammatesClose == 0 || opponentsClose > teammatesClose + 1)) {
                                        if (!opNotInClose || actionState != 4) {
                                            actionState = 3;
                                            subMode = 0;
                                        }
                                    } else if (isCarUnit && actionState != 4 && teammatesClose > opponentsClose + 1
                                            && (!myNotInClose || actionState != 3)) {
                                        actionState = 4;
                                        subMode = 0;
                                    }
                                    if (actionState != 3 && actionState != 4) {
                                        actionState = 3;
                                        subMode = 0;
                                    }
                                }
                            }
                            switch (actionState) {
                                case 2:
                                case 3:
                                    if (subMode == 0) {
                                        // opponentCheck is false beyond 2359296, and in a neutral
                                        // race also when there is no active slot or the selected
                                        // car's sprite flags have neither bit of 0xc00 set.
                                        boolean opponentCheck = ((RaceEngine.isNeutral() && (RaceEngine.activeSlot == -1
                                                || (RaceEngine.getSelectedCar().sprite.flags & 0xc00) == 0))
                                                || dist >= 2359296) ? false : true;
                                        // The && operators bind tighter than ||, so any one of
                                        // three cases triggers: opponentCheck within 331776, a
                                        // high random byte within 82944, or a very high random
                                        // byte within 331776.
                                        if (opponentCheck && dist < 331776
                                                || dist < 82944 && RaceEngine.randomByte() > 191
                                                || dist < 331776 && RaceEngine.randomByte() > 249) {
                                            targetPos.x = car.position.x;
                                            targetPos.y = car.position.z;
                                            // In a non-neutral race, the point becomes the
                                            // ActorController position jittered by up to two
                                            // 96-unit steps on each axis.
                                            if (RaceEngine.isNeutral() == false) {
                                                targetPos.x = ActorController.position.x + RaceEngine.randomRange(-2, 2) * 96;
                                                targetPos.y = ActorController.position.z + RaceEngine.randomRange(-2, 2) * 96;
                                            }
                                            subMode = 2;
                                        }
                                    } else if (subMode == 2) {
                                        needsHelp = true;
                                        subMode = 0;
                                    }
                                    goalX = targetPos.x;
                                    goalY = targetPos.y;
                                    // When far from the active slot, the goal is pushed away from
                                    // the first teammate in state 3 that is near this unit but far
                                    // from the active slot, by twice their position difference. A
                                    // teammate 100 to the left shifts goalX 200 to the right.
                                    if (dist > 2073600) {
                                        int index = unit.team * 11;
                                        int last = index + 11;
                                        for (int i = index; i < last; i++) {
                                            Unit car2 = RaceEngine.cars[i];
                                            if (car2.brain.actionState == 3 && unit.distanceTo(i) <= 1327104
                                                    && car2.distanceTo(RaceEngine.activeSlot) > 1327104) {
                                                int avoidX = unit.position.x - car2.position.x;
                                                int avoidY = unit.position.z - car2.position.z;
                                                goalX += avoidX << 1;
                                                goalY += avoidY << 1;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 4: {
                                    // In state 4 the goal takes the car's z only when the two x
                                    // positions are within 576 of each other. At an x gap of 600
                                    // the unit keeps its own z and only closes in x.
                                    goalX = car.position.x;
                                    int xDiff = car.position.x - unit.position.x;
                                    if (xDiff < 0) xDiff = -xDiff;
                                    if (xDiff < 576)
                                        goalY = car.position.z;
                                    else
                                        goalY = unit.position.z;
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            // With no pending pit, the unit follows the ActorController position,
                            // or its target point when stateId is 128 or 64 and position.y is
                            // non-zero.
                            if ((ActorController.stateId != 128 && ActorController.stateId != 64) || ActorController.position.y == 0) {
                                goalX = ActorController.position.x;
                                goalY = ActorController.position.z;
                            } else {
                                goalX = ActorController.targetX;
                                goalY = ActorController.targetY;
                            }
                        }
                        // Every mode 2 path ends with the standard thresholds, overriding any left
                        // by the script.
                        maxDistance = 10670;
                        maxAngle = 6593;
                        moveDone = true;
                        break;
                    }
                    case 3:
                        // Mode 3 sets a goal only while raceStatus is 4; otherwise the previous
                        // goal stays.
                        if (RaceEngine.raceStatus == 4) {
                            subModeSwitch:
                            switch (subMode) {
                                case 0:
                                case 7:
                                    returnToBase();
                                    break;
                                case 1:
                                {
                                    Unit targetCar;
                                    if (!unit.dead) {
                                        if (stateTicks >= 50)
                                            subMode = 5;
                                        Point checkPos = scratchPoint1;
                                        checkPos.x = -181;
                                        checkPos.y = -181;
                                        targetCar = findTargetAt(checkPos, 1320201);
                                        if (targetCar == null && stateTicks >= 5) {
                                            checkPos.x = 0;
                                            checkPos.y = -256;
                                            targetCar = findTargetAt(checkPos, 586756);
                                        }
                                        if (targetCar == null && stateTicks >= 8) {
                                            checkPos.x = 181;
                                            checkPos.y = -181;
                                            targetCar = findTargetAt(checkPos, 329476);
                                        }
                                        if (targetCar != null) {
                                            moveTowardUnit(targetCar, -1);
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                {
                                    Unit targetCar;
                                    if (!unit.dead) {
                                        if (stateTicks >= 50)
                                            subMode = 5;
                                        Point checkPos = scratchPoint1;
                                        checkPos.x = 0;
                                        checkPos.y = -256;
                                        targetCar = findTargetAt(checkPos, 1320201);
                                        if (targetCar == null) {
                                            checkPos.x = -181;
                                            checkPos.y = -181;
                                            if (stateTicks >= 8) {
                                                targetCar = findTargetAt(checkPos, 586756);
                                                if (targetCar == null) {
                                                    checkPos.x = 181;
                                                    targetCar = findTargetAt(checkPos, 586756);
                                                }
                                            } else {
                                                targetCar = findTargetAt(checkPos, 329476);
                                                if (targetCar == null) {
                                                    checkPos.x = 181;
                                                    targetCar = findTargetAt(checkPos, 329476);
                                                }
                                            }
                                            if (targetCar == null)
                                                break;
                                        }
                                        moveTowardUnit(targetCar, -1);
                                    }
                                    break;
                                }
                                case 3:
                                {
                                    Unit targetCar;
                                    if (!unit.dead) {
                                        if (stateTicks >= 50)
                                            subMode = 5;
                                        Point checkPos = scratchPoint1;
                                        checkPos.x = 181;
                                        checkPos.y = -181;
                                        targetCar = findTargetAt(checkPos, 1320201);
                                        if (targetCar == null && stateTicks >= 5) {
                                            checkPos.x = 0;
                                            checkPos.y = -256;
                                            targetCar = findTargetAt(checkPos, 586756);
                                        }
                                        if (targetCar == null && stateTicks >= 8) {
                                            checkPos.x = -181;
                                            checkPos.y = -181;
                                            targetCar = findTargetAt(checkPos, 329476);
                                        }
                                        if (targetCar != null) {
                                            moveTowardUnit(targetCar, -1);
                                        }
                                    }
                                    break;
                                }
                                case 4:
                                {
                                    // The first tick of submode 4 marks the unit actionState 11
                                    // with no target car (actionArg -1), which selects the heading
                                    // probe below.
                                    if (stateTicks == 0) {
                                        actionState = 11;
                                        actionArg = -1;
                                    }
                                    if (actionArg == -1) {
                                        if (unit.aim.x == 0 && unit.aim.y == 0) {
                                            break;
                                        }
                                        // probe one step ahead in the current heading
                                        switch (unit.sprite.lastAnimId) {
                                            case -1:
                                                // With no heading, the labelled break leaves the
                                                // submode switch entirely, and the goal is
                                                // unchanged.
                                                break subModeSwitch;
                                            case 0:
                                                scratchPoint1.x = 0;
                                                scratchPoint1.y = -256;
                                                break;
                                            case 1:
                                                scratchPoint1.x = 181;
                                                scratchPoint1.y = -181;
                                                break;
                                            case 2:
                                                scratchPoint1.x = 256;
                                                scratchPoint1.y = 0;
                                                break;
                                            case 3:
                                                scratchPoint1.x = 181;
                                                scratchPoint1.y = 181;
                                                break;
                                            case 4:
                                                scratchPoint1.x = 0;
                                                scratchPoint1.y = 256;
                                                break;
                                            case 5:
                                                scratchPoint1.x = -181;
                                                scratchPoint1.y = 181;
                                                break;
                                            case 6:
                                                scratchPoint1.x = -256;
                                                scratchPoint1.y = 0;
                                                break;
                                            case 7:
                                                scratchPoint1.x = -181;
                                                scratchPoint1.y = -181;
                                                break;
                                            default:
                                                break;
                                        }
                                        scratchPoint2.x = unit.position.x;
                                        scratchPoint2.y = unit.position.z;
                                        int unitCount;
                                        // Dead units and state-3 units in the returned list are
                                        // counted. When they do not make up the whole list, the
                                        // entry at position champCount becomes the blocking
                                        // target.
                                        if ((unitCount = unit.findUnits(scratchPoint1, scratchPoint2, 1327104)) != 0) {
                                            Unit[] champArray = Unit.allUnits;
                                            int champCount = 0;
                                            for (int i = 0; i < unitCount; i++) {
                                                if (champArray[i].dead || champArray[i].state == 3) {
                                                    champCount++;
                                                }
                                            }
                                            if (champCount != unitCount)
                                                moveTowardUnit(champArray[champCount], -1);
                                        }
                                        break;
                                    }
                                    moveTowardUnit(RaceEngine.cars[actionArg], -1);
                                    break;
                                }
                                case 5:
                                {
                                    // Submode 5 returns home as soon as nextTargets holds a valid
                                    // index for this slot. Otherwise it follows the car returned
                                    // by findTargetSlot.
                                    int followIndex = RaceEngine.nextTargets[unit.index % 11];
                                    if (GameFlow.isValidIndex(followIndex)) {
                                        subMode = 0;
                                        returnToBase();
                                        break;
                                    }
                                    int result = unit.findTargetSlot(tmpIndex, true, false);
                                    if (GameFlow.isValidIndex(result)) {
                                        Position checkPos = RaceEngine.cars[result].position;
                                        goalX = checkPos.x;
                                        goalY = checkPos.z;
                                    }
                                    break;
                                }
                                case 6:
                                    // Like submode 0, but the goal is never allowed behind centerY
                                    // in z.
                                    returnToBase();
                                    if (goalY < Config.centerY)
                                        goalY = Config.centerY;
                                    break;
                                default:
                                    // Any other submode is treated as 5.
                                    subMode = 5;
                                    break;
                            }
                        }
                        moveDone = true;
                        break;
                    case 4: {
                        // On the first tick of mode 4, a target of -2, or no queued car for the
                        // target or for slot 0, sends the unit to mode 2 in the same tick.
                        // Otherwise actionState 5 records the followed car in actionArg.
                        if (stateTicks == 0) {
                            minX = 0;
                            if (unit.targetUnit == -2) {
                                setMode(2);
                                moveDone = false;
                                break;
                            }
                            int carSlot;
                            if ((carSlot = RaceEngine.queueCars[unit.targetUnit]) == -1)
                                carSlot = RaceEngine.queueCars[0];
                            if (carSlot == -1) {
                                setMode(2);
                                moveDone = false;
                                break;
                            }
                            actionState = 5;
                            actionArg = carSlot;
                        }
                        // The wait started by opcode 4098 on another controller: minX keeps
                        // counting up until the unit reaches that goal, then resets to 0.
                        if (minX != 0) {
                            if (!inRange) {
                                minX++;
                                moveDone = true;
                                break;
                            }
                            minX = 0;
                        }
                        // An attackOnly chase ends once the followed car leaves actionState 13.
                        // applyCommand(8, 0) loads the fallback script and mode 1, and the goal is
                        // left as it was this tick.
                        if (RaceEngine.cars[actionArg].brain.actionState != 13 && attackOnly) {
                            applyCommand(8, 0);
                            moveDone = true;
                        } else {
                            Position checkPos = RaceEngine.cars[actionArg].position;
                            goalX = checkPos.x;
                            if (pathBlocked) {
                                if (checkPos.z >= Config.centerY - 1440)
                                    goalY = checkPos.z;
                                else {
                                    pathBlocked = false;
                                    goalY = checkPos.z + getOffset(actionArg);
                                }
                            } else
                                goalY = checkPos.z + getOffset(actionArg);
                            maxDistance = 10670;
                            maxAngle = 6593;
                            moveDone = true;
                        }
                        break;
                    }
                    case 5:
                        // Mode 5 marks the unit actionState 13, which chasers check through
                        // attackOnly. It then bounces the unit off the field edges based on its
                        // current heading.
                        if (stateTicks == 0) {
                            actionState = 13;
                        }
                        if (unit.sprite.lastAnimId != -1) {
                            int unitX = unit.position.x;
                            int unitY = unit.position.z;
                            int direction = unit.sprite.lastAnimId;
                            // Beyond ±7200 in x, a unit heading straight at the edge is sent
                            // across to the far x. A unit heading diagonally into the edge goes to
                            // x ±7104 and z -19200.
                            if (unitX > 7200) {
                                if (direction == 2)
                                    goalX = -9600;
                                else if (direction == 1 ||
                                        direction == 3) {
                                    goalX = 7104;
                                    goalY = -19200;
                                }
                            } else if (unitX < -7200) {
                                if (direction == 6)
                                    goalX = 9600;
                                else if (direction == 7 ||
                                        direction == 5) {
                                    goalX = -7104;
                                    goalY = -19200;
                                }
                            } else if ((unitY > Config.centerY + 2016 &&
                                    direction == 4) ||
                                    (unitY > Config.centerY + 4320)) {
                                goalY = -19200;
                            } else if (unitY < -17184) {
                                goalY = Config.centerY + 4320;
                            }
                        }
                        moveDone = true;
                        break;
                    case 6:
                        // Mode 6 copies the ActorController target only on its first tick, so
                        // later moves of that target are ignored.
                        if (stateTicks == 0) {
                            goalX = ActorController.targetX;
                            goalY = ActorController.targetY;
                            maxDistance = 10670;
                            maxAngle = 6593;
                        }
                        moveDone = true;
                        break;
                    case 7:
                        // Mode 7: submode 0 runs the drop through initFromFlags, submode 1 waits
                        // on chooseFleeSlot, and submodes 2..5 pick a sideways move. Both helpers
                        // always return true, so this mode never re-runs the loop.
                        switch (subMode) {
                            case 0:
                                moveDone = initFromFlags();
                                break;
                            case 1:
                            {
                                int selectedCar = chooseTarget(false);
                                int distToTarget = -1;
                                if (GameFlow.isValidIndex(selectedCar)) {
                                    distToTarget = unit.distanceTo(selectedCar);
                                }
                                moveDone = chooseFleeSlot(distToTarget);
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            {
                                // With no target, distToTarget is -1. That passes the < checks, so
                                // submodes 2 and 3 still step sideways, and submode 5 can still
                                // start a pass; the direction adjustment below needs a real
                                // target.
                                int targetIdx = chooseTarget(false);
                                Unit targetCar = null;
                                int distToTarget = -1;
                                if (GameFlow.isValidIndex(targetIdx)) {
                                    distToTarget = unit.distanceTo(targetIdx);
                                    targetCar = RaceEngine.cars[targetIdx];
                                }
                                maxDistance = 10670;
                                maxAngle = 6593;
                                chooseFleeSlot(distToTarget);
                                if (!fleeing) {
                                    int selectedDirection = -1;
                                    switch (subMode) {
                                        case 2:
                                            if (distToTarget < 7225344) {
                                                selectedDirection = 2;
                                            }
                                            break;
                                        case 3:
                                            if (distToTarget < 7225344) {
                                                selectedDirection = 6;
                                            }
                                            break;
                                        case 4:
                                            // Submode 4 holds position unless the target is close,
                                            // and then steps away from the target's side.
                                            goalX = unit.position.x;
                                            goalY = unit.position.z;
                                            if (distToTarget < 3686400) {
                                                Position comparePos = RaceEngine.cars[targetIdx].position;
                                                if (comparePos.x >= unit.position.x) {
                                                    selectedDirection = 6;
                                                } else {
                                                    selectedDirection = 2;
                                                }
                                            }
                                            break;
                                        case 5:
                                        {
                                            int freeSlot;
                                            // The random draw must be below 2 and findFreeSlot
                                            // must find a receiver before a pass is started.
                                            if (distToTarget < 921600 && RaceEngine.randomRange(0, 2) < 2
                                                    && (freeSlot = findFreeSlot()) != -2) {
                                                fleeing = true;
                                                fleeIndex = freeSlot;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    if (selectedDirection != -1) {
                                        if (distToTarget != -1) {
                                            int ownDirection = unit.sprite.lastAnimId;
                                            // Against an active target, a differing own heading
                                            // wins. Otherwise the direction is rotated by two
                                            // steps and flipped to its opposite when that points
                                            // toward the target in z. Starting from 2 with the
                                            // target heading 1, it rotates to 4, and if the unit's
                                            // z is at most the target's it flips to 0. A target
                                            // heading 0 or 4 prevents any rotation.
                                            if (targetCar.isActive()) {
                                                if (ownDirection != selectedDirection && ownDirection != -1) {
                                                    selectedDirection = ownDirection;
                                                } else {
                                                    int targetSelectedDirection = targetCar.sprite.lastAnimId;
                                                    // the rotated direction is kept even when no flip follows
                                                    if (targetSelectedDirection != 0 && targetSelectedDirection != 4
                                                            && (((selectedDirection = (selectedDirection + 1 & 7) + 1 & 7) == 7
                                                            || selectedDirection == 0 || selectedDirection == 1)
                                                            && unit.position.z >= targetCar.position.z
                                                            || (selectedDirection == 5 || selectedDirection == 4
                                                            || selectedDirection == 3)
                                                            && unit.position.z <= targetCar.position.z)) {
                                                        selectedDirection = selectedDirection + 4 & 7;
                                                    }
                                                }
                                            } else if (ownDirection != -1
                                                    && (ownDirection == 2 || ownDirection == 6)
                                                    && selectedDirection == (ownDirection + 4 & 7)) {
                                                int flipped = selectedDirection + 4 & 7;
                                                if (flipped != 7 && flipped != 6 && flipped != 5) {
                                                    selectedDirection = flipped + 1 & 7;
                                                } else {
                                                    selectedDirection = flipped + 7 & 7;
                                                }
                                            } else if (ownDirection != 2 && ownDirection != 6
                                                    && ownDirection != -1 && ownDirection != 4) {
                                                selectedDirection = ownDirection;
                                            }
                                        }
                                        // One step in the chosen direction through the shared
                                        // direction tables scaled by 64, the same as the
                                        // engaged-unit case.
                                        goalX = unit.position.x + GameFlow.rowValuesB[selectedDirection] * 64;
                                        goalY = unit.position.z + GameFlow.formationTable[selectedDirection] * 64;
                                    }
                                }
                                moveDone = true;
                                break;
                            }
                            default:
                                moveDone = initFromFlags();
                                break;
                        }
                        break;
                    case 8:
                        switch (subMode) {
                            case 0:
                            {
                                // Mode 8 run. goForFlag holds the result of isBlocked, and
                                // isFriendly picks the default direction 0 for Config.team or 4
                                // for the other team.
                                boolean isFriendly = (unit.team == Config.team);
                                boolean goForFlag = unit.isBlocked();
                                int posY = unit.position.z;
                                if (posY < 0) posY = -posY;
                                // In an auto race, once |z| exceeds 14400 the unit aims at twice
                                // its own z, which keeps it moving outward on its current side.
                                if (RaceEngine.isAutoRace && posY > 14400) {
                                    goalX = unit.position.x;
                                    goalY = unit.position.z << 1;
                                    maxDistance = 0;
                                    maxAngle = 0;
                                    moveDone = true;
                                    break;
                                }
                                int nearest = chooseTarget(true);
                                // The default direction comes from Steering when retreating, from
                                // the sign of x when blocked, and otherwise from the team.
                                int selectedDirection = unit.isRetreating() ? Steering.pickDirection()
                                        : goForFlag ? (unit.position.x > 0 ? 2 : 6) : isFriendly ? 0 : 4;
                                if (nearest != -1 && !goForFlag && !unit.isRetreating()) {
                                    int carIndex = unit.getDirectionTo(nearest);
                                    int distance = unit.distanceTo(nearest);
                                    // Close to the nearest opponent, a random draw scaled by the
                                    // unit's speed-table entry and shifted right by 8 may raise
                                    // needsHelp. A smaller scale makes it more likely.
                                    if (distance < 331776 &&
                                            ((RaceEngine.randomRange(0, 1000) * Unit.scales[unit.stats.speedIndex]) >> 8) < 500) {
                                        needsHelp = true;
                                    }
                                    // Opponents on certain sides make the unit cut diagonally. The
                                    // direction sets differ for Config.team and for the other
                                    // team.
                                    if (isFriendly == false) {
                                        if (carIndex == 6 || carIndex == 5) {
                                            selectedDirection = 3;
                                        } else if (carIndex == 3 || carIndex == 2) {
                                            selectedDirection = 5;
                                        }
                                    } else {
                                        if (carIndex == 6 || carIndex == 7) {
                                            selectedDirection = 1;
                                        } else if (carIndex == 1 || carIndex == 2) {
                                            selectedDirection = 7;
                                        }
                                    }
                                }
                                if (goForFlag == false) {
                                    // Beyond ±7104 in x, a direction pointing further toward that
                                    // edge is replaced with the team's straight-ahead direction.
                                    // Blocked units are exempt.
                                    if (selectedDirection > 0 && selectedDirection < 4 && unit.position.x > 7104) {
                                        selectedDirection = isFriendly ? 0 : 4;
                                    }
                                    if (selectedDirection > 4 && unit.position.x < -7104) {
                                        selectedDirection = isFriendly ? 0 : 4;
                                    }
                                }
                                goalX = unit.position.x + GameFlow.rowValuesB[selectedDirection] * 64;
                                goalY = unit.position.z + GameFlow.formationTable[selectedDirection] * 64;
                                maxDistance = 0;
                                maxAngle = 0;
                                moveDone = true;
                                break;
                            }
                            case 1:
                                // Submode 1 waits until opcode 4126's goal is reached with
                                // actionState 12, or until the unit retreats. It then re-runs this
                                // mode in submode 0 on the same tick.
                                if ((inRange && actionState == 12) ||
                                        unit.isRetreating()) {
                                    subMode = 0;
                                    moveDone = false;
                                } else {
                                    moveDone = true;
                                }
                                break;
                            default:
                                moveDone = true;
                                break;
                        }
                        break;
                    case 9:
                        // Mode 9 moves only opponents with a queued car that has a heading. They
                        // track that car's x and keep their own z, with zero thresholds.
                        // Everything else keeps the script's goal.
                        if (unit.team != Config.team && unit.targetUnit != -2
                                && RaceEngine.cars[RaceEngine.queueCars[unit.targetUnit]].sprite.lastAnimId != -1) {
                            goalX = RaceEngine.cars[RaceEngine.queueCars[unit.targetUnit]].position.x;
                            goalY = unit.position.z;
                            maxDistance = 0;
                            maxAngle = 0;
                        }
                        moveDone = true;
                        break;
                    case 10:
                    {
                        // Local copies of the zone bounds. The helpers called below also read the
                        // fields directly.
                        int minLimitX = minX;
                        int maxLimitX = maxX;
                        int maxLimitY = maxY;
                        int minLimitY = minY;
                        // While waitTicks runs, the unit follows car targetIndex and skips all
                        // zone logic.
                        if (waitTicks != 0) {
                            waitTicks--;
                            Position checkPos = RaceEngine.cars[targetIndex].position;
                            goalX = checkPos.x;
                            goalY = checkPos.z;
                        } else {
                            // actionState 6 marks a zone defender. The inner loop lets submode 0
                            // fall into 1, and 1 into 2, within a single tick.
                            actionState = 6;
                            boolean needsTargeting = true;
                            while (needsTargeting) {
                                needsTargeting = false;
                                switch (subMode) {
                                    case 0:
                                        targetIndex = -1;
                                        subMode = 1;
                                        actionArg = -1;
                                        needsTargeting = true;
                                        break;
                                    case 1:
                                    {
                                        // The queued car inside the zone with the smallest z,
                                        // together with the nearest opponent near the zone, decide
                                        // between taking a car (submode 2) and guarding a spot.
                                        targetIndex = pickClosestAlly();
                                        boolean isAlly = scanNearbyTargets();
                                        int teamCar = chosenTarget.x;
                                        if (isAlly) {
                                            // A nearest opponent who is a receiver inside the zone
                                            // is left alone only when the zone car is unowned or
                                            // owned by this unit; the unit then switches to that
                                            // car.
                                            if (targetIndex != -1 && (RaceEngine.carOwners[targetIndex] == unit.index
                                                    || RaceEngine.carOwners[targetIndex] == -1)) {
                                                subMode = 2;
                                                needsTargeting = true;
                                                break;
                                            }
                                            Position safePos = RaceEngine.cars[teamCar].position;
                                            goalX = safePos.x;
                                            goalY = safePos.z;
                                        } else if (targetIndex != -1) {
                                            subMode = 2;
                                            needsTargeting = true;
                                            break;
                                        } else if (teamCar != -1) {
                                            Position safePos = RaceEngine.cars[teamCar].position;
                                            goalX = safePos.x;
                                            goalY = safePos.z;
                                        } else {
                                            // With nothing to cover, the unit stands at the zone
                                            // centre. Integer division truncates toward zero.
                                            goalX = (minLimitX + maxLimitX) / 2;
                                            goalY = (minLimitY + maxLimitY) / 2;
                                        }
                                        // Whichever goal was chosen is clamped into the zone box.
                                        if (goalX < minLimitX) {
                                            goalX = minLimitX;
                                        } else if (goalX > maxLimitX) {
                                            goalX = maxLimitX;
                                        }
                                        if (goalY > maxLimitY) {
                                            goalY = maxLimitY;
                                        } else if (goalY < minLimitY) {
                                            goalY = minLimitY;
                                        }
                                        maxDistance = 10670;
                                        maxAngle = 6593;
                                        actionArg = -1;
                                        break;
                                    }
                                    case 2:
                                    {
                                        // Outside ActorController.stateId 2, the unit drops the
                                        // car once it leaves the zone box, falling back to submode
                                        // 1 or, for attackOnly, to the default script.
                                        if (ActorController.stateId != 2) {
                                            boolean continueChasing = false;
                                            if (GameFlow.isValidIndex(targetIndex)) {
                                                Position checkPos = RaceEngine.cars[targetIndex].position;
                                                int targetX = checkPos.x;
                                                int targetY = checkPos.z;
                                                if (targetX <= maxLimitX && targetX >= minLimitX
                                                        && targetY <= maxLimitY && targetY >= minLimitY)
                                                    continueChasing = true;
                                            }
                                            if (continueChasing == false) {
                                                if (attackOnly) {
                                                    applyCommand(8, 0);
                                                } else {
                                                    subMode = 1;
                                                }
                                                break;
                                            }
                                            if (RaceEngine.cars[targetIndex].brain.actionState != 13 && attackOnly) {
                                                applyCommand(8, 0);
                                                break;
                                            }
                                            // recheck ownership every eighth tick
                                            if ((stateTicks & 8) != ((stateTicks + 1) & 8)
                                                    && RaceEngine.carOwners[targetIndex] != unit.index
                                                    && RaceEngine.carOwners[targetIndex] != -1) {
                                                targetIndex = pickClosestAlly();
                                                // The unit changes back to guarding only when the
                                                // fresh pick is in the zone, owned by another unit,
                                                // and the nearest opponent is a receiver inside the
                                                // zone.
                                                if (scanNearbyTargets() && RaceEngine.carOwners[targetIndex] != -1
                                                        && RaceEngine.carOwners[targetIndex] != unit.index) {
                                                    subMode = 1;
                                                    break;
                                                }
                                            }
                                        }
                                        // In mode 10 the unit trails the car by getOffset in +z.
                                        Position safePos = RaceEngine.cars[targetIndex].position;
                                        goalX = safePos.x;
                                        goalY = safePos.z + getOffset(targetIndex);
                                        actionArg = targetIndex;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        moveDone = true;
                        break;
                    }
                    case 11:
                    {
                        int minLimitX = minX;
                        int maxLimitX = maxX;
                        int maxLimitY = maxY;
                        int minLimitY = minY;
                        // Mode 11 zone variant. Its rules differ from mode 10: a car whose pending
                        // index is -1 is also taken, and an unowned spot is chosen from the pit
                        // cars.
                        if (waitTicks != 0) {
                            waitTicks--;
                            Position safePos = RaceEngine.cars[targetIndex].position;
                            goalX = safePos.x;
                            goalY = safePos.z;
                        } else {
                            boolean needsTargeting = true;
                            actionState = 6;
                            while (needsTargeting) {
                                needsTargeting = false;
                                switch (subMode) {
                                    case 0:
                                        targetIndex = -1;
                                        subMode = 1;
                                        actionArg = -1;
                                        needsTargeting = true;
                                        break;
                                    case 1:
                                    {
                                        targetIndex = pickClosestAlly();
                                        // The car is taken when it is unowned, owned by this unit,
                                        // or has no pending index.
                                        if (targetIndex != -1 && (RaceEngine.carOwners[targetIndex] == unit.index
                                                || RaceEngine.carOwners[targetIndex] == -1
                                                || RaceEngine.pendingIndexes[RaceEngine.cars[targetIndex].targetUnit] == -1)) {
                                            subMode = 2;
                                            needsTargeting = true;
                                            break;
                                        }
                                        nearestPair.x = -1;
                                        nearestPair.y = -1;
                                        int bestPos = 17280;
                                        // bestPos starts at 17280, so pit cars at or beyond that z
                                        // are ignored. y can only be set while a car beats the
                                        // running best, and only if it is owned by another unit
                                        // and has a pending index; the last such car wins.
                                        for (int i = 0; i != 4; i++) {
                                            int picked = RaceEngine.pitCars[i];
                                            if (picked != -1) {
                                                int carPos = RaceEngine.cars[picked].position.z;
                                                short carOwner = RaceEngine.carOwners[picked];
                                                if (carPos < bestPos && carOwner != unit.index && carOwner != -1
                                                        && RaceEngine.pendingIndexes[RaceEngine.cars[picked].targetUnit] != -1) {
                                                    nearestPair.y = picked;
                                                }
                                                if (carPos < bestPos) {
                                                    nearestPair.x = picked;
                                                    bestPos = carPos;
                                                }
                                            }
                                        }
                                        int targetCar = nearestPair.y;
                                        int teamCar = nearestPair.x;
                                        if (targetCar != -1) {
                                            Position safePos = RaceEngine.cars[targetCar].position;
                                            goalX = safePos.x;
                                            goalY = safePos.z;
                                            // A goal beyond maxY and outside the zone's x range is
                                            // redirected to the nearest opponent, but only when
                                            // scanNearbyTargets finds a receiver inside the zone.
                                            if (goalY > maxLimitY && (goalX < minLimitX || goalX > maxLimitX)
                                                    && scanNearbyTargets()) {
                                                Position newPos = RaceEngine.cars[chosenTarget.x].position;
                                                goalX = newPos.x;
                                                goalY = newPos.z;
                                            }
                                        } else if (targetIndex != -1) {
                                            subMode = 2;
                                            needsTargeting = true;
                                            break;
                                        } else if (teamCar != -1) {
                                            Position safePos = RaceEngine.cars[teamCar].position;
                                            goalX = safePos.x;
                                            goalY = safePos.z;
                                            if (goalY > maxLimitY && (goalX < minLimitX || goalX > maxLimitX)
                                                    && scanNearbyTargets()) {
                                                Position newPos = RaceEngine.cars[chosenTarget.x].position;
                                                goalX = newPos.x;
                                                goalY = newPos.z;
                                            }
                                        } else {
                                            // With nothing to cover, the unit stands at the zone's
                                            // x centre on its maxY edge.
                                            goalX = (minLimitX + maxLimitX) / 2;
                                            goalY = maxLimitY;
                                        }
                                        if (goalX < minLimitX) {
                                            goalX = minLimitX;
                                        } else if (goalX > maxLimitX) {
                                            goalX = maxLimitX;
                                        }
                                        if (goalY < minLimitY) {
                                            goalY = minLimitY;
                                        } else if (goalY > maxLimitY) {
                                            goalY = maxLimitY;
                                        }
                                        maxDistance = 10670;
                                        maxAngle = 6593;
                                        actionArg = -1;
                                        break;
                                    }
                                    case 2:
                                    {
                                        // Rechecks on ticks where stateTicks % 8 is 0, including
                                        // the mode's first tick. If none of this team's 11
                                        // carOwners entries equals targetIndex, the current target
                                        // is kept.
                                        if (ActorController.stateId != 2 && (stateTicks % 8) == 0) {
                                            int index = unit.team * 11;
                                            int last = index + 11;
                                            while (index != last && RaceEngine.carOwners[index] != targetIndex)
                                                index++;
                                            if (index == last) {
                                                break;
                                            }
                                            targetIndex = pickClosestAlly();
                                            if (targetIndex == -1) {
                                                if (attackOnly) {
                                                    applyCommand(8, 0);
                                                } else {
                                                    subMode = 1;
                                                }
                                                break;
                                            }
                                            if (RaceEngine.cars[targetIndex].brain.actionState != 13 && attackOnly) {
                                                applyCommand(8, 0);
                                                break;
                                            }
                                        }
                                        Position safePos = RaceEngine.cars[targetIndex].position;
                                        goalX = safePos.x;
                                        // Unlike mode 10, the cushion is subtracted here, so the
                                        // unit stands on the other z side of the car.
                                        goalY = safePos.z - getOffset(targetIndex);
                                        actionArg = targetIndex;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        moveDone = true;
                        break;
                    }
                    case 12:
                    {
                        // For the other team, slot 0 of the block follows the actor during stateId
                        // 32 and otherwise holds. The other slots hold x and never go behind the
                        // slot-0 car in z during 32, and otherwise follow the actor or its target.
                        if (unit.team != Config.team) {
                            if (unit.index % 11 == 0) {
                                if (stateTicks >= 0 && ActorController.stateId == 32) {
                                    goalX = ActorController.position.x;
                                    goalY = ActorController.position.z;
                                } else {
                                    goalX = unit.position.x;
                                    goalY = unit.position.z;
                                }
                            } else if (ActorController.stateId == 32) {
                                Position carPos = RaceEngine.cars[unit.team * 11].position;
                                goalX = unit.position.x;
                                if (carPos.z < unit.position.z) {
                                    goalY = carPos.z;
                                } else {
                                    goalY = unit.position.z;
                                }
                            } else if (ActorController.stateId != 64) {
                                goalX = ActorController.position.x;
                                goalY = ActorController.position.z;
                            } else {
                                goalX = ActorController.targetX;
                                goalY = ActorController.targetY;
                            }
                            moveDone = true;
                        } else if (unit.index % 11 != 0 && ActorController.stateId != 32) {
                            setMode(3);
                            moveDone = false;
                        } else {
                            // The own-team slot 0, or any own-team unit during stateId 32, holds
                            // still when not the online owner. During 32 it heads straight to
                            // centerY + 2880 with zero thresholds; otherwise it follows the
                            // actor's target.
                            if (!RaceEngine.isOnlineOwner()) {
                                goalX = unit.position.x;
                                goalY = unit.position.z;
                            } else if (ActorController.stateId == 32) {
                                goalX = unit.position.x;
                                goalY = Config.centerY + 2880;
                                maxDistance = 0;
                                maxAngle = 0;
                            } else {
                                goalX = ActorController.targetX;
                                goalY = ActorController.targetY;
                            }
                            moveDone = true;
                        }
                        break;
                    }
                    case 13:
                    {
                        // Stands 288 to the -x side of this team's slot-0 car.
                        Position carPos = RaceEngine.cars[unit.team * 11].position;
                        goalX = carPos.x - 288;
                        goalY = carPos.z;
                        maxDistance = 10670;
                        maxAngle = 6593;
                        moveDone = true;
                        break;
                    }
                    case 14:
                    {
                        int carIndex;
                        // Mode 14 watches the active slot while a pit is pending, or otherwise the
                        // focused slot. An invalid index or a car less than 288 past centerY sends
                        // the unit to mode 2 in the same tick.
                        if (GameFlow.isValidIndex(carIndex = RaceEngine.hasPendingPit ?
                                RaceEngine.activeSlot : ActorController.focusedSlot) == true) {
                            Position carPos = RaceEngine.cars[carIndex].position;
                            int carX = carPos.x;
                            int pitXDist = carX - Config.centerX;
                            if (pitXDist < 0)
                                pitXDist = -pitXDist;
                            boolean isNearPit = pitXDist < 1440;
                            int pitYDist = carPos.z - Config.centerY;
                            if (pitYDist >= 288) {
                                int idealDist = unit.position.x - carX;
                                if (idealDist < 0)
                                    idealDist = -idealDist;
                                // The unit mirrors the car in front of centerY unless the car is
                                // off-centre, less than 1440 past, and within 288 in x of the
                                // unit. A car 2000 past gives pitDistance 1440 after the cap, so
                                // goalY is centerY - 1440.
                                if (isNearPit || pitYDist >= 1440 || idealDist >= 288) {
                                    goalX = ActorController.position.x;
                                    int pitDistance = pitYDist;
                                    if (isNearPit && pitDistance < 288)
                                        pitDistance = 288;
                                    if (!isNearPit && pitDistance < 192) {
                                        pitDistance = 192;
                                    }
                                    if (pitDistance > 1440) {
                                        pitDistance = 1440;
                                    }
                                    goalY = Config.centerY - pitDistance;
                                    moveDone = true;
                                    break;
                                } else {
                                    setMode(2);
                                }
                            } else {
                                setMode(2);
                            }
                            moveDone = false;
                        } else {
                            setMode(2);
                            moveDone = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // A guard against modes that keep handing control to each other without setting
                // moveDone.
                if (++loopCounter >= 100) {
                    applyCommand(10, 0);
                }
            }
        }
        // CPU-turn placement overrides every goal above. z starts at lineDist, negated when
        // closing is odd or gameType is 1, then shifted 2016 to this team's side and offset by the
        // circle point. With lineDist 1000, closing 0 and gameType 0, an own-team unit gets goalY
        // = 3016 plus the circle point's y.
        if (moveHandled && RaceEngine.gameType != 2) {
            int sideOffset = 2016;
            goalY = RaceEngine.lineDist;
            // Java's % keeps the sign of its left operand, so a negative odd closing gives -1 and
            // does not negate.
            if (RaceEngine.closing % 2 == 1 ||
                    RaceEngine.gameType == 1)
                goalY = -goalY;
            if (unit.team != Config.team)
                sideOffset = -2016;
            goalX = GameFlow.circlePoints[aimOffset][0];
            goalY += sideOffset + GameFlow.circlePoints[aimOffset][1];
            maxDistance = (0);
            maxAngle = 0;
        }
        int dist1 = GameFlow.distanceSquared(unit.position.x, unit.position.z, goalX, goalY);
        // dist2 is the heading toward the goal, used below as an index into stateMasks alongside
        // lastAnimId.
        int dist2 = GameFlow.direction(goalX -
                unit.position.x, goalY - unit.position.z, false);
        inRange = (dist1 <= maxDistance);
        // idleCounter must exceed this value before the heading changes: 3 means at least four
        // ticks. Mode 3 with actionState 9 may turn every tick.
        int idle = 3;
        if (mode == 3 && actionState == 9) idle = 0;
        // Commands are chosen in priority order: a pass or flee, a help call, starting to move
        // when stopped, and then keeping or changing the current heading.
        if (fleeing) {
            unit.commandCode = TIMEOUTS[fleeIndex];
            unit.needsRepath = true;
        } else if (needsHelp) {
            unit.commandCode = 4112;
            unit.needsRepath = true;
        } else if (unit.sprite.lastAnimId == -1 && dist1 >
                maxDistance && idleCounter > idle) {
            idleCounter = 0;
            unit.commandCode = RaceEngine.stateMasks[dist2];
            unit.needsRepath = true;
        } else if (unit.sprite.lastAnimId != -1) {
            // In mode 9, own-team units other than index 0 send one heading command on the first
            // tick they arrive. maxX = 1 keeps that from repeating.
            if (mode == 9 && inRange && maxX != 1
                    && unit.team == Config.team && unit.index != 0) {
                maxX = 1;
                idleCounter = 0;
                unit.commandCode = RaceEngine.stateMasks[dist2];
                unit.needsRepath = true;
            } else if (dist1 <= maxAngle &&
                    (mode != 9 || unit.team != Config.team)) {
                idleCounter = 0;
                unit.commandCode = RaceEngine.stateMasks[unit.sprite.lastAnimId];
                unit.needsRepath = false;
            } else if (unit.sprite.lastAnimId != dist2 && idleCounter > idle) {
                unit.commandCode = RaceEngine.stateMasks[dist2];
                unit.needsRepath = true;
                idleCounter = 0;
            }
        }
        idleCounter++;
        stateTicks++;
    }

    /**
     * Every command clears the CPU-turn placement so it can be taken again. A human or focused
     * unit in mode 8 submode 1 ignores all commands.
     */
    final void applyCommand(int typeCommand, int commandIndex) {
        aimOffset = 0;
        moveHandled = false;
        if (unit.isHuman ||
                (ActorController.stateId == 8 && ActorController.focusedSlot == unit.index)) {
            if (mode == 8 && subMode == 1) {
                return;
            }
        }
        boolean myRoles = false;
        switch (typeCommand) {
            case 1:
                // Indexes below 5 pick a shared script. Higher indexes pick scriptsB for
                // Config.team and routeIndexes for opponents. The current position becomes both
                // the goal and the home spot used by returnToBase.
                if (commandIndex < 5) {
                    script = RaceEngine.scriptsA[commandIndex];
                } else if (Config.team == unit.team)
                    script = RaceEngine.scriptsB[commandIndex];
                else
                    script = RaceEngine.routeIndexes[commandIndex];
                scriptPos = 0;
                baseX = goalX = unit.position.x;
                baseY = goalY = unit.position.z;
                facingOffset = 384;
                attackOnly = false;
                pathBlocked = false;
                hasAlt = false;
                maxDistance = (10670);
                maxAngle = 6593;
                setMode(9);
                targetIndex = -1;
                waitTicks = 0;
                minX = 0;
                return;
            case 2:
                // Command 2 is ignored in mode 3. In mode 5 it is ignored while flag 0x80000 is
                // set, and otherwise it clears actionState and falls through to the fallback
                // script.
                if (mode == 3) return;
                if (ActorController.stateId == 2) {
                    if ((unit.flags & 0x80000) != 0)
                        unit.addFlag(0x80000);
                } else {
                    if (mode == 5) {
                        if ((unit.flags & 0x80000) != 0) {
                            return;
                        } else {
                            actionState = 0;
                        }
                    } else if (mode == 10 || mode == 11) {
                        // In modes 10 and 11, if the zone's closest car is in actionState 13 the
                        // unit keeps its mode and turns attackOnly. Otherwise myRoles adds a start
                        // delay to the fallback.
                        int ally = pickClosestAlly();
                        if (ally != -1) {
                            if (RaceEngine.cars[ally].brain.actionState == 13) {
                                attackOnly = true;
                                return;
                            }
                        }
                        myRoles = true;
                    } else if (mode == 4) {
                        // In mode 4, attackOnly is set either way. The unit stays on its chase
                        // while the followed car is in actionState 13, and otherwise falls back.
                        attackOnly = true;
                        if (RaceEngine.cars[actionArg].brain.actionState == 13) {
                            return;
                        }
                    }
                }
                break;
            case 3:
                // Commands 3, 6 and 7 load fixed shared scripts in mode 1. Command 7 is ignored
                // while pauseInput is set.
                script = RaceEngine.scriptsA[2];
                scriptPos = 0;
                setMode(1);
                return;
            case 4:
                // Like command 1's lookup, but without routeIndexes and with mode 6, which copies
                // the actor's target on its first tick.
                if (commandIndex < 5)
                    script = RaceEngine.scriptsA[commandIndex];
                else
                    script = RaceEngine.scriptsB[commandIndex];
                scriptPos = 0;
                setMode(6);
                return;
            case 5:
            // Commands 5 and 8 go straight to the fallback script below.
            case 8:
                break;
            case 6:
                script = RaceEngine.scriptsA[1];
                scriptPos = 0;
                setMode(1);
                return;
            case 7:
                if (RaceEngine.pauseInput) return;
                script = RaceEngine.scriptsA[3];
                scriptPos = 0;
                setMode(1);
                return;
            case 9:
                // Sends the unit to the actor's target point with zero thresholds. setMode(2) does
                // not touch the goal.
                goalX = ActorController.targetX;
                goalY = ActorController.targetY;
                maxDistance = (0);
                maxAngle = 0;
                setMode(2);
                return;
            default:
                // The same script lookup as command 1, but in mode 1 and without resetting the
                // home spot or the thresholds.
                if (commandIndex < 5)
                    script = RaceEngine.scriptsA[commandIndex];
                else if (Config.team == unit.team)
                    script = RaceEngine.scriptsB[commandIndex];
                else
                    script = RaceEngine.routeIndexes[commandIndex];
                scriptPos = 0;
                setMode(1);
                return;
        }
        // fall back to the team's default script
        if (unit.team != Config.team)
            script = RaceEngine.scriptsA[1];
        else {
            // An own-team unit that is neither human nor selected gets scriptsA[2]; a human or
            // selected one gets scriptsA[3].
            if (unit.isHuman == false && !unit.selected)
                script = RaceEngine.scriptsA[2];
            else
                script = RaceEngine.scriptsA[3];
        }
        // Clears the follow target and the countdown before the optional start delay is applied.
        targetIndex = -1;
        waitTicks = 0;
        scriptPos = 0;
        if (myRoles != false || attackOnly != false) {
            // The delay is consumed by modes 2, 10 and 11 once the script moves the unit into
            // them. attackOnly shortens it by 3.
            waitTicks = RaceEngine.randomRange(8, 12);
            if (attackOnly != false)
                waitTicks -= 3;
        }
        setMode(1);
    }

    /**
     * Any mode change restarts stateTicks at 0, so each branch's stateTicks == 0 setup runs on the
     * first tick of its mode. The goal and thresholds are left as they are.
     */
    public final void setMode(int newMode) {
        mode = newMode;
        blockTarget = -1;
        subMode = 0;
        stateTicks = 0;
        actionState = 0;
    }

    /**
     * Returns the queued car inside the zone box (inclusive bounds) with the smallest z, or -1
     * when none is inside. Because of the >= test, equal z values go to the later queue slot.
     */
    private final int pickClosestAlly() {
        int minLimitX = minX;
        int maxLimitX = maxX;
        int maxLimitY = maxY;
        int minLimitY = minY;
        int bestCar = -1;
        int bestY = 0;
        for (int i = 0; i < 4; i++) {
            int targetCar = RaceEngine.queueCars[i];
            if (targetCar != -1) {
                Position safePos = RaceEngine.cars[targetCar].position;
                int carPosX = safePos.x;
                int carPosY = safePos.z;
                if (carPosX <= maxLimitX && carPosX >=
                        minLimitX) {
                    if (carPosY <= maxLimitY && carPosY >=
                            minLimitY) {
                        if (bestCar == -1 || bestY >= carPosY) {
                            bestCar = targetCar;
                            bestY = carPosY;
                        }
                    }
                }
            }
        }
        return bestCar;
    }

    /** Nearest opponent still on his feet within r2 of the point 1 yd from the unit along dir
     *  (x256; dir.y negative = towards the goal attacked), or null. */
    private final Unit findTargetAt(Point dir, int r2) {
        int cx = unit.position.x + (dir.x * 288 >> 8);
        int cz = unit.position.z - unit.goalSign() * (dir.y * 288 >> 8);
        Unit best = null;
        int bestDist = r2 + 1;
        // XOR with 1 selects the other team's block of 11.
        int base = (unit.team ^ 1) * 11;
        for (int i = base; i < base + 11; i++) {
            Unit u = RaceEngine.cars[i];
            int d = GameFlow.distanceSquared(cx, cz, u.position.x, u.position.z);
            if (u.state != 3 && !u.selected && d < bestDist) {
                bestDist = d;
                best = u;
            }
        }
        return best;
    }

    /** Blocks target: runs into him. */
    private final void moveTowardUnit(Unit target, int slot) {
        blockTarget = target.index;
        unit.targetId = target.index;
        if (unit.priority == 0) {
            unit.priority = 1;
        }
        goalX = target.position.x;
        goalY = target.position.z;
        maxDistance = 0;
        maxAngle = 0;
    }

    /** Blocks the defender the play-caller assigned (RaceEngine.nextTargets), else goes to the base spot. */
    private final void returnToBase() {
        int target = RaceEngine.nextTargets[unit.index % 11];
        if (GameFlow.isValidIndex(target) && RaceEngine.cars[target].team != unit.team) {
            moveTowardUnit(RaceEngine.cars[target], -1);
            return;
        }
        blockTarget = -1;
        goalX = baseX;
        goalY = baseY;
        maxDistance = 10670;
        maxAngle = 6593;
    }

    /** Nearest opponent on his feet (carrier: only those not held up by a blocker), -1 none. */
    private final int chooseTarget(boolean carrier) {
        int best = -1;
        int bestDist = 0;
        int base = (unit.team ^ 1) * 11;
        for (int i = base; i < base + 11; i++) {
            Unit u = RaceEngine.cars[i];
            if (u.state == 3 || (carrier || u.isBlocked) && u.linked) {
                continue;
            }
            int d = unit.distanceTo(i);
            if (best == -1 || d < bestDist) {
                best = i;
                bestDist = d;
            }
        }
        return best;
    }

    /** QB read: throws (fleeing/fleeIndex) to an open receiver when the read time is over or a
     *  rusher (distance squared dist, -1 none) is close; under pressure with nobody open he scrambles. */
    private final boolean chooseFleeSlot(int dist) {
        if (!unit.selected || !RaceEngine.pendingRefresh) {
            return true;
        }
        boolean pressure = dist != -1 && dist < 921600;
        if (stateTicks < 12 && !pressure) {
            return true;
        }
        int slot = findFreeSlot();
        // An open receiver is thrown to under pressure, after 40 ticks, or on a random draw of 0.
        // Pressure with nobody open starts a scramble submode from 2 to 5. After 60 ticks pit slot
        // 0 is used when it is filled.
        if (slot != -2 && (pressure || stateTicks >= 40 || RaceEngine.randomRange(0, 7) == 0)) {
            fleeing = true;
            fleeIndex = slot;
        } else if (pressure && subMode == 1) {
            subMode = RaceEngine.randomRange(2, 5);
        } else if (stateTicks >= 60 && RaceEngine.pitCars[0] != -1) {
            fleeing = true;
            fleeIndex = 0;
        }
        return true;
    }

    /** Receiver number 0..3 with the most room to the nearest defender (at least 1.5 yd), -2 none. */
    private final int findFreeSlot() {
        int best = -2;
        int bestRoom = 186624;
        for (int i = 0; i < 4; i++) {
            int r = RaceEngine.pitCars[i];
            if (r == -1) {
                continue;
            }
            Unit receiver = RaceEngine.cars[r];
            if (receiver.state != 0 || unit.distanceTo(r) > unit.getRange() * unit.getRange()) {
                continue;
            }
            receiver.findTargetSlot(tmpIndex, true, false);
            if (tmpIndex[0] > bestRoom) {
                bestRoom = tmpIndex[0];
                best = i;
            }
        }
        return best;
    }

    /** QB drop: 3, 5 or 7 yards back by the flags (4096 short, 8192 deep), then the read. */
    private final boolean initFromFlags() {
        if (stateTicks == 0) {
            // Flag 4096 takes priority over 8192. With neither set the drop is 5 yards: 5 * 288 =
            // 1440, so goalY is centerY - goalSign * 1440.
            int yards = (unit.flags & 4096) != 0 ? 3 : (unit.flags & 8192) != 0 ? 7 : 5;
            goalX = unit.position.x;
            goalY = Config.centerY - unit.goalSign() * yards * 288;
            maxDistance = 10670;
            maxAngle = 6593;
        } else if (inRange || stateTicks > 40) {
            subMode = 1;
        }
        return true;
    }

    /** Cushion in z kept on receiver idx: more against a faster receiver. */
    private final int getOffset(int idx) {
        return 288 + (RaceEngine.cars[idx].rate(0, false) - unit.rate(0, false)) * 2;
    }

    /** Nearest opponent around the zone (into chosenTarget.x, -1 none); true if he is a receiver inside it. */
    private final boolean scanNearbyTargets() {
        chosenTarget.x = -1;
        boolean inside = false;
        int bestDist = 0;
        int base = (unit.team ^ 1) * 11;
        for (int i = base; i < base + 11; i++) {
            Position p = RaceEngine.cars[i].position;
            if (RaceEngine.cars[i].state == 3 || p.x < minX - 864 || p.x > maxX + 864 || p.z < minY - 864 || p.z > maxY + 864) {
                continue;
            }
            int d = unit.distanceTo(i);
            if (chosenTarget.x == -1 || d < bestDist) {
                bestDist = d;
                chosenTarget.x = i;
                inside = p.x >= minX && p.x <= maxX && p.z >= minY && p.z <= maxY && RaceEngine.cars[i].carState == 2;
            }
        }
        return inside;
    }

    /** Animation hook (command 16397): the ball holder hands off to teammate minX. */
    final void updateState() {
        if (unit.selected && GameFlow.isValidIndex(minX) && minX != unit.index && RaceEngine.cars[minX].team == unit.team) {
            RaceEngine.selectCar(minX);
            RaceEngine.finishPhase();
        }
    }

    /** The defender this blocker goes for, -1 none. */
    final int getPendingTarget() {
        return blockTarget;
    }

    /** Free to be given a spot (escort formation). */
    final boolean isIdleAtHome() {
        return mode == 1 || mode == 3 && blockTarget == -1 && (subMode == 0 || subMode == 6 || subMode == 7);
    }

    /** Base spot to hold (escort formation slot, kick fielding spot). */
    final void setGoal(int x, int z, int slot) {
        baseX = goalX = x;
        baseY = goalY = z;
        maxDistance = 10670;
        maxAngle = 6593;
    }
}
