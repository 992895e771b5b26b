/*
 * Runs the in-play heads-up layer: a sliding command menu of up to six icons, a direction selector
 * placed at the active unit's ground position, screen markers for players, a name tooltip, a timed
 * flash message and the end-of-period stats screen. All state is static and shared. handleInput,
 * update and drawHud read and write the same menu fields, where state 3 means closed, 0 opening, 1
 * open and 2 closing, and menuSlots[0] carries the slide progress. A menu is built by calling
 * resetMenu, then addItem once per command, then openMenu; canOpenMenu gates each of these steps
 * and also sets the hint flag that drawHud blinks. loadAssets must have run before the draw and
 * update methods, which use the sprites, images and rectangles it creates; release drops them and
 * marks them for rebuilding.
 */
package unnamed;

final class Hud {

    private static int rowHeight;

    static
    {
        Display2.display.getWidth();
        // Set once, when the class initialises, to a fifth of the display height; for example, a
        // 320-pixel screen gives 64. paint lifts the header text this far above
        // GameFlow.barCounter.
        rowHeight = 100 * Display2.display.getHeight() / 100 / 5;
    }

    /**
     * Frame tick of the last resetMenu. canOpenMenu refuses for the 9 ticks after it, but not on
     * that tick itself.
     */
    private static int closedAt;
    /**
     * Frame tick of the last openMenu. handleInput accepts the 0x1010 keys only once more than 10
     * ticks have passed since then.
     */
    private static int openedAt;
    /**
     * cellWidth and cellHeight end up as the size of the last icon loaded, and drawHud uses that
     * size as the cell for every icon.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Direction index 0..7 chosen by the command 11 cost search in drawHud, or -1 when no cost
     * fell below the cap; getBestSlot returns it.
     */
    private static int bestSlot;
    private static Bitmap hudImage;
    /**
     * Ground sprite that shows frames[k2] for the direction drawHud picks; it is hidden whenever
     * no direction applies.
     */
    private static Sprite selector;
    /**
     * Eight 64x64 crops, one for each direction index 0..7.
     */
    private static Bitmap[] frames = new Bitmap[8];
    /**
     * Image id for each command number, or -1 for commands that have no icon.
     */
    private static int[] iconIds = new int[18];
    /**
     * Two-int buffer that canOpenMenu passes to findTargetSlot; only element 0 is read afterwards.
     */
    private static int[] scratch = new int[2];
    private static MutableString headerText;
    private static Bitmap headerIcon;
    /**
     * 3 closed, 0 sliding in, 1 open, 2 sliding out. update moves 0 on to 1, and moves 2 on to 3
     * through resetMenu.
     */
    private static int state;
    /**
     * Index of the highlighted entry, 0..itemCount-1, so menuSlots[1 + selected] holds its command
     * number.
     */
    private static int selected;
    /**
     * Command number of the highlighted entry, recorded by drawHud on each frame in which the menu
     * is not closed.
     */
    private static int lastChoice;
    static int itemCount;
    /**
     * Entries 0 and 1 are 6x11 arrows at the two ends of the menu row; entries 2 and 3 are 11x6
     * arrows drawn above and below hudImage.
     */
    private static Bitmap[] arrowImages = new Bitmap[4];
    private static MutableString[] labels = new MutableString[18];
    /**
     * Two 21x21 frames that alternate while hasHint is set.
     */
    private static Bitmap[] toggleImages = new Bitmap[2];
    // [0] is the slide animation progress (0..127), [1..6] hold the menu entries
    private static int[] menuSlots = new int[7];
    /**
     * Cleared and possibly set again on every canOpenMenu call that gets past the reopen delay, so
     * it reflects the latest such call.
     */
    private static boolean hasHint;
    private static MutableString detailText = new MutableString(32);
    /**
     * -1 or 1 while the row slides after a selection change, and 0 once the slide ends.
     */
    private static int direction;
    private static Bitmap[] icons = new Bitmap[18];
    /**
     * Eleven Toolbars, created and initialised in loadAssets.
     */
    private static Toolbar[] panels = new Toolbar[11];
    private static Toolbar infoPanel;
    private static RecIndicator mapOverlay;
    /**
     * One marker for each of the four RaceEngine.pitCars entries.
     */
    static RecIndicator[] mapMarkers;
    private static Rect bounds;
    /**
     * Screen boxes of the four markers, used to spread apart markers that overlap.
     */
    private static Rect[] playerBounds;
    /**
     * Follows flag 10 of the active unit; update sets it.
     */
    private static boolean showMap;
    private static boolean showPlayers;
    private static Animation overlayA;
    private static Animation overlayB;
    /**
     * Update ticks left for the flash message, where 0 means no flash. canOpenMenu refuses while
     * it is nonzero.
     */
    private static int flashTimer;
    static boolean flashing;
    /**
     * Index into RaceEngine.cars whose distance to focusPoint picks the focus sprite's frame, or
     * -1 for none.
     */
    private static int focusedPlayer;
    private static Point focusPoint;
    private static Sprite focusSprite;
    private static Bitmap[] spriteFrames;
    private static Sprite playSprite;
    private static Point cursorPoint;
    public static Bitmap banner;
    /**
     * True until the first load of sprites, animations and markers; release sets it again.
     */
    private static boolean needsLoad = true;
    private static Rect tooltipBounds;
    private static int tooltipPlayer;
    /**
     * Counted down once per update; the tooltip hides when it drops below 0.
     */
    private static int tooltipTimer;
    static boolean tooltipShown;
    static int stage;
    /**
     * stage counts the stats pages shown so far; advanceStats stops once stageLimit reaches 2.
     */
    private static int stageLimit;
    private static int pageIndex;
    static boolean statsVisible;
    /**
     * Shared by drawDetailBar, drawStats and advanceStats, each of which sets it before use.
     */
    private static Rect statsBounds;
    private static MutableString timeBuilder = new MutableString(16);
    /**
     * Bottom edge of the stage-0 stats panel, kept so the prompt box can sit under it on later
     * frames.
     */
    private static int statsTop = 0;

    static final void paint(Graphics2 g)
    {
        // Nothing is drawn while RaceEngine.raceStatus is 5; drawDetailBar skips its text in the
        // same case.
        if(RaceEngine.raceStatus==5)
        {
            return;
        }
        boolean menuOverlay = RaceEngine.menuActive && RaceEngine.replayActive;
        if(menuOverlay)
        {
            // Clips to the whole screen. 100 * size / 100 is simply the full size, written in the
            // same percent form the code uses for 50% and 2%.
            g.setClip(0, 0, 100 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100);
            g.setColor(0);
            int contentX=computeIconOffset();
            // The header text sits rowHeight above the bar position and its icon sits at the bar
            // position itself, both at the x offset computeIconOffset derives from icons[0].
            int contentY=GameFlow.barCounter-rowHeight;
            Ui.drawTextAt(g, RaceEngine.currentBanner, 0xffffff, headerText, contentX, contentY, 17);
            g.drawImage(headerIcon, contentX, GameFlow.barCounter, 33);
        }

    }

    /**
     * Returns true only when the menu is closed and none of its keys were used, which leaves the
     * keys to the caller; every other path returns false.
     */
    static final boolean handleInput(int keys)
    {
        // Soft key 140 asks for RaceEngine.nextState 5 in any menu state. The soft-key test
        // further down excludes 140, so this key does not also cancel the menu.
        if(Ui.softKeyPressed && Ui.pressedSoftKey == 140)
        {
            RaceEngine.nextState = 5;
        }
        if(state == 3)
        {
            // With the menu closed: on team 1 the 0x1010 keys turn auto mode on, the 0x8203 keys
            // step through the ranked units, and 0x20 builds and opens the command menu. Each of
            // these paths returns false.
            if((keys & 0x1010) != 0 && Config.team == 1 && canOpenMenu())
            {
                RaceEngine.setAutoMode(true);
            }
            if((keys & 0x8203) != 0 && cycleFocus(keys))
            {
                return false;
            }
            if((keys & 0x20) != 0 && RaceEngine.hasActiveCar() && canOpenMenu())
            {
                openCommands();
                return false;
            }
            return true;
        }
        // While the menu is not closed, keys that cycleFocus consumed are masked out so they
        // cannot also move the selection below.
        if((keys & 0x8203) != 0 && cycleFocus(keys))
        {
            keys &= ~0x8203;
        }
        // The selection moves only after the previous slide has finished. A move sets direction
        // and restarts menuSlots[0] at 0, so update animates the row by one cell. The index wraps:
        // with 4 entries, back from 0 gives 3 and forward from 3 gives 0.
        if(menuSlots[0] >= 127)
        {
            if((keys & 0x804) != 0)
            {
                direction = -1;
                menuSlots[0] = 0;
                if(selected > 0)
                {
                    selected--;
                } else
                {
                    selected = itemCount - 1;
                }
            }
            if((keys & 0x2008) != 0)
            {
                direction = 1;
                menuSlots[0] = 0;
                if(selected < itemCount - 1)
                {
                    selected++;
                } else
                {
                    selected = 0;
                }
            }
        }
        // Any remaining keys go to the active unit, but only when its team differs from
        // Config.team.
        if(keys != 0 && RaceEngine.hasActiveCar() && Config.team != RaceEngine.getActiveCar().team)
        {
            RaceEngine.getActiveCar().applyButtons(keys);
        }
        // Any other soft key cancels. State 2 makes update slide the menu out and call resetMenu
        // once progress drops below 0, while the pause on input and clock ends at once.
        if(Ui.softKeyPressed && Ui.pressedSoftKey != 140)
        {
            RaceEngine.setAutoMode(false);
            state = 2;
            RaceEngine.pauseInput = false;
            RaceEngine.pauseClock = false;
            Ui.releaseSoftKey(14);
        }
        // The 0x1010 keys confirm only more than 10 ticks after openMenu. After resetRange,
        // openedAt is 100000, which blocks confirming for any frameTicks up to 100010.
        if((keys & 0x1010) != 0 && FootballGame.frameTicks - openedAt > 10)
        {
            // When Config.team is not 0, control first switches to the ranked unit at focusIndex,
            // so the command goes to that unit.
            if(Config.team != 0)
            {
                RaceEngine.switchCar(RaceEngine.rankOrder[RaceEngine.focusIndex]);
            }
            RaceEngine.pauseInput = false;
            RaceEngine.pauseClock = false;
            // Dispatches on the highlighted command number. Numbers 3 and 13 have no case, so they
            // do nothing but still close the menu.
            switch(menuSlots[1 + selected])
            {
            case 0:
                RaceEngine.getActiveCar().doSnap();
                break;
            case 1:
                RaceEngine.getActiveCar().doRun();
                break;
            case 2:
                RaceEngine.getActiveCar().doPass();
                break;
            case 4:
                RaceEngine.getActiveCar().doSpike();
                break;
            case 5:
                RaceEngine.getActiveCar().doKneel();
                break;
            case 6:
                RaceEngine.getActiveCar().doBlitz();
                break;
            case 7:
                RaceEngine.getActiveCar().doCover();
                break;
            case 8:
                RaceEngine.getActiveCar().doDoubleCover();
                break;
            case 9:
                RaceEngine.getActiveCar().doBlock();
                break;
            case 10:
                RaceEngine.getActiveCar().doTackle();
                break;
            case 11:
                RaceEngine.getActiveCar().doPunt();
                break;
            case 12:
                RaceEngine.getActiveCar().doFieldGoal();
                break;
            case 14:
                RaceEngine.getActiveCar().doSwitch();
                break;
            case 15:
                RaceEngine.getActiveCar().doAudible();
                break;
            case 16:
                RaceEngine.getActiveCar().doTimeout();
                break;
            default:
                break;
            }
            // Confirming closes the menu without the slide-out: resetMenu returns to state 3 at
            // once and stamps closedAt, which blocks reopening for 9 ticks.
            resetMenu();
            RaceEngine.resetInput(0);
            Ui.releaseSoftKey(14);
        }
        return false;
    }

    /**
     * Appends a command to the first free slot of menuSlots[1..6], only while the menu is closed
     * and canOpenMenu allows it. Command 4 has no icon or label and is always refused, and false
     * also comes back when all six slots are full.
     */
    static final boolean addItem(int item)
    {
        if(item == 4)
        {
            return false;
        }
        if(state != 3)
        {
            return false;
        }
        if(!canOpenMenu())
        {
            return false;
        }
        for(int i = 0; i < 6; i++)
        {
            if(menuSlots[i + 1] == -1)
            {
                menuSlots[i + 1] = item;
                // Keeps the middle entry highlighted: selected becomes the new count halved,
                // giving 1 after 3 entries and 2 after 5.
                selected = ++itemCount >> 1;
                return true;
            }
        }
        return false;
    }

    static final void resetRange()
    {
        // Putting closedAt far in the past lets canOpenMenu pass its reopen delay at once. Putting
        // openedAt far ahead makes frameTicks - openedAt negative for any frameTicks below 100000,
        // so confirming waits for openMenu.
        closedAt = -100000;
        openedAt = 100000;
    }

    static final void resetMenu()
    {
        // Sets all seven slots to -1, including the slide progress, which the first update after
        // openMenu raises from -1 by 33.
        for(int i = 0; i < 7; i++)
        {
            menuSlots[i] = -1;
        }
        state = 3;
        itemCount = 0;
        selected = 0;
        // Stamping the current tick lets canOpenMenu still pass on this same tick, so openCommands
        // can reset and refill the menu in one call, while later ticks wait out the delay.
        closedAt = FootballGame.frameTicks;
        Ui.releaseSoftKey(14);
    }

    // The unlabelled left soft key opens the menu while the hint shows: the commands that fit the controlled
    // player. On defence it works on the defenders ranked by the switch (auto mode), picked with up/down.
    private static void openCommands()
    {
        // Turns auto mode on first for team 1, because cycleFocus requires auto mode and must work
        // while the menu is open.
        if(Config.team == 1 && !RaceEngine.autoMode)
        {
            RaceEngine.setAutoMode(true);
        }
        resetMenu();
        Unit unit = RaceEngine.getActiveCar();
        // Team 1 gets five defensive commands. Otherwise the list depends on whether the active
        // unit is selected, and commands 2 and 1 are added only when its carState is 4.
        if(Config.team == 1)
        {
            addItem(10);
            addItem(6);
            addItem(7);
            addItem(8);
            addItem(14);
        } else if(unit.selected)
        {
            if(unit.carState == 4)
            {
                addItem(2);
                addItem(1);
            }
            addItem(5);
            addItem(16);
        } else
        {
            addItem(9);
            addItem(14);
        }
        // Every addItem and openMenu call re-checks canOpenMenu; if the check fails, nothing is
        // added and the menu stays closed.
        openMenu();
    }

    // Up/down while switching on defence (auto mode): the next or previous of the ranked defenders takes control
    private static boolean cycleFocus(int keys)
    {
        // Needs auto mode, team 1, a non-negative focusIndex and at least two ranked entries.
        if(!RaceEngine.autoMode || Config.team != 1 || RaceEngine.focusIndex < 0 || RaceEngine.rankOrder[1] == -1)
        {
            return false;
        }
        // count ends as the number of leading entries in rankOrder that are not -1, at most 11.
        int count = 1;
        while(count < 11 && RaceEngine.rankOrder[count] != -1)
        {
            count++;
        }
        // Keys in mask 0x201 step back by adding count - 1; other keys step forward by 1, both
        // modulo count. With 4 entries, stepping back from 0 gives 3.
        RaceEngine.focusIndex = (RaceEngine.focusIndex + ((keys & 0x201) != 0 ? count - 1 : 1)) % count;
        RaceEngine.switchCar(RaceEngine.rankOrder[RaceEngine.focusIndex]);
        RaceEngine.getActiveCar().takeFocus();
        return true;
    }

    static final void openMenu()
    {
        if(!canOpenMenu())
        {
            return;
        }
        // State 0 starts the slide-in. Input and clock stay paused until the menu is confirmed or
        // cancelled. Soft key 14 is registered here, and handleInput treats it as a cancel, like
        // any soft key other than 140.
        state = 0;
        openedAt = FootballGame.frameTicks;
        RaceEngine.pauseInput = true;
        RaceEngine.pauseClock = true;
        RaceEngine.waitTicks = 100;
        RaceEngine.setTimeout(25);
        RaceEngine.resetInput(0);
        Ui.addSoftKey(14, 4);
    }

    private static int computeIconOffset()
    {
        int contentX=0;
        // Returns the left x that centres icons[0] on the screen, for example (240 - 40) / 2 =
        // 100, or 0 when that icon is missing.
        if(icons[0] != null)
        {
            Bitmap icon = icons[0];
            int width = icon.image.getWidth();
            contentX=(100 * Display2.display.getWidth() / 100 - width)>>1;
        }
        return contentX;
    }

    /**
     * Draws the column for switching between defenders, then either the hint button or the command
     * row, then the bottom detail bar. While the menu is fully open it also points the selector,
     * and while the menu is not closed it blinks a marker above the active unit.
     */
    static final void drawHud(Graphics2 g)
    {
        g.setClip(0, 0, 100 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100);
        boolean cond = false;
        selector.visible = false;
        // Assets.textBuffer is rebuilt on every frame as the label for the detail bar.
        Assets.textBuffer.setLength(0);
        int drawn = 0;
        int width = cellWidth;
        int height = cellHeight;
        int step;
        // step is the spacing of the three visible cells, 5 pixels less than the icon width so
        // neighbouring icons overlap. startX centres the middle cell, then shifts by up to one
        // step as menuSlots[0] runs from 0 to 127. For example, a width of 240 with cellWidth 45
        // gives step 40, half 20 and startX 60, so the cells sit at 60, 100 and 140.
        int half = (step = width - 5) >> 1;
        int startX = ((100 * Display2.display.getWidth() / 100) >> 1) - half - step - direction * step * menuSlots[0] / 127;
        // The row top sits 13 pixels above the bottom edge, clear of the 13-pixel detail bar.
        int rowY = 100 * Display2.display.getHeight() / 100 - height - 13;
        // While switching on defence with at least two ranked units, an arrow, hudImage and a
        // second arrow are stacked 2 pixels apart from y = 5, centred on hudRightX, which lies 5
        // pixels in from the right edge.
        if(RaceEngine.autoMode && RaceEngine.raceStatus == 4 && RaceEngine.rankOrder[1] != -1)
        {
            Bitmap bitmap = arrowImages[2];
            int arrowWidth = bitmap.image.getWidth();
            int arrowHeight = arrowImages[2].image.getHeight();
            int hudWidth = Hud.hudImage.image.getWidth();
            int hudHeight = Hud.hudImage.image.getHeight();
            int hudRightX = (100 * Display2.display.getWidth() / 100) - (hudWidth >> 1) - 5;
            g.drawImage(arrowImages[2], hudRightX - (arrowWidth >> 1), 5, 0);
            int hudDrawY = 5 + (arrowHeight + 2);
            g.drawImage(Hud.hudImage, hudRightX - (hudWidth >> 1), hudDrawY, 0);
            g.drawImage(arrowImages[3], hudRightX - (arrowWidth >> 1), hudDrawY + (hudHeight + 2), 0);
        }
        // In any state other than closed or closing, the bar gets a label: the highlighted entry's
        // text, or text 81 when the menu has no entries.
        if(state != 3 && state != 2)
        {
            if(itemCount == 0)
            {
                Assets.appendTextTo(81, Assets.textBuffer);
            } else
            {
                Assets.textBuffer.append(labels[menuSlots[1 + selected]]);
            }
            cond = true;
        }
        // When the menu is closed and may open, the hint button is drawn at the bottom centre,
        // switching frames every 2 ticks while hasHint is set, and drawing stops there.
        if(canOpenMenu() && state == 3)
        {
            if(cond)
            {
                drawDetailBar(g, Assets.textBuffer);
            } else
            {
                detailText.setLength(0);
            }
            int frame = 0;
            if(hasHint)
            {
                frame = FootballGame.frameTicks >> 1 & 1;
            }
            g.drawImage(toggleImages[frame], 50 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100 - 3, 33);
            return;
        }
        // When the menu is closed but may not open, the row is not drawn.
        if(state == 3)
        {
            if(cond)
            {
                g.drawImage(icons[lastChoice], startX + step, rowY, 0);
                drawDetailBar(g, Assets.textBuffer);
                return;
            }
            detailText.setLength(0);
            return;
        }
        lastChoice = menuSlots[1 + selected];
        // A single entry is drawn alone at computeIconOffset; with two or more entries, the loop
        // draws the previous, highlighted and next entries.
        if(itemCount == 1)
        {
            g.drawImage(icons[menuSlots[1]], computeIconOffset(), rowY, 0);
        } else if(itemCount != 0)
        {
            for(int j1 = 0; j1 < 3; j1++)
            {
                int k1;
                // While the row slides, indices are taken around selected - direction, the entry
                // that was highlighted before the move. When progress reaches 127, update resets
                // direction to 0, so the index base and the pixel offset switch back together.
                if(menuSlots[0] >= 127)
                {
                    k1 = (selected - 1) + j1;
                } else
                {
                    k1 = ((selected - direction) - 1) + j1;
                }
                // Negative indices wrap from the end; for example, -1 with 4 entries becomes 3.
                if(k1 < 0)
                {
                    int wrap = Math.abs(k1) % itemCount;
                    k1 = itemCount - wrap;
                }
                // Indices past the end wrap to the start. With 2 entries the modulus is 1, so any
                // overflow shows entry 0; for example, selected 1 shows entries 0, 1 and 0.
                if(k1 >= itemCount)
                {
                    if(itemCount < 3)
                    {
                        k1 %= (itemCount - 1);
                    } else
                    {
                        k1 %= itemCount;
                    }
                }
                int l2;
                // drawn counts only the icons actually placed, so the cells stay packed from
                // startX.
                if((l2 = menuSlots[k1 + 1]) != -1)
                {
                    int l3 = startX + drawn * step;
                    // icons further from the centre sink lower
                    int i8 = rowY + Math.abs((l3 - (((100 * Display2.display.getWidth() / 100) - step) >> 1)) >> 1);
                    g.drawImage(icons[l2], l3, i8, 0);
                    drawn++;
                }
            }
            // The side arrows are 11 pixels tall, so adding (height - 11) / 2 centres them on the
            // row; the right arrow sits 5 pixels in from the edge.
            g.drawImage(arrowImages[0], 5, rowY + ((height - 11) >> 1), 0);
            g.drawImage(arrowImages[1], (100 * Display2.display.getWidth() / 100) - 6 - 5, rowY + ((height - 11) >> 1), 0);
        }
        if(cond)
        {
            drawDetailBar(g, Assets.textBuffer);
        } else
        {
            detailText.setLength(0);
        }
        // k2 is the direction index 0..7 for the selector, or -1 to hide it; it is only computed
        // while the menu is fully open.
        int k2 = -1;
        if(RaceEngine.hasActiveCar() && state == 1)
        {
            Unit unit = RaceEngine.cars[RaceEngine.currentCar];
            int i9 = menuSlots[selected + 1];
            // opposing mirrors the command 11 cost table when the unit is not on
            // RaceEngine.playerSide.
            boolean opposing = unit.team != RaceEngine.playerSide;
            switch(i9)
            {
            case 2:
                {
                    int slot;
                    // Command 2 aims at the slot findTargetSlot reports and leaves the selector
                    // hidden when there is none.
                    if((slot = unit.findTargetSlot(new int[2], true, true)) != -1)
                    {
                        k2 = unit.getDirectionTo(slot);
                    }
                    break;
                }

            case 6:
            case 9:
            case 10:
                // Commands 9 and 10, and command 6 unless Config.team is 0, aim at the selected
                // slot, or else at the camera unit. Without either, or when the result is -1, they
                // fall back to the unit's target and then to its own slot.
                if(i9 != 6 || Config.team != 0)
                {
                    if(RaceEngine.hasSelection())
                    {
                        k2 = unit.getDirectionTo(RaceEngine.activeSlot);
                    } else
                    if(RaceEngine.getCameraCar() != null)
                    {
                        k2 = unit.getDirectionTo(RaceEngine.getCameraCar().index);
                    }
                }
                if(k2 == -1 && (k2 = unit.getTarget()) == -1)
                {
                    k2 = unit.getSlot();
                }
                break;

            case 7:
            case 8:
                // Commands 7 and 8 need ActorController.focusedSlot. Without it, k2 stays -1 and
                // the selector is hidden; with it, the same fall-back to the target and then the
                // slot applies.
                if(ActorController.focusedSlot != -1 && (k2 = unit.getDirectionTo(ActorController.focusedSlot)) == -1 && (k2 = unit.getTarget()) == -1)
                {
                    k2 = unit.getSlot();
                }
                break;

            case 11:
                {
                    // pick the cheapest of the eight directions
                    int[] cost = new int[8];
                    // The base costs are 0, 2, 5, 10 and 12 squared, times 82944, the unit the
                    // root table later divides out. They rise from direction 0 to direction 4 and
                    // fall back symmetrically.
                    cost[0] = 0;
                    cost[1] = 331776;
                    cost[2] = 2073600;
                    cost[3] = 8294400;
                    cost[4] = 11943936;
                    cost[5] = 8294400;
                    cost[6] = 2073600;
                    cost[7] = 331776;
                    // Swapping 0 with 4, 1 with 3 and 5 with 7 mirrors the table, so direction 4
                    // costs nothing and direction 0 costs the most.
                    if(opposing)
                    {
                        int swap = cost[0];
                        cost[0] = cost[4];
                        cost[4] = swap;
                        swap = cost[7];
                        cost[7] = cost[5];
                        cost[5] = swap;
                        swap = cost[1];
                        cost[1] = cost[3];
                        cost[3] = swap;
                    }
                    int x;
                    // The penalty falls on the three directions toward the ±7680 bound on the
                    // unit's side: 5, 6 and 7 for negative x, and 1, 2 and 3 otherwise.
                    if((x = unit.position.x) < 0)
                    {
                        int edge;
                        // edge is the distance from x to -7680, or 0 beyond it. For example, x =
                        // -6000 gives edge 1680, near 2640 and far 1488, so direction 6 gains
                        // 6969600 + 82944 and directions 5 and 7 gain 553536 + 82944 = 636480.
                        int near = (edge = x < -7680 ? 0 : -(-7680 - x)) < 4320 ? 4320 - edge : 0;
                        int far = edge < 3168 ? 3168 - edge : 0;
                        int nearSq = near * near;
                        int farSq = far * far / 4;
                        cost[7] += farSq + 82944;
                        cost[6] += nearSq + 82944;
                        cost[5] += farSq + 82944;
                    } else
                    {
                        int edge;
                        // This is the mirror case, measured to +7680. Each of the three directions
                        // always gains at least 82944, even far from the bound.
                        int near = (edge = x > 7680 ? 0 : 7680 - x) < 4320 ? 4320 - edge : 0;
                        int far = edge < 3168 ? 3168 - edge : 0;
                        int nearSq = near * near;
                        int farSq = far * far / 4;
                        cost[1] += farSq + 82944;
                        cost[2] += nearSq + 82944;
                        cost[3] += farSq + 82944;
                    }
                    int target = unit.getTarget();
                    // A target direction adds penalties only when it lies within 0..7: 64 units on
                    // the target itself, 16 on its opposite, 4 on the directions three steps away
                    // and 1 on its neighbours. The directions two steps away gain nothing.
                    if(0 <= target && target < 8)
                    {
                        cost[target] += 5308416;
                        int next = (target + 1) % 8;
                        int third = (target + 3) % 8;
                        int fifth = (target + 5) % 8;
                        int prev = (target + 7) % 8;
                        int opposite = (target + 4) % 8;
                        cost[next] += 82944;
                        cost[third] += 331776;
                        cost[prev] += 82944;
                        cost[fifth] += 331776;
                        cost[opposite] += 1327104;
                    }
                    int[] clearance = new int[8];
                    unit.measureClearance(clearance, false);
                    for(int dir = 0; dir < 8; dir++)
                    {
                        int prev = (dir + 7) % 8;
                        int next = (dir + 1) % 8;
                        // Each direction takes the smaller of its own clearance and four times
                        // either neighbour's. Neighbour values at or above 536838144 become
                        // 2147352578, so the shift by 2 cannot overflow an int.
                        int shortest = clearance[dir];
                        int left = clearance[prev];
                        int right = clearance[next];
                        int leftScaled;
                        if(left < 536838144)
                        {
                            leftScaled = left << 2;
                        } else
                        {
                            leftScaled = 2147352578;
                        }
                        int rightScaled;
                        if(right < 536838144)
                        {
                            rightScaled = right << 2;
                        } else
                        {
                            rightScaled = 2147352578;
                        }
                        if(leftScaled < shortest)
                        {
                            shortest = leftScaled;
                        }
                        if(rightScaled < shortest)
                        {
                            shortest = rightScaled;
                        }
                        // A clearance under 225 units adds (15 - root) squared units; for example,
                        // 9 units gives root 3 and adds 144 units. A clearance of 225 units or
                        // more adds nothing.
                        if(shortest < 18662400)
                        {
                            // integer square root of the squared distance in yards
                            int units;
                            int root;
                            // Only values below 225 units reach this point, so the root ranges
                            // from 0 to 14; for example, 30 gives 5 and 100 gives 10.
                            if((units = shortest / 82944) < 121)
                            {
                                if(units < 36)
                                {
                                    root = units < 9 ? units < 1 ? 0 : units < 4 ? 1 : 2 : units < 25 ? units < 16 ? 3 : 4 : 5;
                                } else if(units < 81)
                                {
                                    if(units < 64)
                                    {
                                        root = units < 49 ? 6 : 7;
                                    } else if(units < 81)
                                    {
                                        root = 8;
                                    } else
                                    {
                                        root = units < 100 ? 9 : 10;
                                    }
                                } else
                                {
                                    root = units < 100 ? 9 : 10;
                                }
                            } else
                            {
                                root = units < 256
                                        ? units < 169 ? units < 144 ? 11 : 12 : units < 225 ? units < 196 ? 13 : 14 : 15
                                        : units < 361 ? units < 324 ? units < 289 ? 16 : 17 : 18 : units < 400 ? 19 : 20;
                            }
                            int gap = 15 - root;
                            cost[dir] += gap * gap * 82944;
                        }
                    }
                    // countNearby is given 51840000, which is 625 units, and fills one count for
                    // each direction.
                    int[] crowd = new int[8];
                    unit.countNearby(crowd, false, 51840000);
                    for(int dir = 0; dir < 8; dir++)
                    {
                        int prev = (dir + 7) % 8;
                        int next = (dir + 1) % 8;
                        // Each direction's weight is its own count plus integer halves of its
                        // neighbours' counts. One unit ahead and two on each side give a weight of
                        // 3, which adds 9 units.
                        int weight = crowd[dir] + crowd[prev] / 2 + crowd[next] / 2;
                        cost[dir] += weight * weight * 82944;
                    }
                    // The strict < keeps the lowest-numbered direction on ties; if every cost
                    // reaches the starting cap, k2 stays -1.
                    int lowest = 2147352578;
                    for(int dir = 0; dir < 8; dir++)
                    {
                        if(cost[dir] < lowest)
                        {
                            lowest = cost[dir];
                            k2 = dir;
                        }
                    }
                    // Only command 11 updates bestSlot.
                    bestSlot = k2;
                    break;
                }

            // Command 12 picks direction 2 for positive x and direction 6 otherwise.
            case 12:
                if(unit.position.x > 0)
                {
                    k2 = 2;
                    break;
                }
                k2 = 6;
                break;

            default:
                if((k2 = unit.getTarget()) == -1)
                {
                    k2 = unit.getSlot();
                }
                break;
            }
        }
        if(k2 == -1)
        {
            selector.visible = false;
        } else
        {
            // The selector shows the frame for k2 at the active unit's x and z, on y = 0.
            selector.image = frames[k2];
            selector.visible = true;
            selector.animationState.x = RaceEngine.getActiveCar().position.x;
            selector.animationState.y = 0;
            selector.animationState.z = RaceEngine.getActiveCar().position.z;
        }
        // A yellow triangle of 8 lines is drawn 37 pixels above the projected active unit, 16
        // pixels wide at the top and 2 pixels narrower on each line. Bit 4 of frameTicks blinks it
        // in runs of 4 frames.
        if(RaceEngine.hasActiveCar() && state != 3 && (FootballGame.frameTicks & 4) == 0)
        {
            Camera.project(RaceEngine.getActiveCar().position, cursorPoint);
            g.setColor(0xffff00);
            int lineLeft;
            int lineRight = (lineLeft = cursorPoint.x - 4 - 3) + 16;
            int lineY = cursorPoint.y - 2 - 35;
            for(int l21 = 0; l21 < 8; l21++)
            {
                g.drawLine(lineLeft, lineY, lineRight, lineY);
                lineLeft++;
                lineRight--;
                lineY++;
            }
        }
    }

    private static void drawDetailBar(Graphics2 g, MutableString s)
    {
        detailText.setLength(0);
        detailText.append(s);
        g.setColor(0);
        // A black 13-pixel strip runs across the bottom, and the text goes in the lower 10 pixels
        // through statsBounds.
        g.fillRect(0, (100 * Display2.display.getHeight() / 100) - 13, 100 * Display2.display.getWidth() / 100, 13);
        statsBounds.set(0, (100 * Display2.display.getHeight() / 100) - 10, 100 * Display2.display.getWidth() / 100, 10);
        if(RaceEngine.raceStatus!=5)
        {
            Ui.drawText(g, RaceEngine.currentBanner, 0xffffff, detailText, statsBounds, 1);
        }
    }

    /**
     * Decides whether the command menu may open now and, as a side effect, whether the hint
     * blinks. handleInput, addItem, openMenu and drawHud all call it, so hasHint follows the
     * latest call.
     */
    private static boolean canOpenMenu()
    {
        // Within the 9 ticks after a close, the answer is false and hasHint is left untouched; on
        // the close tick itself, the checks go on.
        if(FootballGame.frameTicks==closedAt){}else
        {
            if(FootballGame.frameTicks-closedAt < 10)
            {
                return false;
            }
        }
        hasHint = false;
        // The menu may open only in raceStatus 4, never in ActorController states 4, 32, 64, 128
        // or 256, and never while a flash message is counting down.
        if(RaceEngine.raceStatus != 4)
        {
            return false;
        }
        switch(ActorController.stateId)
        {
        case 4:
        case 32:
        case 64:
        case 128:
        case 256:
            return false;

        default:
            if(flashTimer != 0)
            {
                return false;
            }
            // Team 0 needs a selected unit that has no cooldown left. That unit must not be in
            // carState 4 while its play is allowed and the menu flag is set, and it must not be
            // the locked current unit. The hint shows when findTargetSlot reports less than
            // 746496, which is 9 units.
            if(Config.team == 0)
            {
                if(RaceEngine.hasSelection())
                {
                    Unit unit = RaceEngine.getSelectedCar();
                    if(unit.carState == 4 && Unit.isPlayAllowed(FootballGame.offensePlay.flagBits) && RaceEngine.menuActive)
                    {
                        return false;
                    }
                    if(unit.index == RaceEngine.currentCar && unit.locked)
                    {
                        return false;
                    }
                    if(unit.cooldown <= 0)
                    {
                        unit.findTargetSlot(scratch, true, false);
                        if(scratch[0] < 746496)
                        {
                            hasHint = true;
                        }
                        return true;
                    }
                }
                return false;
            }
            // For any other team the result is true whatever the loop finds. The loop only sets
            // hasHint, from the first of the 11 units scoring below 33177600 (400 units), checking
            // the camera unit in state 2, or the selected unit when RaceEngine.hasPendingPit is
            // set.
            int i = 0;

            while(i < 11)
            {
                if(RaceEngine.scoreCar(RaceEngine.cars[i]) < 33177600)
                {
                    if(ActorController.stateId == 2)
                    {
                        Unit cameraCar = RaceEngine.getCameraCar();
                        cameraCar.findTargetSlot(scratch, true, false);
                        if(scratch[0] < 746496 && cameraCar.getDistanceSq() < 746496)
                        {
                            hasHint = true;
                        }
                    } else
                    if(RaceEngine.hasPendingPit)
                    {
                        RaceEngine.getSelectedCar().findTargetSlot(scratch, true, false);
                        if(scratch[0] < 746496)
                        {
                            hasHint = true;
                        }
                    }
                    return true;
                }
                i++;
            }

            return true;
        }
    }

    static final int getBestSlot()
    {
        return bestSlot;
    }

    /**
     * Builds the HUD resources in steps. Each step runs only when GameFlow.nextLoadStep() returns
     * true for it, and reports exceptions through GameFlow.loadFailed with its own tag. Returns
     * false only when a toolbar fails to initialise, and true otherwise.
     */
    static final boolean loadAssets()
    {
        if(GameFlow.nextLoadStep())
        {
            try
            {
                // needsLoad skips rebuilding the sprites, animations and markers on repeated
                // loads; the fourth step clears it, and release sets it again.
                if(needsLoad)
                {
                    spriteFrames = new Bitmap[6];
                    spriteFrames[0] = GameFlow.sprites[6];
                    spriteFrames[1] = GameFlow.sprites[10];
                    spriteFrames[2] = GameFlow.sprites[11];
                    playSprite = new Sprite(spriteFrames[0], null);
                    playSprite.origin.move(7, 4, true);
                    playSprite.selected = true;
                }
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("Hud.java",192);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                if(needsLoad)
                {
                    spriteFrames[3] = GameFlow.sprites[12];
                    spriteFrames[4] = GameFlow.sprites[13];
                    spriteFrames[5] = GameFlow.sprites[14];
                    focusSprite = new Sprite(spriteFrames[3], null);
                    focusSprite.origin.move(12, 8, true);
                    focusSprite.selected = true;
                    focusSprite.visible=false;
                    focusPoint = new Point();
                }
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("Hud.java",210);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                if(needsLoad)
                {
                    overlayA = new Animation(0);
                    overlayB = new Animation(4);
                }
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("Hud.java",218);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                if(needsLoad)
                {
                    mapMarkers = new RecIndicator[4];
                    for(int i = 0; i < 4; i++)
                    {
                        mapMarkers[i] = new RecIndicator(i);
                    }

                    bounds = new Rect();
                    playerBounds = new Rect[4];
                    for(int j = 0; j < 4; j++)
                    {
                        playerBounds[j] = new Rect();
                    }

                    mapOverlay = new RecIndicator(5);
                    cursorPoint = new Point();
                    needsLoad = false;
                }
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("Hud.java",244);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                // A toolbar that fails to initialise stops the load at once with false, before
                // infoPanel and all later steps.
                for(int k = 0; k < 11; k++)
                {
                    if(panels[k] == null)
                    {
                        panels[k] = new Toolbar();
                    }
                    if(!panels[k].initialize(false))
                    {
                        return false;
                    }
                    Toolbar.select(k);
                }

                if(infoPanel == null)
                {
                    infoPanel = new Toolbar();
                }
                infoPanel.initialize(true);
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("Hud.java",287);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                playSprite.visible=false;
                focusedPlayer = -1;
                showPlayers = false;
                showMap = false;
                Camera.resetView();
                resetState();
                statsVisible = false;
                tooltipShown = false;
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("Hud.java",319);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                banner = Assets.loadImage(178);
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("Hud.java",324);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                // Puts the menu in its closed state, with no entries and no recorded choice.
                if(statsBounds == null)
                {
                    statsBounds = new Rect();
                }
                state = 3;
                selected = 0;
                itemCount = 0;
                lastChoice = -1;
                for(int l = 0; l < 7; l++)
                {
                    menuSlots[l] = -1;
                }

                hudImage = Assets.loadImage(179);
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("ContextMenu.hpp",158);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                // Only commands that have an image id get an icon; commands 3, 4, 13 and 17 stay
                // null.
                for(int i1 = 0; i1 < 18; i1++)
                {
                    iconIds[i1] = -1;
                }

                iconIds[0] = 180;
                iconIds[1] = 181;
                iconIds[2] = 182;
                iconIds[5] = 184;
                iconIds[6] = 185;
                iconIds[7] = 186;
                iconIds[8] = 187;
                iconIds[9] = 188;
                iconIds[10] = 189;
                iconIds[11] = 190;
                iconIds[12] = 191;
                iconIds[14] = 192;
                iconIds[15] = 193;
                iconIds[16] = 194;
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("ContextMenu.hpp",186);
            }
        }
        // Each icon slot is one load step. cellWidth and cellHeight are overwritten by every icon
        // loaded, so they end as the size of icon 16.
        for(int j1 = 0; j1 < 18; j1++)
        {
            if(!GameFlow.nextLoadStep())
            {
                continue;
            }
            try
            {
                if(iconIds[j1] != -1)
                {
                    Bitmap image;
                    cellWidth = (image = Assets.loadImage(iconIds[j1])).image.getWidth();
                    cellHeight = image.image.getHeight();
                    icons[j1] = Assets.cropImage(image, 0, 0, cellWidth, cellHeight);
                } else
                {
                    icons[j1] = null;
                }
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("ContextMenu.hpp",201);
            }
        }

        if(GameFlow.nextLoadStep())
        {
            try
            {
                // Labels are indexed by command number, like the icons; labels 4 and 17 are never
                // assigned.
                labels[0] = null;
                labels[0] = Assets.getText(329);
                labels[1] = Assets.getText(330);
                labels[2] = Assets.getText(331);
                labels[3] = Assets.getText(332);
                labels[5] = Assets.getText(334);
                labels[7] = Assets.getText(335);
                labels[8] = Assets.getText(336);
                labels[9] = Assets.getText(337);
                labels[10] = Assets.getText(338);
                labels[13] = Assets.getText(339);
                labels[14] = Assets.getText(340);
                labels[15] = Assets.getText(341);
                labels[12] = Assets.getText(342);
                labels[11] = Assets.getText(347);
                labels[16] = Assets.getText(344);
                labels[6] = Assets.getText(345);
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("ContextMenu.hpp",234);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                // Sheet 172 holds the 6x11 arrows at x 0 and x 17, and the 11x6 arrows at x 6 on
                // rows 0 and 5.
                Bitmap arrowSheet = Assets.loadImage(172);
                arrowImages[0] = Assets.cropImage(arrowSheet, 0, 0, 6, 11);
                arrowImages[1] = Assets.cropImage(arrowSheet, 17, 0, 6, 11);
                arrowImages[2] = Assets.cropImage(arrowSheet, 6, 0, 11, 6);
                arrowImages[3] = Assets.cropImage(arrowSheet, 6, 5, 11, 6);
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("ContextMenu.hpp",242);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                Bitmap toggleSheet = Assets.loadImage(198);
                toggleImages[0] = Assets.cropImage(toggleSheet, 84, 0, 21, 21);
                toggleImages[1] = Assets.cropImage(toggleSheet, 84, 21, 21, 21);
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("ContextMenu.hpp",248);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                // The eight 64-pixel frames lie side by side at x = k * 64; the selector's origin
                // is set to (32, 32), the centre of a frame.
                Bitmap frameSheet = Assets.loadImage(195);
                for(int k1 = 0; k1 < 8; k1++)
                {
                    frames[k1] = Assets.cropImage(frameSheet, k1 << 6, 0, 64, 64);
                }

                selector = new Sprite(frames[0], null);
                selector.origin.move(32, 32, true);
                selector.selected = true;
                direction = 0;
                // resetRange allows reopening at once and blocks confirming until the first
                // openMenu.
                resetRange();
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("ContextMenu.hpp",268);
            }
        }
        if(GameFlow.nextLoadStep())
        {
            try
            {
                headerText = Assets.getText(350);
                // headerIcon is the same 21x21 crop of sheet 198 as toggleImages[0].
                headerIcon = Assets.cropImage(Assets.loadImage(198), 84, 0, 21, 21);
                Display2.sync();
            }
            catch(Exception ex)
            {
                GameFlow.loadFailed("Hud.java",329);
            }
        }
        return true;
    }

    /**
     * Applies the same resets as the sixth load step: it hides the play sprite, clears the focused
     * player and the map and marker flags, resets the camera view and the flash, and hides the
     * stats and the tooltip.
     */
    static final void reset()
    {
        playSprite.visible=false;
        focusedPlayer = -1;
        showPlayers = false;
        showMap = false;
        Camera.resetView();
        resetState();
        statsVisible = false;
        tooltipShown = false;
    }

    /**
     * Drops the sprites, images and markers that loadAssets built and sets needsLoad, so the next
     * loadAssets rebuilds them; the draw and update methods must not run until it has.
     */
    static final void release()
    {
        needsLoad = true;
        spriteFrames = null;
        focusSprite = null;
        playSprite = null;
        focusPoint = null;
        if(overlayA != null)
        {
            overlayA.release();
            overlayA = null;
        }
        if(overlayB != null)
        {
            overlayB.release();
            overlayB = null;
        }
        if(mapMarkers != null)
        {
            for(int i = 0; i < 4; i++)
            {
                if(mapMarkers[i] != null)
                {
                    mapMarkers[i].dispose();
                    mapMarkers[i] = null;
                }
            }

            mapMarkers = null;
        }
        if(mapOverlay != null)
        {
            mapOverlay.dispose();
            mapOverlay = null;
        }
        banner = null;
        for(int j = 0; j < 18; j++)
        {
            icons[j] = null;
        }

        hudImage = null;
        for(int j = 0; j < 8; j++)
        {
            frames[j] = null;
        }

        selector = null;
        arrowImages[0] = null;
        arrowImages[1] = null;
        arrowImages[2] = null;
        arrowImages[3] = null;
        headerIcon = null;
        headerText = null;
    }

    /**
     * Runs the per-tick upkeep: the flash and tooltip countdowns, camera and overlay animation,
     * placement of the map overlay and player markers, the focus sprite's frame, and the menu
     * slide.
     */
    static final void update()
    {
        // The flash ends on the tick its timer reaches 0; a timer already at 0 is left alone.
        if(flashTimer > 0 && --flashTimer == 0)
        {
            resetState();
        }
        Camera.update();
        overlayA.update();
        overlayB.update();
        if(tooltipShown)
        {
            tooltipTimer--;
            if(tooltipTimer < 0)
            {
                tooltipShown = false;
            }
        }
        Unit unit = RaceEngine.getActiveCar();
        // showMap tracks flag 10 of the active unit and is forced off in ActorController state 32.
        if(showMap)
        {
            if(!unit.hasFlag(10))
            {
                showMap = false;
            }
        } else
        if(unit.hasFlag(10))
        {
            showMap = true;
        }
        mapOverlay.setVisible(showMap);
        if(ActorController.stateId == 32)
        {
            mapOverlay.setVisible(false);
            showMap = false;
        }
        if(showMap)
        {
            Camera.project(unit.position, cursorPoint);
            int x = cursorPoint.x;
            int y = cursorPoint.y;
            // The projected point is moved 7 pixels down and clamped to 9..screenRight and
            // 9..screenBottom. The overlay frame is GameFlow.direction of the offset from the
            // clamped point to the projected one.
            y += 7;
            if(x < 9)
            {
                x = 9;
            }
            if(x > GameFlow.screenRight)
            {
                x = GameFlow.screenRight;
            }
            if(y < 9)
            {
                y = 9;
            }
            if(y > GameFlow.screenBottom)
            {
                y = GameFlow.screenBottom;
            }
            int frame = GameFlow.direction(cursorPoint.x - x, cursorPoint.y - y, false);
            mapOverlay.setPosition(frame, unit.getStatus(), x, y);
        }
        if(showPlayers)
        {
            int mapw;
            int maph;
            // Marker boxes are 21 pixels for team 0 and 17 pixels otherwise.
            if(Config.team == 0)
            {
                mapw = 21;
                maph = 21;
            } else
            {
                mapw = 17;
                maph = 17;
            }
            for(int i2 = 0; i2 < 4; i2++)
            {
                // An empty pitCars entry hides its marker and skips it.
                if(RaceEngine.pitCars[i2] == -1)
                {
                    mapMarkers[i2].setVisible(false);
                    continue;
                }
                Unit player;
                Camera.project((player = RaceEngine.cars[RaceEngine.pitCars[i2]]).position, cursorPoint);
                int x1 = cursorPoint.x;
                int y1 = cursorPoint.y;
                y1 += 7;
                if(x1 < 9)
                {
                    x1 = 9;
                }
                if(x1 > GameFlow.screenRight)
                {
                    x1 = GameFlow.screenRight;
                }
                if(y1 < 9)
                {
                    y1 = 9;
                }
                if(y1 > GameFlow.screenBottom)
                {
                    y1 = GameFlow.screenBottom;
                }
                int frame1 = GameFlow.direction(cursorPoint.x - x1, cursorPoint.y - y1, false);
                // The collision box is the middle half of the marker; for a 21-pixel marker that
                // is an inset of 5 and a size of 10.
                playerBounds[i2].set(x1 + (mapw >> 2), y1 + (maph >> 2), mapw >> 1, maph >> 1);
                int idx = i2;
                boolean flag = false;
                // bounds collects the union of the boxes of the earlier markers that this one
                // overlaps.
                Hud.bounds.clear();
                // union of the earlier markers this one overlaps
                for(int k2 = 0; k2 < idx; k2++)
                {
                    if(playerBounds[k2].intersects(playerBounds[idx]))
                    {
                        Rect copy = Hud.bounds;
                        Rect rect1 = playerBounds[k2];
                        Rect rect = copy;
                        if(!rect1.isEmpty())
                        {
                            if(rect.isEmpty())
                            {
                                rect.copyFrom(rect1);
                            } else
                            {
                                rect.top = rect.top < rect1.top ? rect.top : rect1.top;
                                rect.left = rect.left < rect1.left ? rect.left : rect1.left;
                                rect.bottom = rect.bottom > rect1.bottom ? rect.bottom : rect1.bottom;
                                rect.right = rect.right > rect1.right ? rect.right : rect1.right;
                                rect.width = rect.right - rect.left;
                                rect.height = rect.bottom - rect.top;
                            }
                        }
                        flag = true;
                    }
                }

                // An overlapping box is pushed past the union: to the union's right edge when its
                // centre lies left of mid-screen, and to its left edge otherwise. Only earlier
                // markers are checked, so each marker moves around the ones before it.
                if(flag)
                {
                    if((Hud.bounds.left + Hud.bounds.right >> 1) < (50 * Display2.display.getWidth() / 100))
                    {
                        playerBounds[idx].move(Hud.bounds.right, playerBounds[idx].top, true);
                    } else
                    {
                        playerBounds[idx].move(Hud.bounds.left - playerBounds[idx].width, playerBounds[idx].top, true);
                    }
                }
                // The marker is drawn at the box, which may have moved, with the quarter inset
                // taken off again.
                mapMarkers[i2].setPosition(frame1, player.getStatus(), playerBounds[i2].left - (mapw >> 2), playerBounds[i2].top - (maph >> 2));
            }

        }
        // When distanceTo the focus point is under 36864 the frame is spriteFrames[3], under
        // 331776 it is spriteFrames[4], and otherwise, or with no focused player, it is
        // spriteFrames[5].
        if(focusSprite.visible)
        {
            int k = 2;
            if(focusedPlayer != -1)
            {
                int mag;
                if((mag = RaceEngine.cars[focusedPlayer].distanceTo(focusPoint)) < 36864)
                {
                    k = 0;
                } else
                if(mag < 331776)
                {
                    k = 1;
                }
            }
            focusSprite.image=spriteFrames[k + 3];
        }
        // Every state other than closed holds RaceEngine.waitTicks at 10. Progress moves 33 per
        // tick, so sliding in from -1 goes 32, 65, 98, then 131 clamps to 127 and the state
        // becomes 1; sliding out from 127 goes 94, 61, 28, then -5 resets the menu.
        if(state != 3)
        {
            RaceEngine.waitTicks = 10;
            if(state == 0)
            {
                menuSlots[0] += 33;
                if(menuSlots[0] > 127)
                {
                    menuSlots[0] = 127;
                    state = 1;
                    return;
                }
            } else
            if(state == 2)
            {
                menuSlots[0] -= 33;
                if(menuSlots[0] < 0)
                {
                    resetMenu();
                    return;
                }
            } else
            {
                // In state 1 the same step replays the row slide after a selection move and clears
                // direction once the slide ends.
                if(menuSlots[0] < 127)
                {
                    menuSlots[0] += 33;
                }
                if(menuSlots[0] >= 127)
                {
                    direction = 0;
                    menuSlots[0] = 127;
                }
            }
        }
    }

    /**
     * Calls Toolbar.redraw once for each of the 11 panel indices.
     */
    static final void tickPanels()
    {
        for(int i = 0; i < 11; i++)
        {
            Toolbar.redraw();
        }

    }

    /**
     * Only markers with a pitCars entry change visibility; the others keep theirs, and update
     * hides them while showPlayers is set.
     */
    static final void setPlayerMarkers(boolean flag)
    {
        showPlayers = flag;
        for(int i = 0; i < 4; i++)
        {
            if(RaceEngine.pitCars[i] != -1)
            {
                mapMarkers[i].setVisible(flag);
            }
        }

    }

    /**
     * Does nothing before loadAssets or after release; for team 1, overlayA stays disabled.
     */
    static final void setOverlayVisible(boolean visible)
    {
        if(overlayA != null && overlayB != null)
        {
            if(Config.team == 1)
            {
                overlayA.enabled = false;
            } else
            {
                overlayA.enabled = visible;
            }
            overlayB.enabled = visible;
        }
    }

    /**
     * k picks one of spriteFrames 0..5, and (i, j) become the sprite's x and z on the ground.
     */
    static final void showFocus(int i, int j, int k)
    {
        playSprite.image = spriteFrames[k];
        playSprite.visible = true;
        playSprite.animationState.x = i;
        playSprite.animationState.y = 0;
        playSprite.animationState.z = j;
    }

    static final void hideFocus()
    {
        playSprite.visible=false;
    }

    /**
     * Places the focus sprite at (i, j) and records player k, whose distance update uses to choose
     * the sprite frame; -1 means no player.
     */
    static final void showFocusPoint(int i, int j, int k)
    {
        focusedPlayer = k;
        focusSprite.animationState.x = i;
        focusSprite.animationState.y = 0;
        focusSprite.animationState.z = j;
        focusSprite.visible = true;
        focusPoint.x = i;
        focusPoint.y = j;
    }

    static final void hideFocusPoint()
    {
        focusSprite.visible=false;
    }

    /**
     * Sizes the tooltip box to player i's name in fontWhite and shows it for 15 update ticks; the
     * box is created on first use.
     */
    static final void showPlayerTooltip(int i)
    {
        tooltipPlayer = i;
        if(tooltipBounds == null)
        {
            tooltipBounds = new Rect();
        }
        int j = GameFlow.fontWhite.measure(RaceEngine.cars[i].stats.getName());
        tooltipBounds.set(0, 0, j, GameFlow.fontWhite.getHeight());
        tooltipTimer = 15;
        tooltipShown = true;
    }

    /**
     * Depends on showPlayerTooltip to create tooltipBounds. Draws nothing while the player has
     * flag 10; otherwise the box is centred under the sprite, 5 pixels below its origin offset,
     * and the drawing is clipped to it.
     */
    static final void drawPlayerTooltip(Graphics2 g)
    {
        if(RaceEngine.cars[tooltipPlayer].hasFlag(10))
        {
            return;
        }
        Sprite sprite = RaceEngine.cars[tooltipPlayer].sprite.sprite;
        tooltipBounds.move(sprite.position.x - tooltipBounds.width / 2, sprite.position.y + 5 + sprite.origin.y, true);
        tooltipBounds.applyClip(g);
        Ui.drawText(g, GameFlow.fontWhite, 0xffffff, RaceEngine.cars[tooltipPlayer].stats.getName(), tooltipBounds, 3);
    }

    /**
     * Clears the flash and the shared Ui.textBuffer, which showFlash and advanceStats also fill.
     */
    static final void resetState()
    {
        flashing = false;
        flashTimer = 0;
        Ui.textBuffer.setLength(0);
    }

    /**
     * Lays out Ui.textBuffer in the camera viewport, 5 pixels in from the top and 15 from the
     * bottom, for i update ticks; canOpenMenu refuses until the flash ends.
     */
    static final void showFlash(int i)
    {
        flashing = true;
        flashTimer = i;
        Assets.textBounds.set(Camera.viewport.left, Camera.viewport.top + 5, Camera.viewport.width, Camera.viewport.height - 20);
        Ui.layoutBuffer(RaceEngine.currentBanner, Assets.textBounds, 33);
    }

    static final void startStats()
    {
        if(statsBounds == null)
        {
            statsBounds = new Rect();
        }
        statsVisible = true;
        stage = 0;
        // stageLimit 2, set for quarter values other than 1 that are at most 2, leaves a single
        // page; stageLimit 1 lets advanceStats step once to the leaders page. pageIndex picks the
        // title and is capped at 4, and page 3 becomes 4 when the scores differ.
        if((pageIndex = Config.quarter) != 1 && pageIndex <= 2)
        {
            stageLimit = 2;
        } else
        {
            stageLimit = 1;
        }
        if(pageIndex > 4)
        {
            pageIndex = 4;
        }
        if(pageIndex == 3 && Config.scores[0] != Config.scores[1])
        {
            pageIndex = 4;
        }
    }

    /**
     * Writes a count of seconds as zero-padded minutes:seconds into a shared buffer; for example,
     * 125 gives 02:05. Minutes are not capped, so 6000 gives 100:00, and the next call overwrites
     * the returned builder.
     */
    static final MutableString formatTime(int i)
    {
        int j = i % 60;
        int k = i / 60;
        timeBuilder.setLength(0);
        if(k < 10)
        {
            timeBuilder.appendInt(0);
        }
        timeBuilder.appendInt(k);
        timeBuilder.append(":");
        if(j < 10)
        {
            timeBuilder.appendInt(0);
        }
        timeBuilder.appendInt(j);
        return timeBuilder;
    }

    /**
     * Draws the page for the current stage, then a prompt box holding text 156 under the panel.
     */
    static final void drawStats(Graphics2 g)
    {
        int title;
        switch(pageIndex)
        {
        case 0:
            title = 194;
            break;

        case 1:
            title = 195;
            break;

        case 2:
            title = 196;
            break;

        case 3:
            title = 197;
            break;

        default:
            title = 198;
            break;
        }
        if(stage == 0)
        {
            // Labels sit at 2% of the width, the user team at 60%, and the opponent at the width
            // minus 2%.
            int x = 2 * Display2.display.getWidth() / 100;
            int i1 = (100 * Display2.display.getWidth() / 100) - 2 * Display2.display.getWidth() / 100;
            int i2 = (100 * Display2.display.getWidth() / 100) * 60 / 100;
            int l2;
            // l2 is one row, the font height plus 1% of the screen height. The panel holds 9 rows
            // plus another 1% and is centred vertically.
            int i = (l2 = RaceEngine.currentBanner.getHeight() + 1 * Display2.display.getHeight() / 100) * 9 + 1 * Display2.display.getHeight() / 100;
            int l1;
            // statsTop records the bottom of the panel so the prompt box can be placed under it.
            statsTop = (l1 = 50 * Display2.display.getHeight() / 100 - i / 2) + i;
            // The title's y is half a font height plus 1% below the panel top, and each later row
            // adds l2.
            int k1 = l1 + 1 * Display2.display.getHeight() / 100 + RaceEngine.currentBanner.getHeight() / 2;
            statsBounds.set(0, l1, 100 * Display2.display.getWidth() / 100, i);
            Ui.fillPanel(g, statsBounds, 0, true);
            Ui.fillPanel(g, statsBounds, 0xff0000, false);
            Ui.drawTextIdAt(g, RaceEngine.currentBanner, 0xffffff, title, 50 * Display2.display.getWidth() / 100, k1, 3);
            k1 += l2;
            Ui.drawTextAt(g, RaceEngine.currentBanner, 0xffffff, Config.userTeamInfo.name, i2, k1, 10);
            Ui.drawTextAt(g, RaceEngine.currentBanner, 0xffffff, Config.opponentTeamInfo.name, i1, k1, 10);
            k1 += l2;
            Ui.drawTextIdAt(g, RaceEngine.currentBanner, 0xffffff, 189, x, k1, 6);
            Ui.drawValue(g, RaceEngine.currentBanner, 0xffffff, Config.scores[0], i2, k1);
            Ui.drawValue(g, RaceEngine.currentBanner, 0xffffff, Config.scores[1], i1, k1);
            k1 += l2;
            Ui.drawTextIdAt(g, RaceEngine.currentBanner, 0xffffff, 190, x, k1, 6);
            // Totals are divided by 288 for display, as the table values are in advanceStats; this
            // row adds both totals arrays together.
            Ui.drawValue(g, RaceEngine.currentBanner, 0xffffff, (Config.totals[0] + Config.totalsAlt[0]) / 288, i2, k1);
            Ui.drawValue(g, RaceEngine.currentBanner, 0xffffff, (Config.totals[1] + Config.totalsAlt[1]) / 288, i1, k1);
            k1 += l2;
            Ui.drawTextIdAt(g, RaceEngine.currentBanner, 0xffffff, 191, x, k1, 6);
            Ui.drawValue(g, RaceEngine.currentBanner, 0xffffff, Config.totals[0] / 288, i2, k1);
            Ui.drawValue(g, RaceEngine.currentBanner, 0xffffff, Config.totals[1] / 288, i1, k1);
            k1 += l2;
            Ui.drawTextIdAt(g, RaceEngine.currentBanner, 0xffffff, 192, x, k1, 6);
            Ui.drawValue(g, RaceEngine.currentBanner, 0xffffff, Config.totalsAlt[0] / 288, i2, k1);
            Ui.drawValue(g, RaceEngine.currentBanner, 0xffffff, Config.totalsAlt[1] / 288, i1, k1);
            k1 += l2;
            Ui.drawTextIdAt(g, RaceEngine.currentBanner, 0xffffff, 193, x, k1, 6);
            Ui.drawTextAt(g, RaceEngine.currentBanner, 0xffffff, formatTime(Config.times[0]), i2, k1, 10);
            Ui.drawTextAt(g, RaceEngine.currentBanner, 0xffffff, formatTime(Config.times[1]), i1, k1, 10);
        } else
        if(stage == 1)
        {
            // Stage 1 draws a white panel inset 15 pixels at each side and 40 at the top, leaving
            // 26 at the bottom, plus the soft key bar.
            statsBounds.set(15, 40, Ui.contentArea.width - 30, Ui.contentArea.height - 66);
            Ui.fillPanel(g, statsBounds, 0xffffff, true);
            Ui.fillPanel(g, statsBounds, 0xff0000, false);
            Ui.setPenColor(4);
            Ui.drawSoftKeyBar(g, 17, true);
        }
        // The prompt box is as wide as text 156 plus 2% of the width on each side, centred and one
        // row tall. It sits at statsTop, which in stage 1 keeps the value from the last stage-0
        // draw, or 0 before any.
        int boxWidth = RaceEngine.currentBanner.measure(Assets.getText(156)) + (2 * Display2.display.getWidth() / 100 << 1);
        int j2 = RaceEngine.currentBanner.getHeight() + 1 * Display2.display.getHeight() / 100;
        statsBounds.set(50 * Display2.display.getWidth() / 100 - boxWidth / 2, statsTop, boxWidth, j2);
        statsBounds.applyClip(g);
        Ui.fillPanel(g, statsBounds, 0, true);
        Ui.drawTextId(g, RaceEngine.currentBanner, 0xffffff, 156, statsBounds, 3);
    }

    /**
     * Returns true when no page is left; otherwise it steps to stage 1 and builds the leaders text
     * in Ui.textBuffer.
     */
    static final boolean advanceStats()
    {
        if(stageLimit == 2)
        {
            return true;
        }
        stage++;
        stageLimit++;
        if(stage == 1)
        {
            statsBounds.set(15, 40, Ui.contentArea.width - 30, Ui.contentArea.height - 66);
            // Each table row starts at the index findBestEntry returns: first the roster index,
            // then three stats; -1 leaves that leader out. Each leader is written as the name, a
            // bar, then the stats, with two bars between leaders.
            int j = RaceEngine.findBestEntry(0);
            MutableString text;
            (text = Ui.textBuffer).setLength(0);
            if(j != -1)
            {
                text.append(League.rosters[0][Config.statTables[0][j]].getName());
                text.append("|");
                text.appendInt(Config.statTables[0][j + 1] / 288);
                text.append(" YDS, ");
                text.appendInt(Config.statTables[0][j + 2]);
                text.append(" TD, ");
                text.appendInt(Config.statTables[0][j + 3]);
                text.append(" INT||");
            }
            int k;
            if((k = RaceEngine.findBestEntry(1)) != -1)
            {
                text.append(League.rosters[0][Config.statTables[1][k]].getName());
                text.append("|");
                text.appendInt(Config.statTables[1][k + 3]);
                text.append(" CAR, ");
                text.appendInt(Config.statTables[1][k + 1] / 288);
                text.append(" YDS, ");
                text.appendInt(Config.statTables[1][k + 2]);
                text.append(" TD||");
            }
            int l;
            if((l = RaceEngine.findBestEntry(2)) != -1)
            {
                text.append(League.rosters[0][Config.statTables[2][l]].getName());
                text.append("|");
                text.appendInt(Config.statTables[2][l + 3]);
                text.append(" REC, ");
                text.appendInt(Config.statTables[2][l + 1] / 288);
                text.append(" YDS, ");
                text.appendInt(Config.statTables[2][l + 2]);
                text.append(" TD||");
            }
            int i1;
            if((i1 = RaceEngine.findBestEntry(3)) != -1)
            {
                text.append(League.rosters[0][Config.statTables[3][i1]].getName());
                text.append("|");
                text.appendInt(Config.statTables[3][i1 + 3]);
                text.append(" INT, ");
                text.appendInt(Config.statTables[3][i1 + 1]);
                text.append(" SACK, ");
                text.appendInt(Config.statTables[3][i1 + 2]);
                text.append(" TKL");
            }
            // Lays the buffer out in the same box that drawStats fills in stage 1.
            Ui.layoutBuffer(RaceEngine.currentBanner, statsBounds, 1);
        }
        return false;
    }

    /**
     * True in the opening, open and closing states.
     */
    public static final boolean isMenuOpen()
    {
        if(state != 3)
        {
            return true;
        }
        return false;
    }
}
