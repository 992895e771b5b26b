/*
 * Runs a static state machine for one object that flies between the cars in RaceEngine.cars. A
 * doll sprite is drawn at its position and a selector sprite on the ground below it. The start
 * methods place it at a car, derive a per-tick velocity, a countdown delay and a target, then pick
 * a stateId through setMode. updateState, called once per tick, advances the flight and looks for
 * a car to take it; finishAction hands it over and drops to mode 0, hiding both sprites. initState
 * must run first, since it creates the positions and sprites that every other method dereferences.
 */
package unnamed;

public final class ActorController {

    /**
     * Three bitmaps taken from entries 7 to 9 of GameFlow.sprites; updateState picks the doll's
     * bitmap among them by index.
     */
    private static Bitmap sprites[];
    /**
     * Object the doll sprite reads as its animation state; resetState makes position this very
     * object, so moving position moves the doll.
     */
    static Position homePosition;
    private static Sprite doll;
    private static Sprite selector;
    /**
     * Per-tick displacement; y is height, which motion lowers by 18 each tick.
     */
    private static Position velocity;
    /**
     * Current mode, either a single-bit value from 0x001 to 0x200 or 0 once a car holds the
     * object; setMode and resetState are its only writers.
     */
    static int stateId;
    /**
     * Slot in RaceEngine.cars that the current mode follows, or -1.
     */
    static int focusedSlot;
    /**
     * Set from the launching car's facing in startPursuit; read only while stateId is 0x002.
     */
    private static int actionSpeed;
    /**
     * Landing point of the current launch; targetY holds a z coordinate, not a height.
     */
    static int targetX;
    static int targetY;
    static int lastResult;
    static Position position;
    /**
     * Raised only by setMode(0x408) and lowered only by stopAll.
     */
    private static boolean rush = false;
    /**
     * Tick countdown decremented by motion; the pickup and arrival checks in updateState wait
     * until it reaches 0.
     */
    private static int delay;
    /**
     * One-shot brush state of a pursuit, cleared by startPursuit; brushCycle and t0 are tick
     * countdowns.
     */
    private static boolean brushed;
    private static int brushCycle;
    private static int t0;
    /**
     * Ticks left for the 0x004 and 0x008 approaches; each tick closes 1/roamCycle of the remaining
     * gap.
     */
    private static int roamCycle;
    /**
     * One-element out parameter for findTargetSlot.
     */
    private static int outIndex[] = new int[1];

    /**
     * Puts the object back at the origin, at rest, idle in mode 0x200 with both sprites hidden and
     * every counter cleared. It writes through homePosition and velocity, so initState must have
     * created them. Returns true in every case.
     */
    static final boolean resetState() {

        final Sprite selector = ActorController.selector;
        final Sprite doll = ActorController.doll;
        selector.visible = false;
        doll.visible = false;

        ActorController.stateId = 0x200;
        ActorController.focusedSlot = -1;
        ActorController.actionSpeed = 0x100;
        ActorController.brushed = false;
        ActorController.targetX = 0;
        ActorController.targetY = 0;
        ActorController.lastResult = 0;
        ActorController.roamCycle = 0;
        ActorController.brushCycle = 0;
        ActorController.t0 = 0;
        ActorController.delay = 0;

        ActorController.position = ActorController.homePosition;
        ActorController.homePosition.y = ActorController.homePosition.x = ActorController.homePosition.z = 0;
        ActorController.velocity.y = ActorController.velocity.x = ActorController.velocity.z = 0;
        return true;
    }

    /**
     * Builds the shared Position objects and both sprites, then calls resetState to zero them;
     * returns true in every case.
     */
    static final boolean initState() {

        //home
        ActorController.homePosition = new Position();

        //velocity
        ActorController.velocity = new Position();

        //sprites
        ActorController.sprites = new Bitmap[3];
        ActorController.sprites[0] = GameFlow.sprites[7];
        ActorController.sprites[1] = GameFlow.sprites[8];
        ActorController.sprites[2] = GameFlow.sprites[9];

        //doll sprite, follows the home position
        ActorController.doll = new Sprite(ActorController.sprites[0], null);
        // Together with resetState pointing position at homePosition, this makes the doll follow
        // every change to position without any copying.
        ActorController.doll.animationState = ActorController.homePosition;
        ActorController.doll.bounds.set(0, 0, 8, 8);
        ActorController.doll.origin.move(4, 4, true);

        //selector sprite, positioned separately from the doll
        ActorController.selector = new Sprite(ActorController.sprites[0], null);
        // Cut from x 32 of the same bitmap, so the selector never shows one of the doll's frames
        // at 0, 8, 16 and 24.
        ActorController.selector.bounds.set(32, 0, 8, 8);
        ActorController.selector.origin.move(4, 4, true);
        ActorController.selector.selected = true;

        ActorController.resetState();
        return true;
    }

    /**
     * Drops the bitmaps, sprites and positions; any later call other than initState would
     * dereference null, so initState must run again before reuse.
     */
    static final void releaseSprites() {

        ActorController.sprites = null;

        ActorController.doll = null;
        ActorController.selector = null;

        ActorController.homePosition = null;
        ActorController.position = null;
        ActorController.velocity = null;
    }

    /**
     * Advances one tick. Nothing moves while a pit is pending or gridLocked is nonzero, and
     * startRush and the 0x002 takeover both set gridLocked to 40. Each state either flies through
     * motion or pulls the object a share of the way toward its car. Mode 0 and unknown modes
     * return before the sprite update, so the frame of a held object stays as it was.
     */
    static final void updateState() {

        if (RaceEngine.hasPendingPit || RaceEngine.gridLocked != 0) {
            return;
        }

        switch (ActorController.stateId) {

            // Loose states: after motion, and once delay has run out while the engine is neutral,
            // the nearest available car in state 0 within reach takes the object.
            case 0x001:
            case 0x040:
            case 0x080: {
                ActorController.motion();

                if (ActorController.delay != 0
                        || RaceEngine.isNeutral() == false) {
                    break;
                }

                int toSlot = -1;
                int d2 = 0;

                //nearest free car in reach
                for (int i = 0; i < 0x16; ++i) {

                    final Unit hunter;
                    if ((hunter = RaceEngine.cars[i]).state != 0x000) {
                        continue;
                    }

                    // 0x16 covers all 22 slots. Reach is a squared distance of 0x14400, that is
                    // 288 units, and the object may be at most 0x360 (864) above the car.
                    final int get = GameFlow.distanceSquared(position.x, position.z, hunter.position.x, hunter.position.z);

                    // A candidate replaces the best so far only when strictly closer, so ties keep
                    // the lower slot; d2 is ignored until toSlot is set.
                    if (get > 0x14400
                            || (get < d2 == false && toSlot != -1)
                            || position.y > hunter.position.y + 0x360
                            || hunter.isAvailable() == false) {
                        continue;
                    }

                    toSlot = i;
                    d2 = get;
                }

                if (toSlot != -1) {

                    final Unit hunted;
                    // With a fifth car recorded and closing at 0, a catch by the player's side
                    // does not finish normally: the object idles in 0x200 and phase state 3 is
                    // reported at its spot.
                    if ((hunted = RaceEngine.cars[toSlot]).team == RaceEngine.playerSide && RaceEngine.fifthCar != -1 && RaceEngine.closing == 0) {
                        ActorController.setMode(0x200);
                        RaceEngine.setPhaseState(0x3, position.x, position.z);
                        break;
                    }

                    // In view mode 2 the same happens for a catch by a car of the other side.
                    if (Config.viewMode == 2 && hunted.team != RaceEngine.playerSide) {
                        ActorController.setMode(0x200);
                        RaceEngine.setPhaseState(0x3, position.x, position.z);
                        break;
                    }

                    // Records the catching car and its z before finishAction; swapTeams is raised
                    // here only when the catcher is not on Config.team, but the second branch
                    // raises it whenever it runs.
                    if (RaceEngine.lastCar != -1) {
                        RaceEngine.blockerCar = toSlot;

                        RaceEngine.bonusA = hunted.position.z;

                        if (hunted.team != Config.team) {
                            RaceEngine.swapTeams = true;
                        }
                    }

                    if (RaceEngine.gameType == 0x1 || RaceEngine.fifthCar != -1) {
                        RaceEngine.kickCar = toSlot;

                        RaceEngine.bonusC = hunted.position.z;

                        RaceEngine.swapTeams = true;
                    }

                    ActorController.finishAction(hunted);
                }
                break;
            }
            // Pursuit of cars[focusedSlot], set up by startPursuit. Once delay expires, each tick
            // may alert the nearest opponent, runs the one-shot brush countdown and, within 192
            // units of the subject, settles an outcome.
            case 0x002: {
                ActorController.motion();

                if (ActorController.delay != 0
                        || RaceEngine.isNeutral() == false) {
                    break;
                }

                final Unit subject = RaceEngine.cars[ActorController.focusedSlot];
                final int unifyDist = GameFlow.distanceSquared(position.x, position.z, subject.position.x, subject.position.z);

                // findTargetSlot returns a slot and writes a second value into outIndex[0], which
                // is then compared with the same 0x1FB400 squared limit.
                final int to = subject.findTargetSlot(outIndex, true, false);
                final int unifyPhaseRadius = outIndex[0];

                final Unit enemy = RaceEngine.cars[to];
                final int d = GameFlow.distanceSquared(position.x, position.z, enemy.position.x, enemy.position.z);
                int flee = 0;
                // A rare spontaneous alert: every condition must hold and a draw from 0 to 0xFFFF
                // must fall below 655, close to 1 percent. The enemy is then turned toward the
                // subject through lastAnimId.
                if (d > 0x1FB400
                        && enemy.sprite.sprite.visible == false
                        && RaceEngine.runState != 4
                        && Config.isSet(0x2000)
                        && unifyPhaseRadius < 0x1FB400
                        && subject.getStatus() == 0x0
                        && RaceEngine.randomRange(0, 0xFFFF) < 655) {

                    flee = 1;

                    //set selected
                    enemy.sprite.lastAnimId = enemy.getDirectionTo(subject.index);
                }

                // The first time the subject is between 576 units (0x51000 squared) and the
                // 0x1FB400 limit, a one-shot brush is armed; brushed stays set until the next
                // startPursuit.
                if (unifyDist <= 0x1FB400
                        && unifyDist >= 0x51000
                        && brushed == false) {
                    brushed = true;
                    brushCycle = 0x1;
                    t0 = RaceEngine.randomRange(0x1, 0x4);
                }
                // brushCycle is armed at 1, so the predecrement reaches 0 on the same tick and
                // stopMoving runs right away.
                if (brushCycle != 0
                        && --brushCycle == 0) {
                    subject.stopMoving();
                }

                // t0 counts down the 1 to 4 ticks drawn above, but only on ticks where the enemy
                // is inside the limit; reaching 0 alerts the enemy.
                if (d <= 0x1FB400
                        && t0 != 0
                        && --t0 == 0) {
                    flee = 1;
                }

                // The car in currentCar never receives the alert buttons.
                if (flee != 0 && enemy.index != RaceEngine.currentCar) {
                    enemy.applyButtons(4112);
                }

                // The first test is implied by the second: arrival means within 192 units, since
                // 0x9000 is 192 squared.
                if (unifyDist <= 0x1FB400
                        && unifyDist <= 0x9000) {

                    Hud.hideFocus();

                    //if user
                    if (subject.team == 0) {
                        RaceEngine.switchCar(ActorController.focusedSlot);
                        subject.actionCode = 0x6;
                    }

                    //00) pick the outcome
                    int d7 = 0;
                    // d7 is the outcome: 1 hands the object to the subject, 2 sends it off in mode
                    // 0x10, 3 gives it to car d0 with a side switch, 4 runs startFlee off car d0.
                    // d0 is the slot involved, or -1.
                    int d0 = -1;
                    // assignPair fills the shared Assets.scratchPoint with two slots, either of
                    // which may be -1; both are read out at once.
                    subject.assignPair(Assets.scratchPoint);
                    int captain = Assets.scratchPoint.x;
                    int vice = Assets.scratchPoint.y;
                    final int unifyStochastic = RaceEngine.randomByte();
                    int combinedLoad = 0;

                    //01) assess load
                    if (captain != -1) {
                        combinedLoad += RaceEngine.cars[captain].getLoad();
                    }
                    if (vice != -1) {
                        combinedLoad += RaceEngine.cars[vice].getLoad();
                    }

                    // Worked: a random byte of 100 plus loads 40 and 30 gives 170. With capacity
                    // 180 the subject keeps the object (outcome 1); with 160 the paired cars get
                    // their chance.
                    if ((unifyStochastic + combinedLoad) <= subject.getCapacity()) {

                        d7 = 1;
                        d0 = captain;
                    } else {

                        // The captain is tried first and the vice only if the captain did not
                        // qualify; each needs a random byte below its max load and must not be
                        // locked.
                        if (captain != -1 && RaceEngine.randomByte() < RaceEngine.cars[captain].getMaxLoad() && RaceEngine.cars[captain].isLocked() == false) {
                            d7 = 4;
                            d0 = captain;
                        }
                        if (d7 == 0 && vice != -1 && RaceEngine.randomByte() < RaceEngine.cars[vice].getMaxLoad() && RaceEngine.cars[vice].isLocked() == false) {
                            d7 = 4;
                            d0 = vice;
                        }

                        // && binds tighter than ||, so a car with queued entries always turns the
                        // outcome into 3. Without queued entries, a 4 becomes 3 only when
                        // difficulty is not 3 and a random byte is below 51 (20*255/100). The
                        // outer test lets this run only for Config.team 0 or a queued car.
                        if (d0 != -1 && (Config.team == 0 || RaceEngine.cars[d0].getQueued() > 0)) {
                            if (d7 == 4 && Config.difficulty != 3 && RaceEngine.randomByte() < 20 * 255 / 100 || RaceEngine.cars[d0].getQueued() > 0) {
                                d7 = 3;
                            }
                        }
                    }

                    // Neither a catch nor a deflecting car leaves outcome 2.
                    if (d7 == 0) {
                        d7 = 2;
                    }

                    // View mode 2 never takes outcome 3.
                    if (Config.viewMode == 2 && d7 == 3) {
                        d7 = 4;
                    }

                    //03) action
                    switch (d7) {
                        case 0x2: {
                            ActorController.setMode(0x10);

                            ActorController.focusedSlot = -1;

                            // Random drift with negative z. A delay of 50*200 = 10000 motion ticks
                            // keeps the pickup scan idle after the object bounces into mode 0x001.
                            ActorController.velocity.x = RaceEngine.randomRange(-0x4B, 0x4B);
                            ActorController.velocity.y = RaceEngine.randomRange(-0x4B, 0x40);
                            ActorController.velocity.z = RaceEngine.randomRange(-0x4B, -0x19);
                            ActorController.delay = 50 * 200;
                            break;
                        }
                        case 0x4: {
                            ActorController.startFlee(RaceEngine.cars[d0]);
                            break;
                        }
                        case 0x1: {
                            ActorController.finishAction(subject);
                            break;
                        }
                        case 0x3: {

                            final Unit awareOpp;
                            // If car d0 cannot take the object, it deflects off that car instead.
                            if ((awareOpp = RaceEngine.cars[d0]).isAvailable() == false) {
                                ActorController.startFlee(awareOpp);
                                break;
                            }

                            // Takeover: car d0 gets the object and its team becomes active.
                            // gridLocked 40 then makes updateState return early for as long as it
                            // stays nonzero.
                            ActorController.setMode(0);
                            ActorController.focusedSlot = -1;
                            RaceEngine.finishPhase();
                            RaceEngine.selectCar(awareOpp.index);
                            awareOpp.clearState();
                            RaceEngine.setActiveTeam(awareOpp.team);
                            RaceEngine.updateCarStates();
                            RaceEngine.swapTeams = true;
                            RaceEngine.notifyCars(0x5);

                            Assets.loadTextInto(208, Ui.textBuffer);
                            Hud.showFlash(30);
                            Tracer.trace(116);

                            RaceEngine.trailCar = awareOpp.index;
                            ++RaceEngine.closing;
                            RaceEngine.gridLocked = 40;
                            Hud.setPlayerMarkers(false);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            // Free flight after a deflection; motion's landing step turns it into mode 0x001.
            case 0x010:
                ActorController.motion();
                break;
            // Waits until the object is within 288 units of the first car of the side opposite
            // Config.team, then moves that car under the object and launches toward a computed
            // point. Index (Config.team ^ 1) * 0xB is 11 for team 0 and 0 for team 1.
            case 0x020: {
                final Unit flag = RaceEngine.cars[(Config.team ^ 1) * 0xB];

                final int diffMag = GameFlow.distanceSquared(position.x, position.z, flag.position.x, flag.position.z);
                if (diffMag > 0x14400) {
                    break;
                }

                final Unit sub = flag;
                RaceEngine.fourthCar = flag.index;

                // public_ selects which of the two rules below derives the landing point (destX,
                // destY).
                final boolean public_ = RaceEngine.isOnlineOwner();

                RaceEngine.finishPhase();
                RaceEngine.setSelectedCar(-1);
                sub.actionCode = 6;
                sub.position.x = position.x;
                sub.position.y = 0;
                sub.position.z = position.z;

                int destX;
                int destY;
                int bias;

                if (public_) {
                    RaceEngine.randomRange(0, 5);
                    int d2;
                    if (RaceEngine.playerSide == 0) {
                        d2 = Camera.getHeading();
                    } else {
                        d2 = Camera.getPitch();
                    }

                    if (RaceEngine.playerSide == 0) {
                        RaceEngine.switchCar(10);
                    } else {
                        RaceEngine.switchCar(0);
                    }

                    // destX is 2880 shifted by three times yawOffset and clamped to 0..7200; e.g.
                    // a yawOffset of 1500 gives 7380, which is cut to 7200.
                    destX = 2880 + Camera.yawOffset * 3;
                    if (destX < 0) {
                        destX = 0;
                    } else if (destX > 7200) {
                        destX = 7200;
                    }

                    if (RaceEngine.playerSide == 0) {
                        // zoomLevel becomes a whole percentage of 4000 first; e.g. zoom 2000 gives
                        // 50 percent, 1440, so destY is 2880.
                        destY = 4320 - (Camera.zoomLevel * 100 / 4000) * 2880 / 100;
                    } else {
                        // On side 1, destY is kept at -4320 or above.
                        destY = d2 + 2592;
                        if (destY < -4320) {
                            destY = -4320;
                        }
                    }

                    bias = 120;
                    ActorController.focusedSlot = -1;

                    // Visits the eleven slots of Config.team, from team*11 to team*11+10, and
                    // gives every car except currentCar a moveTo to its own current x and z.
                    for (int h = Config.team * 11; h != 0xB + Config.team * 11; ++h) {
                        if (RaceEngine.currentCar == h) {
                            continue;
                        }

                        int d3 = RaceEngine.cars[h].position.x;
                        int d4 = RaceEngine.cars[h].position.z;
                        RaceEngine.cars[h].moveTo(d3, d4);
                    }

                    RaceEngine.clearOffsetFlag();
                } else {

                    //Compute field coordinates of target
                    int d2 = 0;
                    if (RaceEngine.playerSide == 0) {
                        d2 = Camera.getHeading();
                        destY = d2 + (d2 * Camera.tiltScale / 20);
                    } else {
                        destY = Camera.getPitch();
                    }

                    // destY is held at -4320 or lower. Anything below -11232 (-39*288) is replaced
                    // by a random point up to 576 above that floor; e.g. -12000 becomes a value
                    // from -11232 to -10656.
                    if (destY > -4320) {
                        destY = -4320;
                    }
                    if (destY < -39 * 288) {
                        destY = -39 * 288 + RaceEngine.randomRange(0, 2 * 288);
                    }

                    destX = 0;
                    // Flag bit 0x100000 aims 6240 toward negative x and 0x80000 toward positive x.
                    // The random spread then narrows as stats.level rises; e.g. level 8 allows up
                    // to 576 either way.
                    if ((flag.flags & 0x100000) != 0) {
                        destX = -13 * 480;
                    } else if ((flag.flags & 0x80000) != 0) {
                        destX = 13 * 480;
                    }

                    destX += RaceEngine.randomRange(0, (12 - flag.stats.level) * 288 / 2) * (RaceEngine.randomBool() ? -1 : 1);
                    destX += Camera.yawOffset << 1;
                    destX += Camera.bankScale * d2 / 20;

                    bias = 182;
                    // Focuses the first car of the side opposite playerSide, slot 11 or 0.
                    ActorController.focusedSlot = (RaceEngine.playerSide ^ 1) * 11;
                    if (RaceEngine.playerSide == 1) {
                        RaceEngine.switchCar(ActorController.focusedSlot);
                    } else {
                        RaceEngine.switchCar(0);
                    }
                    RaceEngine.getActiveCar().actionCode = 6;
                }

                // Shared launch rule: steps is the flight length in ticks at bias units of z per
                // tick. velocity.y is 9*steps, so with motion's gravity the height returns to 0
                // after exactly steps ticks. E.g. destY -4320 from z 0 with bias 182 gives 24
                // steps and velocity.y 216.
                int steps = Math.abs(destY - position.z) / bias + 1;
                ActorController.velocity.x = (destX - position.x) / steps;
                ActorController.velocity.y = -steps * -18 / 2;
                ActorController.velocity.z = (destY - position.z) / steps;
                // The online branch allows pickups 5 ticks earlier, and delay never drops below 1.
                ActorController.delay = steps - (public_ ? 5 : 0);
                if (ActorController.delay < 0x1) {
                    ActorController.delay = 0x1;
                }

                ActorController.targetX = destX;
                ActorController.targetY = destY;

                Hud.showFocusPoint(destX, destY, ActorController.focusedSlot);

                // The mode is set before jitterTarget, which sends the focused car, if any, toward
                // the landing point.
                ActorController.setMode(0x40);
                ActorController.jitterTarget();
                break;
            }
            // Lunge set up by startLunge: each tick the object covers 1/roamCycle of the x and z
            // gap to the focused car. With roamCycle 4 it moves 1/4, 1/3, 1/2 and then all of the
            // remaining gap, so it lands on a still car after four ticks.
            case 0x004: {

                final Unit hunter;
                if ((hunter = getTargetActor()) == null) {
                    break;
                }

                final int dx = hunter.position.x - ActorController.position.x;
                final int dz = hunter.position.z - ActorController.position.z;

                ActorController.position.x += dx / ActorController.roamCycle;
                ActorController.position.z += dz / ActorController.roamCycle;
                --ActorController.roamCycle;

                // guide is the same car as hunter, since getTargetActor also reads
                // cars[focusedSlot].
                final Unit guide = RaceEngine.cars[focusedSlot];

                final int d0 = GameFlow.distanceSquared(position.x, position.z, guide.position.x, guide.position.z);

                // Finishes early within 288 units; otherwise the tick that brings roamCycle to 0
                // finishes it, so the gap is never divided by 0 on a later tick.
                if (d0 > 0x14400 && ActorController.roamCycle != 0) {
                    break;
                }

                ActorController.finishAction(guide);
                break;
            }

            // Attack set up by startAttack: the same shrinking-share approach in x and z, plus a
            // vertical arc. It always runs the full roamCycle ticks and then hands the object to
            // the focused car.
            case 0x008: {

                final Unit brushTarget;
                if ((brushTarget = getTargetActor()) == null) {
                    break;
                }

                final int dx = brushTarget.position.x - ActorController.position.x;
                final int dz = brushTarget.position.z - ActorController.position.z;

                // Same half-step gravity as motion: move by velocity.y - 9, then lower velocity.y
                // by 18.
                ActorController.position.y += ActorController.velocity.y - 9;
                ActorController.velocity.y -= 18;

                ActorController.position.x += dx / ActorController.roamCycle;
                ActorController.position.z += dz / ActorController.roamCycle;

                if (--ActorController.roamCycle == 0) {
                    ActorController.finishAction(RaceEngine.cars[ActorController.focusedSlot]);
                }
                break;
            }

            // Roam and idle only fly; a roam catch is handled inside motion.
            case 0x100:
            case 0x200: {
                motion();
                break;
            }
            default:
                return;
        }

        //sprite and animation frame
        int roamDir = 0;
        // roamDir picks the bitmap and orientation picks the frame column, both from the mode and
        // the velocity.
        int orientation = 0;
        final int d0 = velocity.x * velocity.x;
        final int d1 = velocity.y * velocity.y;
        final int d2 = velocity.z * velocity.z;

        // During pursuit a lower actionSpeed selects another bitmap: up to 50 uses entry 2, up to
        // 204 entry 1, otherwise entry 0.
        if (ActorController.stateId == 0x2) {
            if (actionSpeed <= 50) {
                roamDir = 0x02;
            } else if (actionSpeed <= 204) {
                roamDir = 0x01;
            }
        }

        if (ActorController.stateId == 0x020) {
            roamDir = 0;
            orientation = 1;
        } else if (ActorController.stateId != 0x010
                && ActorController.stateId != 0x200
                && (ActorController.stateId != 0x2 || actionSpeed > 50)) {
            // Motion mostly along z (vz squared at least 16 times vx squared, so |vz| >= 4|vx|)
            // gives frame 1; e.g. vx 10 and vz 40 give 1600 >= 1600.
            if (d2 >= d0 << 4) {
                orientation = 1;
            } else if (velocity.z > 0 && (d2 * 0x3) > d0) {
                if (velocity.x > 0) {
                    orientation = 0x0;
                } else {
                    orientation = 0x2;
                }
            } else if (d1 < 0x1440) {
                orientation = 0x3;
            } else {
                if (velocity.x > 0) {
                    if (velocity.y > 0) {
                        orientation = 0x2;
                    } else {
                        orientation = 0x0;
                    }
                } else {
                    if (velocity.y > 0) {
                        orientation = 0x0;
                    } else {
                        orientation = 0x2;
                    }
                }
            }
        } else if (velocity.x != 0 || velocity.y != 0 || velocity.z != 0) {
            //random frame while moving
            orientation = RaceEngine.randomRange(0x0, 0x3);
        }

        ActorController.doll.image = ActorController.sprites[roamDir];
        // Frames are 8 pixels wide, so orientation 0..3 selects columns 0, 8, 16 and 24.
        ActorController.doll.bounds.move(orientation << 3, 0, true);

        // The selector takes the object's x and z at ground height.
        ActorController.selector.animationState.x = position.x;
        ActorController.selector.animationState.y = 0;
        ActorController.selector.animationState.z = position.z;
    }

    /**
     * Launches a pursuit from car from toward where car mitm will be. It estimates the flight in
     * ticks of 384 units, leads the prey by that many velocity steps, keeps the point in bounds
     * and sets mode 0x002. A slot of 0x16 (22) or above returns without any change.
     */
    static final void startPursuit(final int from, final int mitm) {

        if (mitm >= 0x16 || from >= 0x16) {
            return;
        }

        final Unit predator = RaceEngine.cars[from];
        final Unit prey = RaceEngine.cars[mitm];

        position.x = predator.position.x;
        // Starts 480 (30*16) above the launching car.
        position.y = predator.position.y + 30 * 16;
        position.z = predator.position.z;

        RaceEngine.leaderCar = mitm;

        // The launcher's facing becomes actionSpeed, which later picks the bitmap and, through
        // getTickRate, the rate.
        ActorController.actionSpeed = predator.getFacing();

        prey.capacity = prey.getCapacity();

        // First guess: the straight-line distance in ticks of 384 units, used only to project the
        // prey.
        int phase = GameFlow.sqrt(GameFlow.distanceSquared(predator.position.x, predator.position.z, prey.position.x, prey.position.z)) / 384;

        //lead the prey by its velocity
        final int multiplier = prey.getSpeedScale();
        // Per-tick lead in 8.8 fixed point: a speed scale of 256 keeps the prey's velocity and 128
        // halves it.
        final int offsetX = multiplier * prey.velocity.x >> 8;
        final int offsetZ = multiplier * prey.velocity.z >> 8;

        final int est = GameFlow.sqrt(GameFlow.distanceSquared(predator.position.x, predator.position.z, prey.position.x + phase * offsetX, prey.position.z + phase * offsetZ));

        // The phase is re-estimated from the led point and is at least 1; e.g. est 3000 gives 7
        // and est 200 gives 1.
        if (est < 384) {
            phase = 1;
        } else {
            phase = est / 384;
        }

        int round = prey.position.x + phase * offsetX;
        int lion = prey.position.z + phase * offsetZ;

        // A led x beyond ±7680 (40*192) is mirrored to lead the other way; a led z below -17280
        // (-540*32) is pushed back from that limit by the lead.
        if (round > 40 * 192) {
            round = prey.position.x - phase * offsetX;
        } else if (round < -40 * 192) {
            round = prey.position.x - phase * offsetX;
        }

        if (lion < -540 * 32) {
            lion = -540 * 32 - phase * offsetZ;
        }

        // Beyond the launcher's range, both target coordinates are multiplied by range/est and the
        // phase is recomputed from the new point; e.g. range 2000 and est 4000 halve them.
        if (est > predator.getRange()) {
            round = round * predator.getRange() / est;
            lion = lion * predator.getRange() / est;
            phase = GameFlow.sqrt(GameFlow.distanceSquared(predator.position.x, predator.position.z, round, lion)) / 384;
        }

        ActorController.targetX = round;
        ActorController.targetY = lion;

        ActorController.velocity.x = (round - position.x) / phase;
        // Vertical speed is 480/phase plus 18*(phase/2); e.g. phase 10 gives 48 + 90 = 138.
        ActorController.velocity.y = 480 / phase - -18 * (phase / 2);
        ActorController.velocity.z = (lion - position.z) / phase;
        // Pickup checks wait half the flight, and the brush fields are cleared so the brush can
        // arm again.
        ActorController.delay = phase >> 1;

        ActorController.brushed = false;
        ActorController.brushCycle = 0x0;
        ActorController.t0 = 0x0;

        Hud.showFocus(round, lion, prey.getStatus());

        // setMode runs before focusedSlot is set; updateState reads focusedSlot only on later
        // ticks.
        ActorController.setMode(0x02);
        ActorController.focusedSlot = mitm;
    }

    /**
     * Starts a lunge from the object's current spot toward car t in mode 0x004. The approach lasts
     * four update ticks, since roamCycle is 4.
     */
    static final void startLunge(final int t) {

        final Unit target = RaceEngine.cars[t];
        ActorController.setMode(0x04);
        ActorController.focusedSlot = t;

        //flight phase
        int f0 = (target.position.z - position.z << 8) / 156;
        position.y = 0;
        ActorController.velocity.x = 0;
        // f0 is the z gap in ticks of 156 units, in 8.8 fixed point; - binds tighter than <<, so
        // the whole difference is shifted. Worked: a gap of 1560 gives f0 2560; 25165824
        // (384*65536)/2560 is 9830, plus 9*2560 = 23040, gives 32870, and >> 8 leaves 128.
        ActorController.velocity.y = 25165824 / f0 - (f0 * -18 >> 1);
        ActorController.velocity.y = ActorController.velocity.y >> 8;
        ActorController.velocity.z = 156;
        position.y = 384;

        ActorController.roamCycle = 4;
    }

    /**
     * Launches the object from car attacker to car target in mode 0x008, and does nothing unless
     * the engine is neutral. With brush set, setMode(0x408) also raises rush, which later keeps
     * finishAction from calling finishPhase.
     */
    static final void startAttack(final int attacker, final int target, final boolean brush) {

        if (RaceEngine.isNeutral() == false) {
            return;
        }

        RaceEngine.setSelectedCar(-1);

        if (Config.team == 0) {
            RaceEngine.switchCar(-1);
        }

        if (brush) {
            ActorController.setMode(0x400 | 0x8);
        } else {
            ActorController.setMode(0x08);
        }

        ActorController.focusedSlot = target;

        final Unit aggressor = RaceEngine.cars[attacker];
        final Unit destination = RaceEngine.cars[target];

        position.x = aggressor.position.x;
        // Starts 384 (24*16) above the attacker.
        position.y = aggressor.position.y + 24 * 16;
        position.z = aggressor.position.z;

        //Distance model
        int phase = GameFlow.sqrt(GameFlow.distanceSquared(aggressor.position.x, aggressor.position.z, destination.position.x, destination.position.z)) / 294;

        // Flight time in ticks of 294 units. A first guess from the plain distance projects the
        // target by that many velocity steps, and the projected distance gives the final count
        // plus one, so phase is at least 1; e.g. est 2940 gives 11.
        final int est = GameFlow.sqrt(GameFlow.distanceSquared(aggressor.position.x, aggressor.position.z, destination.position.x + phase * destination.velocity.x, destination.position.z + phase * destination.velocity.z));

        phase = est / 294 + 1;

        final int d0 = phase * destination.velocity.x;
        final int d1 = phase * destination.velocity.z;

        //flight phase
        ActorController.velocity.x = (destination.position.x + d0 - position.x) / phase;
        // velocity.y is 18*(phase/2), so for an even phase the 0x008 arc returns to its start
        // height after phase ticks; e.g. phase 6 gives 54 and steps of 45, 27, 9, -9, -27 and -45.
        ActorController.velocity.y = 0 / phase - -18 * (phase / 2);
        ActorController.velocity.z = (destination.position.z + d1 - position.z) / phase;

        // The 0x008 update closes the x and z gap over exactly this many ticks.
        ActorController.roamCycle = phase;
    }

    /**
     * Throws the object from 480 above car mitm in mode 0x001, in one of eight random directions.
     * gridLocked 40 makes updateState return early while it stays nonzero, and delay 10 then holds
     * back pickups for ten motion ticks.
     */
    static final void startRush(final int mitm) {

        final Unit proba = RaceEngine.cars[mitm];

        RaceEngine.setSelectedCar(-1);

        position.x = proba.position.x;
        position.y = proba.position.y + 30 * 16;
        position.z = proba.position.z;

        ActorController.setMode(0x01);
        RaceEngine.clearCarStates(0x6);

        ActorController.delay = 10;
        RaceEngine.gridLocked = 40;

        // o is a random byte masked to 0..7; it picks matching entries of GameFlow.rowValuesB and
        // GameFlow.formationTable, each scaled by a speed of 55 to 105 and shifted right by 8.
        final int o = (RaceEngine.randomByte() & 0xFF) & 0x07;

        final int range = RaceEngine.randomRange(55, 105);

        velocity.x = GameFlow.rowValuesB[o] * range >> 8;
        velocity.y = 0;
        velocity.z = GameFlow.formationTable[o] * range >> 8;
    }

    /**
     * Launches the object from the selected car in mode 0x100 toward a point taken from the camera
     * or from Config.centerY, using the same arc rule as the other launches.
     */
    static final void startRoam() {

        //Generate target
        boolean Passnotshoot = true;

        boolean frameEnable = false;

        int destX = 0;
        int destY;

        if (RaceEngine.playerSide == 0) {
            destX = Camera.getHeading() * 2;

            frameEnable = true;
        } else {
            // On side 1, d2 grows by one per 288 units of centerY. Passnotshoot turns false for
            // draws below 192 when d2 is above 50, below 128 above 45, and below 65 above 40; at
            // 40 or less it never does.
            int d2 = 67 + Config.centerY / 288;
            int d6 = RaceEngine.randomRange(0, 255);

            if (d2 > 0x32) {
                if (d6 < 0xC0) {
                    Passnotshoot = false;
                }
            } else if (d2 > 0x2D) {
                if (d6 < 0x80) {
                    Passnotshoot = false;
                }
            } else if (d2 > 0x28) {
                if (d6 < 0x41) {
                    Passnotshoot = false;
                }
            }
        }

        // A random point from minPickupCost+2 to minPickupCost-2 units of 288 behind, offset by
        // centerY less 2880; e.g. cost 10 and centerY 0 give -6336 to -5184.
        destY = RaceEngine.randomRange(-(RaceEngine.minPickupCost(RaceEngine.playerSide) + 2) * 288, -(RaceEngine.minPickupCost(RaceEngine.playerSide) - 2) * 288) + Config.centerY - 10 * 288;

        // frameEnable is true exactly when playerSide is 0, so this branch runs on any other side.
        // Passnotshoot pulls destY back 1440 more; otherwise destX moves to ±2880.
        if (RaceEngine.playerSide == 1 || frameEnable == false) {

            if (Passnotshoot == true) {
                destY -= 5 * 288;
            } else {
                destX = 10 * 288 * (RaceEngine.randomBool() ? 1 : -1);
            }
        }

        // The selected car must be read before setSelectedCar(-1) clears the selection.
        final Unit elect = RaceEngine.getSelectedCar();

        RaceEngine.finishPhase();
        RaceEngine.setSelectedCar(-1);

        ActorController.setMode(0x100);

        elect.actionCode = 0x6;

        position.x = elect.position.x;
        position.y = 0;
        position.z = elect.position.z;

        // A random z speed of 192 to 256 per tick sets the tick count; velocity.y = 9*phase lands
        // the arc after phase ticks, and delay matches it.
        int scale = RaceEngine.randomRange(192, 256);

        int phase = Math.abs(destY - position.z) / scale + 1;

        ActorController.velocity.x = (destX - position.x) / phase;
        ActorController.velocity.y = -phase * -18 >> 1;
        ActorController.velocity.z = (destY - position.z) / phase;
        ActorController.delay = phase;

        Tracer.trace(115);
    }

    /**
     * Idles the object in mode 0x200 and hides both sprites; the hide must follow setMode, which
     * makes them visible for any nonzero mode. Also clears rush.
     */
    static final void stopAll() {

        ActorController.setMode(0x200);

        ActorController.doll.visible = ActorController.selector.visible = false;

        ActorController.focusedSlot = -1;

        rush = false;
    }

    /**
     * Launches from car mitm in mode 0x080 and records it as both fourthCar and fifthCar. On side
     * 0 the destination z (pairOns) comes from the camera. Otherwise it lies 35 to 45 units of 288
     * before the object's current z, which is read here before the object is moved onto mitm
     * below.
     */
    static final void startDive(final Unit mitm) {

        RaceEngine.fourthCar = RaceEngine.fifthCar = mitm.index;

        int f0 = 0;
        int pairOns;

        if (RaceEngine.playerSide == 0) {
            f0 = Camera.getHeading();
            pairOns = f0 + (f0 * Camera.tiltScale / 20);
        } else {
            pairOns = position.z - RaceEngine.randomRange(35, 45) * 288;
        }

        int xFlat = 0;
        // Same side offsets as mode 0x020: ±6240 by flags 0x100000 and 0x80000.
        if ((mitm.flags & 0x100000) != 0) {
            xFlat = -13 * 480;
        } else if ((mitm.flags & 0x80000) != 0) {
            xFlat = 13 * 480;
        }

        RaceEngine.finishPhase();
        RaceEngine.setSelectedCar(-1);

        ActorController.setMode(0x080);

        mitm.actionCode = 0x6;

        final int fins = pairOns;

        position.x = mitm.position.x;
        position.y = 0;
        position.z = mitm.position.z;

        int flank;
        if (RaceEngine.playerSide == 0) {
            // Random spread that shrinks as stats.level rises; the camera offsets are added only
            // on side 0.
            flank = xFlat + RaceEngine.randomRange(0, (12 - mitm.stats.level) * 288 / 2) * (RaceEngine.randomBool() ? -1 : 1);

            flank += Camera.yawOffset << 1;

            flank += Camera.bankScale * f0 / 20;
        } else {
            flank = xFlat + RaceEngine.randomRange(0, (12 - mitm.stats.level) * 288 / 2) * (RaceEngine.randomBool() ? -1 : 1);
        }

        // A fixed z speed of 182 per tick; velocity.y = 9*phase brings the arc back down after
        // phase ticks. E.g. a z distance of 7280 gives phase 41.
        int scale = 7 * 26;
        int phase = Math.abs(fins - position.z) / scale + 1;

        ActorController.velocity.x = (flank - position.x) / phase;
        ActorController.velocity.y = -phase * -18 >> 1;
        ActorController.velocity.z = (fins - position.z) / phase;
        ActorController.delay = phase;

        RaceEngine.notifyCars(6);

        ActorController.targetX = flank;
        ActorController.targetY = fins;

        ActorController.focusedSlot = -1;
        int attack_team = RaceEngine.playerSide ^ 1;
        // On a public route, the last car of the side opposite playerSide (slot 10 or 21) is
        // focused; on side 1 it also becomes the active car.
        if (RaceEngine.isPublicRoute(RaceEngine.getCurrentTrack())) {

            ActorController.focusedSlot = attack_team * 11 + 11 - 1; //last car
            if (RaceEngine.playerSide == 1) {
                RaceEngine.switchCar(ActorController.focusedSlot);
                RaceEngine.getActiveCar().actionCode = 6;
            }
        }

        ActorController.jitterTarget();

        RaceEngine.clearOffsetFlag();
    }

    /**
     * Sets the mode and shows both sprites for any nonzero mode, hiding them for 0. 0x408 is
     * stored as 0x008 with rush raised; every other mode leaves rush as it is.
     */
    static final void setMode(int mentu) {

        if (mentu == 0x408) {
            mentu = 0x008;

            rush = true;
        }
        ActorController.stateId = mentu;

        ActorController.doll.visible = ActorController.selector.visible = (mentu != 0);
    }

    /**
     * Returns the focused car only in the three modes that follow a car (0x002, 0x004, 0x008),
     * otherwise null; focusedSlot must be a valid slot in those modes.
     */
    static final Unit getTargetActor() {
        switch (stateId) {
            case 0x002:
            case 0x004:
            case 0x008:
                return RaceEngine.cars[focusedSlot];
        }
        return null;
    }

    /**
     * actionSpeed during pursuit, 0x100 otherwise.
     */
    static final int getMoveSpeed() {
        if (ActorController.stateId == 0x2) {
            return actionSpeed;
        }
        return 0x100;
    }

    /**
     * Maps move speed to a rate that grows as speed drops. 256 and up gives 0x100, above 204 gives
     * 0x119, above 127 gives 0x133, and anything lower gives 0x14D; e.g. a pursuit at actionSpeed
     * 150 gives 0x133.
     */
    static final int getTickRate() {
        if (getMoveSpeed() >= 0x100) {
            return 0x100;
        }
        if (getMoveSpeed() > 0xCC) {
            return 0x119;
        }
        if (getMoveSpeed() > 0x7F) {
            return 0x133;
        }
        return 0x14D;
    }

    /**
     * One tick of free flight. It counts down delay, stops early when the object rests on the
     * ground, and moves by velocity under gravity. It then checks, in order, for a catch by a
     * nearby locked car, for leaving the field and for landing; each of these may change stateId.
     */
    private static void motion() {

        if (delay != 0) {
            --delay;
        }

        // This rest test is what stops updates once a bounce has rounded every velocity component
        // to 0 on the ground.
        if (velocity.x == 0 && velocity.y == 0 && velocity.z == 0 && position.y == 0) {
            return;
        }

        // Assets.tempPosition is shared scratch; init keeps the position from before this step for
        // the 0x100 field-exit test.
        final Position init = Assets.tempPosition;

        init.x = ActorController.position.x;
        init.y = ActorController.position.y;
        init.z = ActorController.position.z;

        int dx = velocity.x;
        // Subtracting half of the 18 gravity before the step makes the height after n ticks
        // exactly n*velocity.y - 9*n*n above the start. A launch with velocity.y = 9*steps
        // therefore returns to its start height after steps ticks.
        int dy = velocity.y - 9;
        int dz = velocity.z;

        int ddy = -18;

        // While waitingFlag is set, each step and the gravity are scaled by timeoutMs percent;
        // e.g. 50 halves them.
        if (RaceEngine.waitingFlag == true) {
            //slow these down
            dx = dx * RaceEngine.timeoutMs / 100;
            dy = dy * RaceEngine.timeoutMs / 100;
            dz = dz * RaceEngine.timeoutMs / 100;
            ddy = ddy * RaceEngine.timeoutMs / 100;
        }

        ActorController.position.x += dx;
        ActorController.position.y += dy;
        ActorController.position.z += dz;
        ActorController.velocity.y += ddy;

        //a locked opposing car close by catches it low in the air
        if (RaceEngine.isNeutral() && (ActorController.stateId == 0x100 || ActorController.stateId == 0x080) && (position.y < 0x3C * 16)) {
            // Scans the eleven cars of the side opposite Config.team. While the object is below
            // 960 (0x3C*16), the first locked car within 960 units (921600 squared) knocks it up
            // into mode 0x001 and ends the scan.
            final int s = ((Config.team ^ 1) * 11) + 11;
            for (int h = (Config.team ^ 1) * 11; h < s; ++h) {
                if (RaceEngine.cars[h].isLocked() && RaceEngine.cars[h].getDistanceSq() < 921600) {

                    if (Config.team == 1) {
                        RaceEngine.switchCar(h);
                    }

                    ActorController.setMode(0x001);
                    ActorController.velocity.x = RaceEngine.randomRange(-175, 175);
                    ActorController.velocity.y = 100;
                    ActorController.velocity.z = RaceEngine.randomRange(-175, 175);

                    RaceEngine.clearCarStates(0x6);
                    RaceEngine.notifyCars(0x6);
                    // Pickups then wait 50 ticks.
                    ActorController.delay = 50;
                    break;
                }
            }
        }

        //out of the field
        if (RaceEngine.isNeutral() && ActorController.stateId != 0x200
                && (position.x > 240 * 32 || position.x < -240 * 32 || position.z > 540 * 32 || position.z < -540 * 32)) {
            // Leaving x ±7680 or z ±17280 while neutral reports a phase state chosen by mode, 6 by
            // default; idle 0x200 is exempt.
            int state = 0x6;

            switch (ActorController.stateId) {
                case 0x001: {
                    // A loose object that leaves within z ±14400 gives state 2, and bumps closing
                    // when the selected play has flag 2. Past either end line it gives 5 or 9.
                    if (position.z <= 450 * 32 && position.z >= -(450 * 32)) {
                        state = 0x2;
                        if ((RaceEngine.selectedPlays[RaceEngine.playerSide].flags & 2) != 0) {
                            ++RaceEngine.closing;
                        }
                        break;
                    }

                    // Both sides of the test are 0 or 1: 0 when Config.team is playerSide, and 0
                    // when z is positive. Equal values give 5 unless gameType is 1; every other
                    // case gives 9.
                    if (((Config.team == RaceEngine.playerSide) ? 0 : 1) == ((position.z > 0) ? 0 : 1)) {
                        if (RaceEngine.gameType != 0x1) {
                            state = 0x5;
                        } else {
                            state = 0x9;
                        }
                    } else {
                        state = 0x9;
                    }
                    break;
                }

                case 0x040: {
                    Hud.hideFocusPoint();
                    if (position.z > 450 * 32 || position.z < -(450 * 32)) {
                        state = 0x9;
                    } else {
                        RaceEngine.setActionTarget((byte) 0x5, position.x, position.z);
                        state = 0x2;
                    }
                    break;
                }
                case 0x080: {
                    Hud.hideFocusPoint();
                    RaceEngine.setActiveTeam(Config.team ^ 1);
                    RaceEngine.updateCarStates();
                    ++RaceEngine.closing;
                    if (position.z < -(450 * 32)) {
                        state = 0x9;
                    } else {
                        state = 0x2;
                    }
                    break;
                }
                case 0x100: {
                    //judged from the position before this step
                    if (init.y >= 960 && init.x >= -888 && init.x <= 888) {
                        state = 0x7;
                    } else {
                        state = 0x8;
                    }
                    break;
                }
                default:
                    break;
            }

            // A pursuit that leaves the field reports no phase state.
            if (ActorController.stateId != 0x002) {
                RaceEngine.setPhaseState(state, position.x, position.z);
            }
        }

        //bounce on the ground
        if (position.y < 0) {
            // Landing: clamp to the ground, report according to mode, then damp and scatter the
            // velocity.
            position.y = 0;

            // free is taken before the switch below may change stateId to 0x001.
            final boolean free = ActorController.stateId == 0x080 || ActorController.stateId == 0x040 || ActorController.stateId == 0x100;

            if (ActorController.stateId == 0x100 && RaceEngine.isNeutral()) {
                RaceEngine.setPhaseState(0x08, position.x, position.z);
            }

            // 0x002 hides the focus and falls through to report state 6 like 0x010, and both then
            // join 0x004, 0x040 and 0x080 in becoming loose 0x001. Modes not listed, such as 0x008
            // and 0x020, return without damping.
            switch (ActorController.stateId) {
                case 0x001:
                case 0x100:
                case 0x200:
                    break;
                case 0x002:
                    Hud.hideFocus();
                    // fall through
                case 0x010:
                    RaceEngine.setPhaseState(0x06, position.x, position.z);
                    // fall through
                case 0x004:
                case 0x040:
                case 0x080:
                    ActorController.setMode(0x001);
                    break;
                default:
                    return;
            }

            // Keeps 30 to 80 percent of each horizontal speed and flips the vertical speed to 20
            // to 45 percent upward; e.g. velocity.y -100 with jitter -30 becomes 30.
            int jitter = RaceEngine.randomRange(30, 80);
            ActorController.velocity.x = ActorController.velocity.x * jitter / 100;

            jitter = RaceEngine.randomRange(-45, -20);
            ActorController.velocity.y = ActorController.velocity.y * jitter / 100;

            jitter = RaceEngine.randomRange(30, 80);
            ActorController.velocity.z = ActorController.velocity.z * jitter / 100;

            // The free modes get heavier random damping: z may flip and drop to a fifth, drop to a
            // fifth or a third, or stay; x may flip to a fifth, drop to a third, or stay. Other
            // modes flip x and z each on a coin toss, dividing by 3 when flipped.
            if (free) {
                switch (RaceEngine.randomRange(0, 7)) {
                    case 0: {
                        ActorController.velocity.z = -ActorController.velocity.z;
                        ActorController.velocity.z = ActorController.velocity.z / 5;
                        break;
                    }
                    case 1: {
                        ActorController.velocity.z = ActorController.velocity.z / 5;
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        ActorController.velocity.z = ActorController.velocity.z / 3;
                        break;
                    }
                }

                switch (RaceEngine.randomRange(0, 3)) {
                    case 3: {
                        ActorController.velocity.x = -ActorController.velocity.x;
                        ActorController.velocity.x = ActorController.velocity.x / 5;
                        break;
                    }
                    case 1:
                    case 2: {
                        ActorController.velocity.x = ActorController.velocity.x / 3;
                        break;
                    }
                }
            } else {
                if (RaceEngine.randomBool()) {
                    ActorController.velocity.x = -ActorController.velocity.x;
                    ActorController.velocity.x = ActorController.velocity.x / 3;
                }
                if (RaceEngine.randomBool()) {
                    ActorController.velocity.z = -ActorController.velocity.z;
                    ActorController.velocity.z = ActorController.velocity.z / 3;
                }
            }

            //small velocities come to rest
            if (Math.abs(ActorController.velocity.x) < 2) {
                // Speeds under 2 snap to 0, so repeated bounces reach the rest state tested at the
                // top of motion.
                ActorController.velocity.x = 0;
            }
            if (Math.abs(ActorController.velocity.y) < 2) {
                ActorController.velocity.y = 0;
            }
            if (Math.abs(ActorController.velocity.z) < 2) {
                ActorController.velocity.z = 0;
            }

            Hud.hideFocusPoint();
        }
    }

    /**
     * Hands the object to target and drops to mode 0; storerena keeps the mode it ended from,
     * which picks the follow-ups. The online-owner branch below returns before the trace,
     * trailCar, lastResult and phaseDone are set.
     */
    static final void finishAction(final Unit target) {

        final int storerena = ActorController.stateId;

        if (RaceEngine.gameType != 1) {
            // Outside gameType 1, a loose or diving object caught by a car not on Config.team
            // bumps closing unless isOnlineOwner.
            if ((storerena == 0x001 || storerena == 0x080) && target.team != Config.team && RaceEngine.isOnlineOwner() == false) {
                ++RaceEngine.closing;
            }
        }

        RaceEngine.selectCar(target.index);
        target.clearState();

        // stateId still equals storerena here, so finishPhase is skipped after a lunge (0x004) and
        // after a rush attack (0x008 with rush set).
        if (storerena != 0x4 && (rush == false || ActorController.stateId != 0x8)) {
            RaceEngine.finishPhase();
        }

        ActorController.setMode(0);

        ActorController.focusedSlot = -1;

        if (storerena == 0x001 || storerena == 0x040 || storerena == 0x080) {

            RaceEngine.updateCarStates();

            RaceEngine.notifyCars(0x8);
            Hud.hideFocusPoint();
        }

        // For the online owner, a catch by fourthCar's side at z above 2880 with closing at 0
        // reports phase state 2 at the mirrored z and stops here.
        if (RaceEngine.isOnlineOwner() && target.team == RaceEngine.cars[RaceEngine.fourthCar].team && position.z > 2880 && RaceEngine.closing == 0) {
            RaceEngine.setPhaseState(0x02, position.x, -position.z);
            return;
        }

        if (storerena == 0x002) {
            Tracer.trace(115);
        }

        // After a pursuit or an attack, a target that is not available reports phase state 6 at
        // the target's position.
        if (storerena == 0x002 || storerena == 0x008) {
            if (target.isAvailable() == false) {
                RaceEngine.setPhaseState(0x6, target.position.x, target.position.z);
            }
        }

        if (storerena == 0x002) {
            RaceEngine.trailCar = target.index;
        }

        // Records the frame tick count from FootballGame at hand-over.
        lastResult = FootballGame.getFrameTicks();

        if (RaceEngine.gameType == 0x1) {
            RaceEngine.phaseDone = true;
        }
    }

    /**
     * Sends the object off car pawn in mode 0x10 with a random velocity whose z is 25 to 75, so
     * positive, unlike the negative z of outcome 2. pawn is recorded as sixthCar, and a delay of
     * 10000 keeps pickups off after it bounces into 0x001.
     */
    private static void startFlee(final Unit pawn) {

        ActorController.setMode(0x10);

        ActorController.focusedSlot = -1;

        RaceEngine.showHint();

        //Direction
        ActorController.velocity.x = RaceEngine.randomRange(-75, 75);
        ActorController.velocity.y = RaceEngine.randomRange(-75, 64);
        ActorController.velocity.z = RaceEngine.randomRange(25, 75);

        RaceEngine.sixthCar = pawn.index;
        ActorController.delay = 50 * 200;
    }

    /**
     * Sends the focused car, if any, toward a point near (targetX, targetY). It then shows the
     * focus point at the exact target, with focusedSlot possibly -1.
     */
    private static void jitterTarget() {
        if (ActorController.focusedSlot != -1) {
            final Unit make = RaceEngine.cars[ActorController.focusedSlot];
            final int g0 = ActorController.targetX;
            final int g1 = ActorController.targetY;

            int flex;
            int fall;

            if (g0 < 0) {
                flex = (g0 + RaceEngine.randomRange(1296, 1296));
                fall = (g1 + RaceEngine.randomRange(1296, 1296));
            } else {
                // Offsets of up to 1296 either way on each axis.
                flex = (g0 + RaceEngine.randomRange(-1296, 1296));
                fall = (g1 + RaceEngine.randomRange(-1296, 1296));
            }

            // A point past x ±7680 or z ±17280 is pulled in to ±7200 or ±16800, inside those
            // limits; e.g. flex 8000 becomes 7200, while 7500 stays.
            if (flex < -240 * 32) {
                flex = -7200;
            }
            if (flex > 240 * 32) {
                flex = 7200;
            }

            if (fall < -540 * 32) {
                fall = -16800;
            }
            if (fall > 540 * 32) {
                fall = 16800;
            }

            make.moveTo(flex, fall);
        }

        Hud.showFocusPoint(ActorController.targetX, ActorController.targetY, ActorController.focusedSlot);
        Tracer.trace(115);
    }
}
