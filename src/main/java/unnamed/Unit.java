package unnamed;

/**
 * A player on the field. Units 0..10 are team 0 (the user's side), 11..21 team 1.
 * The brain (AI) and the user drive a unit the same way: key masks go to
 * {@link #applyButtons(int)} (press) and {@link #faceTarget(int)} (release); the
 * per-frame {@link #resetAll()} runs the animation, moves the unit and settles
 * blocks, tackles, touchdowns and the sideline for the ball carrier.
 * Field axes: x lateral, y height, z downfield; 288 units = 1 yard.
 */
final class Unit {
    /** Tackle score factor by the tackler's rating (x/256): good tacklers get broken less. */
    static int[] speedRatings = {358, 333, 307, 282, 256, 230, 205, 179};
    /** Hard-hit factor by the tackler's rating (x/256). */
    static int[] brakeRatings = {179, 205, 230, 256, 282, 307, 333, 358};
    /** Move factor by the carrier's speed rating (x/256): fast runners juke more often. */
    static int[] scales = {358, 333, 307, 282, 256, 230, 205, 179};
    /** Result buffer of {@link #findUnits(Point, Point, int)}. */
    static Unit[] allUnits = new Unit[22];

    private static int[] scratch = new int[1];
    private static Point intercept = new Point();

    int index;
    int team;
    Position position;
    Position velocity;
    UnitController brain;
    AnimationPlayer sprite;
    Player stats;
    Slot slot;
    int flags;
    /** Role in the play: 1 blocker, 2 eligible receiver, 3 ball carrier, 4 QB/passer, 5 runner, 6 defence. */
    int carState;
    /** Body: 0 free, 1 in a block, 2 held by a tackler, 3 on the ground. */
    int state;
    /** Holds the ball. */
    boolean selected;
    /** Controlled by the user. */
    boolean isHuman;
    /** Selectable when the user switches players. */
    boolean active;
    /** Held up by a blocker. */
    boolean isBlocked;
    /** Knocked to the ground. */
    boolean dead;
    /** Committed to a dive or jump. */
    boolean locked;
    /** Stays on the ground when the huddle starts. */
    boolean attackOnly;
    /** Engaged (block or tackle) with unit linkId. */
    boolean linked;
    int linkId;
    /** Ticks the current tackle on this carrier has lasted. */
    int pendingCount;
    /** Tacklers in contact this frame (cleared by RaceEngine every frame). */
    int ticksLeft;
    /** The carrier has the ball secured and can be tackled. */
    boolean offsetCleared;
    /** Contact point of a tackle, (0,0) = none. */
    Position homePoint;
    /** Requested direction as a vector x256 (0,0 = standing). */
    Point aim;
    /** Direction 0..7 towards the unit engaged with. */
    int phase;
    /** Virtual keys from the brain; needsRepath = pressed (else released). */
    int commandCode;
    boolean needsRepath;
    /** Block kind 1/2/3 (left/centre/right) and slot from the assignment script. */
    int actionId;
    int targetSlot;
    /** Receiver number 0..3 covered or run, -2 none. */
    int targetUnit;
    /** Running direction for AnimationPlayer.speedX/speedY, -1 none. */
    int targetIndex;
    /** Brain command to run on the next frame (6 = ball gone: cover). */
    int actionCode;
    /** Blocking bookkeeping: 0 free, 1 going for targetId, 2 engaged, 3 special. */
    int priority;
    int targetId;
    /** Pursuing the ball carrier. */
    boolean chasing;
    /** Ticks before the unit can act again. */
    int cooldown;
    /** Catch rating at the moment the ball was thrown to this unit. */
    int capacity;
    /** First-down catches and the step they count by. */
    int pitEnd;
    int pitStep;

    private int queued;
    private int actionTicks;
    private int evadeTicks;
    private int downTicks;
    private int holdTicks;
    private int blockTicks;
    private int passSpeed;

    /** Creates (first time) or resets the unit for match slot i. */
    final void setUp(short i) {
        index = i;
        team = i / 11;
        if (position == null) {
            position = new Position();
            velocity = new Position();
            homePoint = new Position();
            aim = new Point();
            brain = new UnitController(this);
            sprite = new AnimationPlayer(this);
        }
        position.x = position.y = position.z = 0;
        pitEnd = 0;
        pitStep = 1;
        flags = 0;
        carState = 6;
        targetUnit = -2;
        selected = false;
        setControl(0);
    }

    // ----------------------------------------------------------------- per frame

    /** Per-frame update: input, animation, motion, blocks, tackles and the carrier's rules. */
    final void resetAll() {
        if (cooldown > 0) cooldown--;
        if (queued > 0) queued--;
        if (evadeTicks > 0) evadeTicks--;
        if (actionTicks > 0 && --actionTicks == 0 && !selected && !linked) {
            knockDown(12);
        }
        locked = actionTicks > 0;
        holdTicks = selected ? holdTicks + 1 : 0;
        offsetCleared = holdTicks > 2;
        if (index == 0) {
            RaceEngine.hasQbvAlt = selected && carState == 4; // the badges show the throw buttons while the user's passer holds the ball
        }
        active = (flags & 0x200) == 0 && state != 3;
        chasing = brain.mode == 2;
        if (actionCode != 0 && !selected) {
            brain.applyCommand(actionCode, 0);
        }
        actionCode = 0;
        if (!isHuman && commandCode != 0) {
            if (needsRepath) {
                applyButtons(commandCode);
            } else {
                faceTarget(commandCode);
            }
            commandCode = 0;
        }
        if (isHuman && selected && Camera.autoScroll && Config.viewMode != 1 && team == RaceEngine.playerSide
                && (RaceEngine.currentRoute.flags & 6) != 0) {
            action(0); // the user's punter or kicker kicks as soon as it holds the snap, with the meter's power and aim
        }
        sprite.runScript();

        boolean live = RaceEngine.raceStatus == 4 && RaceEngine.isNeutral();
        if (state == 3) {
            velocity.x = velocity.z = 0;
            if (--downTicks <= 0 && (!selected || !RaceEngine.isNeutral())) {
                state = 0;
                dead = false;
                attackOnly = false;
                sprite.restart(16);
            }
        } else if (actionTicks == 0) {
            int speed = 0;
            int d = sprite.lastAnimId;
            if (d != -1) {
                speed = 88 + rate(0, false) / 4;
                if (selected) speed -= speed >> 4;
                if (state == 1 || state == 2) speed >>= 2;
                if (evadeTicks > 0) speed += speed >> 2;
            }
            velocity.x = d == -1 ? 0 : GameFlow.rowValuesB[d] * speed >> 8;
            velocity.z = d == -1 ? 0 : GameFlow.formationTable[d] * speed >> 8;
        }
        int pace = RaceEngine.raceStatus == 4 && RaceEngine.waitingFlag ? RaceEngine.timeoutMs : 100; // slow motion
        position.x += velocity.x * pace / 100;
        position.z += velocity.z * pace / 100;
        if (position.y > 0 || velocity.y > 0) {
            position.y += velocity.y;
            velocity.y -= 18;
            if (position.y <= 0) {
                position.y = 0;
                velocity.y = 0;
            }
        }
        if (!live) {
            return;
        }
        if (linked) {
            updateLink();
        }
        if (selected) {
            updateCarrier();
        } else if (state != 3 && cooldown == 0 && !linked) {
            makeContact();
        }
    }

    /** Attack direction along z: -1 for the offence at the snap, +1 for the other team. */
    final int goalSign() {
        return team == RaceEngine.playerSide ? -1 : 1;
    }

    /** The carrier's rules: commit the play past the line, touchdown, sideline, tackled. */
    private void updateCarrier() {
        int gz = position.z * goalSign();
        if (RaceEngine.pendingRefresh && (position.z - Config.centerY) * goalSign() > 0) {
            RaceEngine.finishPhase();
        }
        if (isHuman && carState == 4 && holdTicks == 8 && RaceEngine.pitCount > 0 && !RaceEngine.waitActive
                && isPlayAllowed(RaceEngine.currentRoute.flagBits)) {
            RaceEngine.beginWait(); // the pass window: slow motion while the user picks a receiver
        }
        if (gz > 14400) {
            endPlay(4);
        } else if (position.x > 7680 || position.x < -7680 || gz < -17280) {
            endPlay(2);
        } else if (state == 3) {
            endPlay(1);
        }
    }

    /** Ends the play at this carrier's spot; a stop in his own end zone is a safety or touchback. */
    private void endPlay(int result) {
        if (result != 4 && position.z * goalSign() < -14400) {
            result = team == RaceEngine.playerSide ? 5 : 9;
        } else if (result == 1 && carState == 4) {
            result = 3; // a sack: the passer is down behind the line, the clock runs on and the loss counts as one
        }
        stopMoving();
        RaceEngine.setPhaseState(result, position.x, position.z);
    }

    /** A free unit meets the carrier (tackle) or, on the carrier's side, a defender (block). */
    private void makeContact() {
        if (!RaceEngine.hasPendingPit) {
            return;
        }
        Unit carrier = RaceEngine.getSelectedCar();
        if (carrier.team != team) {
            int reach = locked ? 186624 : 82944;
            if (!isBlocked && distanceTo(carrier.index) <= reach) {
                homePoint.x = position.x;
                homePoint.z = position.z;
                tackle(carrier);
            }
            return;
        }
        if (carState == 4 || brain.mode != 3 && brain.getPendingTarget() == -1) {
            return;
        }
        int other = (team ^ 1) * 11;
        for (int i = other; i < other + 11; i++) {
            Unit u = RaceEngine.cars[i];
            if (u.state == 0 && !u.linked && distanceTo(i) <= 82944) {
                linked = u.linked = true;
                linkId = i;
                u.linkId = index;
                state = u.state = 1;
                u.isBlocked = true;
                priority = 2;
                targetId = i;
                blockTicks = 0;
                return;
            }
        }
    }

    /** Resolves a tackle attempt on the carrier with RaceEngine.scoreOvertake. */
    private void tackle(Unit carrier) {
        carrier.ticksLeft++;
        int result = RaceEngine.scoreOvertake(this, carrier);
        if (result == 0) {
            unlink();
            cooldown = 12;
            if (locked) {
                knockDown(16);
            }
            return;
        }
        RaceEngine.tackleCar = index;
        if (result == 2 || carrier.pendingCount > 24 || carrier.linked && carrier.linkId != index) {
            unlink();
            carrier.unlink();
            if (result == 2 && carrier.holdTicks > 8 && RaceEngine.randomByte() < 6) {
                ActorController.startRush(carrier.index);
                knockDown(16);
                carrier.knockDown(16);
                return;
            }
            carrier.knockDown(30);
            knockDown(20);
            return;
        }
        if (!linked) {
            linked = carrier.linked = true;
            linkId = carrier.index;
            carrier.linkId = index;
            state = carrier.state = 2;
            carrier.pendingCount = 0;
            blockTicks = 0;
        }
    }

    /** Keeps a block or a tackle going; a defender may shed his blocker, a carrier drag his tackler. */
    private void updateLink() {
        Unit other = RaceEngine.cars[linkId];
        phase = getDirectionTo(linkId);
        if (!other.linked || other.linkId != index || other.state == 3 || distanceTo(linkId) > 186624) {
            unlink();
            return;
        }
        if (state == 2) {
            if (selected) {
                pendingCount++;
            } else if (RaceEngine.hasPendingPit && RaceEngine.getSelectedCar() == other && ++blockTicks % 8 == 0) {
                tackle(other);
            }
            return;
        }
        if (isBlocked) {
            int shed = 3 + ((rate(1, false) - other.rate(1, false)) >> 5);
            if (RaceEngine.hasPendingPit && distanceTo(RaceEngine.activeSlot) < 331776) {
                shed <<= 1;
            }
            if (RaceEngine.randomByte() < shed) {
                other.cooldown = 16;
                unlink();
            }
        } else if (++blockTicks > 24 && RaceEngine.randomByte() < 3) {
            other.unlink();
            other.knockDown(24);
            unlink();
            cooldown = 16;
        }
    }

    private void unlink() {
        if (linked) {
            Unit other = RaceEngine.cars[linkId];
            if (other.linked && other.linkId == index) {
                other.linked = false;
                other.isBlocked = false;
                if (other.state != 3) other.state = 0;
                if (other.priority == 2) other.priority = 0;
            }
        }
        linked = false;
        isBlocked = false;
        if (state != 3) state = 0;
        if (priority == 2) priority = 0;
        pendingCount = 0;
        homePoint.x = homePoint.z = 0;
    }

    private void knockDown(int ticks) {
        unlink();
        state = 3;
        dead = true;
        attackOnly = true;
        downTicks = ticks;
        actionTicks = 0;
        sprite.lastAnimId = -1;
        velocity.x = velocity.z = 0;
    }

    // ----------------------------------------------------------------- input

    /** Key press (user keys or the brain's virtual keys): run direction and action buttons. */
    final void applyButtons(int mask) {
        if (state == 3) {
            return;
        }
        int d = -1;
        for (int i = 0; i < 8; i++) {
            if ((mask & RaceEngine.stateMasks[i]) != 0) d = i;
        }
        int arrows = mask & 0xf;
        if (arrows != 0) {
            int x = ((mask & 8) != 0 ? 1 : 0) - ((mask & 4) != 0 ? 1 : 0);
            int z = ((mask & 2) != 0 ? 1 : 0) - ((mask & 1) != 0 ? 1 : 0);
            if (x != 0 || z != 0) d = GameFlow.direction(x, z, false);
        }
        if (d != -1) {
            sprite.lastAnimId = d;
            sprite.facing = d;
            targetIndex = d;
            aim.x = GameFlow.rowValuesB[d];
            aim.y = GameFlow.formationTable[d];
        }
        if ((mask & 0x1000) != 0) {
            action(isHuman || (mask & 0x10) == 0 ? 0 : -1); // the brain's 4112 is a juke, its 4096 the throw to receiver 0
        } else if ((mask & 0x20000) != 0) {
            action(1);
        } else if ((mask & 0x80) != 0) {
            action(2);
        } else if ((mask & 0x40000) != 0) {
            action(3);
        }
    }

    /** Key release: stops running when the released keys include the current direction. */
    final void faceTarget(int mask) {
        int d = sprite.lastAnimId;
        if (d == -1) {
            return;
        }
        if ((mask & RaceEngine.stateMasks[d]) != 0 || (mask & 0xf) != 0) {
            sprite.lastAnimId = -1;
            targetIndex = -1;
            aim.x = aim.y = 0;
        }
    }

    /** Action button n (0 = fire/5): throw to receiver n, kick, juke, dive or play the ball. */
    private void action(int n) {
        if (cooldown > 0 || actionTicks > 0) {
            return;
        }
        if (selected) {
            if (team == RaceEngine.playerSide && carState != 3 && isBehindLine()) {
                if ((RaceEngine.currentRoute.flags & 2) != 0) {
                    doPunt();
                    return;
                }
                if ((RaceEngine.currentRoute.flags & 4) != 0) {
                    doFieldGoal();
                    return;
                }
            }
            if (carState == 4 && isBehindLine() && n >= 0 && RaceEngine.pitCars[n] != -1) {
                throwTo(RaceEngine.pitCars[n]);
                return;
            }
            evadeTicks = 8;
            cooldown = 20;
            return;
        }
        if (ActorController.stateId == 0x2 || ActorController.stateId == 0x40 || ActorController.stateId == 0x80) {
            queued = 12;
            if (position.y == 0 && getDistanceSq() < 331776) {
                velocity.y = 96;
            }
            return;
        }
        if (RaceEngine.hasPendingPit && RaceEngine.getSelectedCar().team != team && !linked) {
            int d = sprite.lastAnimId != -1 ? sprite.lastAnimId : sprite.facing;
            if (distanceTo(RaceEngine.activeSlot) < 746496) {
                d = getDirectionTo(RaceEngine.activeSlot);
            }
            int speed = 112 + rate(0, false) / 4;
            velocity.x = GameFlow.rowValuesB[d] * speed >> 8;
            velocity.z = GameFlow.formationTable[d] * speed >> 8;
            actionTicks = 8;
            locked = true;
            sprite.flags |= 32;
            cooldown = 24;
        }
    }

    /** Behind the line of scrimmage (or no line: kicks). */
    private boolean isBehindLine() {
        return (position.z - Config.centerY) * goalSign() <= 0;
    }

    /** Throws a pass to unit r. */
    private void throwTo(int r) {
        int yards = GameFlow.sqrt(distanceTo(r)) / 288;
        passSpeed = yards > 25 ? 50 : yards > 12 ? 204 : 256;
        RaceEngine.setSelectedCar(-1);
        ActorController.startPursuit(index, r);
        RaceEngine.cars[r].brain.applyCommand(4, 0);
        if (RaceEngine.waitActive) {
            RaceEngine.closeTip();
        }
        sprite.lastAnimId = -1;
        cooldown = 16;
        Tracer.trace(115);
    }

    /** The user takes this unit (switchCar). */
    final void stopAll() {
        isHuman = true;
        commandCode = 0;
        if (!selected) {
            sprite.lastAnimId = -1;
            targetIndex = -1;
            aim.x = aim.y = 0;
        }
    }

    /** The user leaves this unit (switchCar): the brain drives it again. */
    final void releaseSprites() {
        isHuman = false;
        commandCode = 0;
    }

    /** Shows the name tag of the unit just taken over. */
    final void takeFocus() {
        Hud.showPlayerTooltip(index);
    }

    /** Per-play reset; 0 = AI control. */
    final void setControl(int human) {
        isHuman = human != 0;
        unlink();
        state = 0;
        dead = false;
        locked = false;
        attackOnly = false;
        chasing = false;
        priority = 0;
        targetId = -1;
        cooldown = 0;
        queued = 0;
        actionTicks = 0;
        evadeTicks = 0;
        actionCode = 0;
        commandCode = 0;
        targetIndex = -1;
        capacity = 0;
        velocity.x = velocity.y = velocity.z = 0;
        aim.x = aim.y = 0;
        sprite.lastAnimId = -1;
    }

    /** Possession gained: drop any engagement. */
    final void clearState() {
        unlink();
        state = 0;
        dead = false;
        actionCode = 0;
        actionTicks = 0;
        queued = 0;
        priority = 0;
    }

    final void stopMoving() {
        sprite.lastAnimId = -1;
        targetIndex = -1;
        velocity.x = velocity.z = 0;
        aim.x = aim.y = 0;
    }

    /** Goes to a spot and waits there (kick fielders). */
    final void moveTo(int x, int z) {
        brain.setGoal(x, z, -1);
        brain.setMode(3);
    }

    final void setSlot(int receiver) {
        targetUnit = receiver;
    }

    /** Loads assignment script n (AnimationPlayer command 16399). */
    final void setState(int n) {
        brain.applyCommand(1, n);
    }

    final void setRank(int n) {
        priority = n;
    }

    final void addFlag(int f) {
        flags |= f;
    }

    /** Hud: the unit's screen-edge flags, 2 = its sprite is off the view sideways, 8 = above or below it */
    final boolean hasFlag(int f) {
        Point p = sprite.sprite.position;
        int edge = (p.x < 0 || p.x >= Renderer.viewRect.width ? 2 : 0)
                | (p.y < 0 || p.y >= Renderer.viewRect.height ? 8 : 0);
        return (edge & f) != 0;
    }

    /** Drops the block target given by the play-caller. */
    final void abandon() {
        priority = 0;
        targetId = -1;
        unlink();
    }

    /** Can block unit i (-1: any unit). */
    final boolean canTarget(int i) {
        if (state == 3 || linked || selected) {
            return false;
        }
        return i == -1 || RaceEngine.cars[i].state != 3;
    }

    // ----------------------------------------------------------------- queries

    /** Rating 0..250 (attribute 0..7 x 36) of kind k (0 speed, 1 strength, 2 agility, 3 catching, 4 throwing, 5 kicking,
     *  6 awareness, 7 tackling); inverse = 255 - rating. */
    final int rate(int k, boolean inverse) {
        int v;
        switch (k) {
            case 0: v = stats.speed; break;
            case 1: v = stats.strength; break;
            case 2: v = stats.agility; break;
            case 3: v = stats.catching; break;
            case 4: v = stats.throwing; break;
            case 5: v = stats.kicking; break;
            case 6: v = stats.awareness; break;
            default: v = stats.tackling; break;
        }
        v *= 36;
        if (v > 250) v = 250;
        return inverse ? 255 - v : v;
    }

    final int distanceTo(int i) {
        Position p = RaceEngine.cars[i].position;
        return GameFlow.distanceSquared(position.x, position.z, p.x, p.z);
    }

    /** Distance squared to a field point (p.y carries z). */
    final int distanceTo(Point p) {
        return GameFlow.distanceSquared(position.x, position.z, p.x, p.y);
    }

    /** Distance to u in whole yards. */
    final int distanceTo(Unit u) {
        return GameFlow.sqrt(distanceTo(u.index)) / 288;
    }

    /** Distance squared to the ball. */
    final int getDistanceSq() {
        return GameFlow.distanceSquared(position.x, position.z, ActorController.position.x, ActorController.position.z);
    }

    /** Direction 0..7 towards unit i, -1 if i is no unit. */
    final int getDirectionTo(int i) {
        if (!GameFlow.isValidIndex(i)) {
            return -1;
        }
        Position p = RaceEngine.cars[i].position;
        return GameFlow.direction(p.x - position.x, p.z - position.z, false);
    }

    /** Nearest unit of the other team (own team: receivers), skipping fallen ones if awake;
     *  out[0] = its distance squared. */
    final int findTargetSlot(int[] out, boolean awake, boolean own) {
        int best = -1;
        out[0] = Integer.MAX_VALUE;
        int base = (own ? team : team ^ 1) * 11;
        for (int i = base; i < base + 11; i++) {
            Unit u = RaceEngine.cars[i];
            if (u == this || awake && u.state == 3 || own && u.carState != 2) {
                continue;
            }
            int d = distanceTo(i);
            if (d < out[0]) {
                out[0] = d;
                best = i;
            }
        }
        return best;
    }

    /** Opponents within r2 of the point 2 yd from origin along dir (x256), nearest first, into allUnits. */
    final int findUnits(Point dir, Point origin, int r2) {
        int cx = origin.x + (dir.x * 576 >> 8);
        int cz = origin.y + (dir.y * 576 >> 8);
        int n = 0;
        int base = (team ^ 1) * 11;
        for (int i = base; i < base + 11; i++) {
            Unit u = RaceEngine.cars[i];
            int d = GameFlow.distanceSquared(cx, cz, u.position.x, u.position.z);
            if (d > r2) {
                continue;
            }
            int k = n++;
            while (k > 0 && GameFlow.distanceSquared(cx, cz, allUnits[k - 1].position.x, allUnits[k - 1].position.z) > d) {
                allUnits[k] = allUnits[k - 1];
                k--;
            }
            allUnits[k] = u;
        }
        return n;
    }

    /** Units of the other team (own team if own) within r2, counted per direction. */
    final void countNearby(int[] out, boolean own, int r2) {
        for (int d = 0; d < 8; d++) out[d] = 0;
        int base = (own ? team : team ^ 1) * 11;
        for (int i = base; i < base + 11; i++) {
            if (i != index && distanceTo(i) <= r2) {
                out[getDirectionTo(i)]++;
            }
        }
    }

    /** Distance squared to the nearest unit of the other team (own team if own) per direction. */
    final void measureClearance(int[] out, boolean own) {
        for (int d = 0; d < 8; d++) out[d] = Integer.MAX_VALUE;
        int base = (own ? team : team ^ 1) * 11;
        for (int i = base; i < base + 11; i++) {
            if (i == index) continue;
            int d = distanceTo(i);
            int dir = getDirectionTo(i);
            if (d < out[dir]) out[dir] = d;
        }
    }

    /** Where chaser should run to meet this unit. */
    final Point interceptPoint(Unit chaser) {
        int t = GameFlow.sqrt(distanceTo(chaser.index)) / (88 + chaser.rate(0, false) / 4);
        if (t > 24) t = 24;
        intercept.x = position.x + velocity.x * t;
        intercept.y = position.z + velocity.z * t;
        return intercept;
    }

    /** Two nearest opponents within 3 yd: p.x first, p.y second (-1 none). */
    final void assignPair(Point p) {
        p.x = p.y = -1;
        int first = 746496;
        int second = 746496;
        int base = (team ^ 1) * 11;
        for (int i = base; i < base + 11; i++) {
            int d = distanceTo(i);
            if (d < first) {
                second = first;
                p.y = p.x;
                first = d;
                p.x = i;
            } else if (d < second) {
                second = d;
                p.y = i;
            }
        }
    }

    /** Catch rating 0..255. */
    final int getCapacity() {
        return 120 + rate(3, false) / 2;
    }

    /** A defender's pressure on a catch, by his distance to the ball; doubled while he plays the ball (getQueued). */
    final int getLoad() {
        int d = getDistanceSq();
        if (d > 746496 || state == 3) {
            return 0;
        }
        return ((rate(6, false) >> 2) * (746496 - d) / 746496) << (queued > 0 ? 1 : 0);
    }

    /** A defender's chance (of 256) to get a hand on the ball; a timed press to play the ball raises it. */
    final int getMaxLoad() {
        if (getDistanceSq() > 331776 || state == 3) {
            return 0;
        }
        return ((rate(6, false) + rate(3, false)) >> 3) + (queued > 0 ? 96 : 0);
    }

    /** Ticks left of the user's "play the ball" press. */
    final int getQueued() {
        return queued;
    }

    /** Receiver coverage: 0 open, 1 covered, 2 tightly covered. */
    final int getStatus() {
        findTargetSlot(scratch, true, false);
        return scratch[0] > 746496 ? 0 : scratch[0] > 165888 ? 1 : 2;
    }

    /** Longest throw in units. */
    final int getRange() {
        return 8640 + rate(4, false) * 40;
    }

    /** Lead factor (x256) of this receiver's velocity. */
    final int getSpeedScale() {
        return 256;
    }

    /** Speed of this unit's last pass: <=50 lob, <=204 firm, 256 bullet. */
    final int getFacing() {
        return passSpeed;
    }

    /** Marker ring frame 0..2. */
    final int getFrameIndex() {
        return (RaceEngine.raceTime >> 2) % 3;
    }

    /** Current run direction, -1 none. */
    final int getTarget() {
        return sprite.lastAnimId;
    }

    final int getSlot() {
        return sprite.facing;
    }

    /** Busy: engaged, down or in a move. */
    final boolean isActive() {
        return linked || state == 3 || actionTicks > 0;
    }

    final boolean isEligible() {
        return (flags & 0x200) == 0;
    }

    /** Set and able to take the snap. */
    final boolean isReady() {
        return state == 0 && !sprite.isBusy();
    }

    final boolean isEngaged() {
        return linked && state == 1;
    }

    /** The carrier runs towards his own goal. */
    final boolean isRetreating() {
        return velocity.z * goalSign() < 0;
    }

    /** Two opponents close ahead of the carrier. */
    final boolean isBlocked() {
        int n = 0;
        int base = (team ^ 1) * 11;
        for (int i = base; i < base + 11; i++) {
            Unit u = RaceEngine.cars[i];
            if (u.state != 3 && distanceTo(i) < 746496 && (u.position.z - position.z) * goalSign() > 0) {
                n++;
            }
        }
        return n >= 2;
    }

    /** Not engaged or down; free also requires no engagement at all. */
    final boolean canAct(boolean free) {
        return state != 3 && !dead && (!free || !linked);
    }

    /** Doing a juke or spin. */
    final boolean hasActive() {
        return evadeTicks > 0;
    }

    /** Can catch or field the ball. */
    final boolean isAvailable() {
        return state != 3 && state != 1 && !dead;
    }

    final boolean isLocked() {
        return locked;
    }

    /** A pass play (play class bits 2 short / 4 long pass): its QB throws with the keys, not the menu. */
    static boolean isPlayAllowed(int playBits) {
        return (playBits & 6) != 0;
    }

    // ----------------------------------------------------------------- Hud commands

    final void doSnap() {
        RaceEngine.setSelectedCar(team * 11);
        RaceEngine.finishPhase();
    }

    final void doRun() {
        RaceEngine.finishPhase();
    }

    final void doPass() {
        int r = findTargetSlot(scratch, true, true);
        if (selected && r != -1) {
            throwTo(r);
        }
    }

    final void doSpike() {
        if (selected) {
            RaceEngine.setPhaseState(6, position.x, position.z);
        }
    }

    final void doKneel() {
        if (selected) {
            endPlay(1);
        }
    }

    final void doBlitz() {
        brain.setMode(2);
    }

    final void doCover() {
        brain.setMode(4);
    }

    final void doDoubleCover() {
        brain.setMode(11);
    }

    final void doBlock() {
        brain.setMode(3);
    }

    final void doTackle() {
        action(0);
    }

    /** Punts the ball held: the punt animation (script 41) kicks it with its opcode 16405 (ActorController.startDive). */
    final void doPunt() {
        if (selected) {
            cooldown = 20;
            sprite.restart(41);
        }
    }

    /** Kicks a field goal from the holder's spot. */
    final void doFieldGoal() {
        if (selected) {
            ActorController.startRoam();
        }
    }

    final void doSwitch() {
        RaceEngine.pickNearestCar();
    }

    final void doAudible() {
        brain.applyCommand(3, 0);
    }

    final void doTimeout() {
        if (Config.timeouts > 0) {
            Config.timeouts--;
            RaceEngine.roundTimer();
        }
    }
}
