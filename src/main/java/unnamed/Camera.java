package unnamed;

/**
 * The match's view of the field and what is drawn over it.
 *
 * Field camera: the field is seen from above, the offense always attacking up the screen (toward z = -14400).
 * World units / 32 = pixels, so a yard (288) is 9 pixels and the field, 15360 units between the sidelines, is 480
 * pixels wide. Field pixel (0,0) is the corner of the left sideline and the far end line (x = -7680, z = -17280),
 * so the middle of the field is field pixel (240, 540). The camera follows the ball.
 *
 * Also: the layout of the match screen (view, message box, score strip), the score strip, the kick meter, the
 * pass-window bar, the scrolling tip ticker and the post-play two-choice prompt.
 */
final class Camera {
    /** The window the field is shown in: the whole screen (the score strip is drawn over its bottom between plays) */
    static FieldView view;
    /** Box of the match messages (Hud.showFlash lays the text out in it, view.paint draws its background) */
    static Rect viewport = new Rect();
    /** Scratch rectangle for the pause title */
    static Rect clipBounds = new Rect();
    /** Bottom of the usable area above the score strip */
    static int screenY;
    /** Top-left corner of the score strip's 210-pixel block */
    static int baseX, baseY;

    /** Camera centre in world units */
    private static int centerX, centerZ;
    /** Field-pixel offset of the view's top-left corner from the middle of the field */
    private static int viewLeft, viewTop;
    /** z of the bottom edge of the view */
    static int cameraLimit;
    /** Receiver badges: 0 = the button badges of the user's receivers (user on offense), 1 = the generic ones */
    static int layoutMode;

    /** Score strip shown (between plays; hidden while a play runs, where the Hud's command bar is) */
    static boolean overlayOn;
    private static MutableString quarterText = new MutableString(8);
    private static MutableString downText = new MutableString(24);
    private static MutableString spotText = new MutableString(24);
    private static MutableString numberText = new MutableString(8);
    /** Post-play two-choice prompt: 2 = open, then 0x10 (key 5) or 0x20 (key 0) with 4 = answered */
    static int menuFlags;

    /** Kick meter: 0 none, 1 kick or punt (power sets the distance), 2 field goal or onside kick (aim) */
    private static int meterKind;
    static boolean panelVisible;
    /** The meter has been stopped twice: the kick goes */
    static boolean autoScroll;
    /** Meter phase: 0 power rising, 1 power falling, 2 aim needle swinging */
    static int focusMode;
    /** The CPU kicks this play / the CPU's kick is an onside kick */
    static boolean sideFlag, ownerFlag;
    /** Meter results read by the ball: aim (about +-950 units), power 0-4000, distance and hook trims */
    static int yawOffset, zoomLevel, tiltScale, bankScale;
    private static int power, accuracy, accuracyStep, doneTicks;

    /** Tip ticker: text, its width, scroll position, slide-in step 0-9, the next tip waiting (-1 none) */
    static MutableString messageBuffer = new MutableString(160);
    static int fadeLength, fadePos, fadeStep;
    static int pendingOverlay = -1;
    /** Other targets of FootballGame.showMessage (menuMode 1 and 2) */
    static MutableString textBufferA = new MutableString(160);
    static MutableString textBufferB = new MutableString(160);

    static {
        rebuildLayout();
    }

    /** Lays out the view, the message box and the score strip for the screen size */
    static void rebuildLayout() {
        int w = 100 * Display2.display.getWidth() / 100;
        int h = 100 * Display2.display.getHeight() / 100;
        screenY = h - Layout.headerHeight;
        if (view == null) {
            view = new FieldView(0, 0, w, h);
        } else {
            view.originX = 0;
            view.originY = 0;
            view.width = w;
            view.height = h;
        }
        viewport.set(6 * w / 100, screenY / 4, w - 12 * w / 100, screenY / 2);
        baseX = (w - 210) / 2;
        baseY = screenY;
    }

    static void loadResources() {
        Stadium.load();
        flushHud();
    }

    /** Forgets the messages, the prompt, the tip ticker and the kick meter */
    static void resetView() {
        menuFlags = 0;
        switchView(0, false);
        messageBuffer.setLength(0);
        fadeLength = 0;
        fadePos = 0;
        fadeStep = 0;
        pendingOverlay = -1;
        textBufferA.setLength(0);
        textBufferB.setLength(0);
        overlayOn = true;
    }

    // ------------------------------------------------------------------ field camera

    /** Puts the camera on the ball spot, before the players exist */
    static void resetCamera() {
        centerX = 0;
        centerZ = Config.centerY;
        clampCenter();
    }

    /** Moves the camera a quarter of the way to the ball each tick (a little behind the line before the snap) */
    static void updateScroll() {
        centerX += focusX() - centerX >> 2;
        centerZ += focusZ() - centerZ >> 2;
        clampCenter();
    }

    /** Puts the camera on the ball at once (at the snap, when the scene changes) */
    static void updateFocus() {
        centerX = focusX();
        centerZ = focusZ();
        clampCenter();
    }

    private static int focusX() {
        return ActorController.position.x;
    }

    private static int focusZ() {
        if (RaceEngine.raceStatus == 2 || RaceEngine.raceStatus == 3) {
            return ActorController.position.z + 4 * 288;
        }
        return ActorController.position.z;
    }

    /** Keeps the view on the field (24 pixels of sideline and end-line margin) and works out its offsets */
    private static void clampCenter() {
        int maxX = (240 + 24) * 32 - view.width * 16;
        int maxZ = (540 + 24) * 32 - view.height * 16;
        if (centerX > maxX) {
            centerX = maxX;
        }
        if (centerX < -maxX) {
            centerX = -maxX;
        }
        if (centerZ > maxZ) {
            centerZ = maxZ;
        }
        if (centerZ < -maxZ) {
            centerZ = -maxZ;
        }
        viewLeft = (centerX >> 5) - view.width / 2;
        viewTop = (centerZ >> 5) - view.height / 2;
        cameraLimit = centerZ + view.height * 16;
    }

    static int getOffsetX() {
        return viewLeft;
    }

    static int getOffsetY() {
        return viewTop;
    }

    /** Screen point of a world position (x across, y height, z downfield) */
    static void project(Position world, Point screen) {
        screen.x = (world.x >> 5) - viewLeft;
        screen.y = (world.z - world.y >> 5) - viewTop;
    }

    /** Per-tick state of the view: which receiver badges, whether the score strip shows */
    static void update() {
        layoutMode = Config.team == 0 ? 0 : 1;
        overlayOn = RaceEngine.raceStatus != 4;
    }

    /**
     * Draws the field with field pixel (left, top) at the view's top-left corner: grass bands, yard lines and
     * numbers, end zones, goal posts, and before and during a down the line of scrimmage (blue) and the
     * first-down line (yellow).
     */
    static void drawField(Graphics2 g, int left, int top) {
        int w = view.width;
        int h = 100 * Display2.display.getHeight() / 100;
        g.setClip(0, 0, w, h);
        g.setColor(0x1B4D1E);
        g.fillRect(0, 0, w, h);
        int x0 = -left;
        // end zones
        g.setColor(0x23408E);
        g.fillRect(x0, -top, 480, 90);
        g.fillRect(x0, 990 - top, 480, 90);
        g.setColor(0xFFFFFF);
        g.drawRect(x0, -top, 479, 1079);
        // the bands between the goal lines that are on the screen
        int first = (top - 90) / 45;
        if (first < 0) {
            first = 0;
        }
        for (int band = first; band < 20 && 90 + band * 45 - top < h; band++) {
            g.drawImage(Stadium.band, x0, 90 + band * 45 - top, 20);
        }
        // yard lines every 5 yards, numbers every 10
        BitmapFont font = Ui.fonts[0];
        for (int line = first; line <= 20; line++) {
            int y = 90 + line * 45 - top;
            if (y > h) {
                break;
            }
            g.setColor(0xFFFFFF);
            g.fillRect(x0, y, 480, line == 0 || line == 20 ? 2 : 1);
            if ((line & 1) == 0 && line != 0 && line != 20) {
                numberText.setLength(0);
                numberText.appendInt(line <= 10 ? line * 5 : (20 - line) * 5);
                Ui.drawTextAt(g, font, 0xFFFFFF, numberText, x0 + 108, y, 3);
                Ui.drawTextAt(g, font, 0xFFFFFF, numberText, x0 + 372, y, 3);
            }
        }
        // goal posts on the end lines
        g.setColor(0xFFFF00);
        g.fillRect(x0 + 212, -top, 56, 2);
        g.fillRect(x0 + 212, 1078 - top, 56, 2);
        if (RaceEngine.raceStatus >= 2 && RaceEngine.raceStatus <= 4 && Config.viewMode != 1) {
            g.setColor(0x3060FF);
            g.fillRect(x0, 540 + (Config.centerY >> 5) - top, 480, 2);
            if (Config.viewMode == 3 && Config.offset > -14400) {
                g.setColor(0xFFFF00);
                g.fillRect(x0, 540 + (Config.offset >> 5) - top, 480, 2);
            }
        }
    }

    // ------------------------------------------------------------------ score strip and prompt

    /** Rebuilds the texts of the score strip after the score, the down or the period changed */
    static void flushHud() {
        quarterText.setLength(0);
        if (Config.quarter < 4) {
            quarterText.append("Q");
            quarterText.appendInt(Config.quarter + 1);
        } else {
            quarterText.append("OT");
        }
        downText.setLength(0);
        spotText.setLength(0);
        if (Config.viewMode == 1) {
            downText.append("Kickoff");
        } else if (Config.viewMode == 2 || Config.downCount == 4) {
            downText.append("Try");
        } else {
            int down = Config.downCount + 1;
            downText.appendInt(down);
            downText.append(down == 1 ? "st & " : down == 2 ? "nd & " : down == 3 ? "rd & " : "th & ");
            if (Config.offset <= -14400) {
                downText.append("Goal");
            } else {
                int toGo = (Config.centerY - Config.offset + 287) / 288;
                downText.appendInt(toGo < 1 ? 1 : toGo);
            }
        }
        int yard = Config.centerY < 0 ? -Config.centerY : Config.centerY;
        spotText.append("Ball on ");
        spotText.appendInt(50 - yard / 288);
    }

    /** After a play: fresh score strip, meter put away */
    static void resetHud() {
        switchView(0, false);
        flushHud();
    }

    /** Draws the score strip (when shown) and the blinking frame of the field being edited in the hidden editor */
    static void drawHighlight(Graphics2 g) {
        int w = 100 * Display2.display.getWidth() / 100;
        BitmapFont font = Ui.fonts[0];
        g.setClip(0, baseY, w, Layout.headerHeight);
        g.setColor(0);
        g.fillRect(0, baseY, w, Layout.headerHeight);
        if (Hud.banner != null) {
            g.drawImage(Hud.banner, baseX, baseY, 20);
        }
        int row1 = baseY + 1;
        int row2 = baseY + 11;
        Ui.drawTextAt(g, font, 0xFFFFFF, quarterText, baseX + 61, row1, 20);
        Ui.drawTextAt(g, Ui.fonts[2], 0xFFFF00, Hud.formatTime((Config.roundMs + 999) / 1000), baseX + 78, row1, 20);
        drawScore(g, font, Config.userTeamInfo.name, Config.scores[0], baseX + 106, row1);
        drawScore(g, font, Config.opponentTeamInfo.name, Config.scores[1], baseX + 154, row1);
        Ui.drawTextAt(g, font, 0xFFFFFF, downText, baseX + 61, row2, 20);
        Ui.drawTextAt(g, font, 0xFFFFFF, spotText, baseX + 130, row2, 20);
        if (Globals.running && Globals.clipRect != null) {
            g.setColor(Globals.frameCounter);
            g.drawRect(Globals.clipRect.left - 1, Globals.clipRect.top - 1, Globals.clipRect.width + 1,
                    Globals.clipRect.height + 1);
        }
    }

    /** The first three letters of the team name, then its points */
    private static void drawScore(Graphics2 g, BitmapFont font, MutableString name, int points, int x, int y) {
        int len = name.getLength() < 3 ? name.getLength() : 3;
        font.draw(g, name, 0, len, x, y);
        numberText.setLength(0);
        numberText.appendInt(points);
        font.draw(g, numberText, 0, numberText.getLength(), x + font.measure(name, 0, len) + 4, y);
    }

    /** The post-play prompt has been answered (FootballGame shows the answer, then closes it) */
    static boolean isReady() {
        return (menuFlags & 4) != 0;
    }

    static void closeMenu() {
        menuFlags = 0;
    }

    // ------------------------------------------------------------------ kick meter

    /** Arms the kick meter of the given kind for this play (shown at once when show is set) */
    static void switchView(int kind, boolean show) {
        meterKind = kind;
        panelVisible = show;
        autoScroll = false;
        focusMode = 0;
        power = 0;
        accuracy = -50;
        accuracyStep = 6;
        doneTicks = 0;
        yawOffset = 0;
        zoomLevel = 0;
        tiltScale = 0;
        bankScale = 0;
        if (kind == 0) {
            sideFlag = false;
            ownerFlag = false;
        }
    }

    /** Fire while a kick is pending: shows the meter, then stops the power, then stops the aim (the kick goes) */
    static void openPanel() {
        if (meterKind == 0 || autoScroll) {
            return;
        }
        if (!panelVisible) {
            panelVisible = true;
            focusMode = 0;
            power = 0;
        } else if (focusMode != 2) {
            zoomLevel = power * 40;
            focusMode = 2;
        } else {
            yawOffset = accuracy * 19;
            autoScroll = true;
        }
    }

    static void closePanel() {
        switchView(0, false);
    }

    /** Moves the meter one tick; puts it away a second after the kick */
    static void updateView() {
        if (autoScroll) {
            if (++doneTicks > 16) {
                panelVisible = false;
            }
            return;
        }
        if (focusMode == 0) {
            if ((power += 4) >= 100) {
                power = 100;
                focusMode = 1;
            }
        } else if (focusMode == 1) {
            if ((power -= 4) <= 0) {
                power = 0;
                focusMode = 0;
            }
        } else {
            accuracy += accuracyStep;
            if (accuracy >= 50 || accuracy <= -50) {
                accuracy = accuracy > 0 ? 50 : -50;
                accuracyStep = -accuracyStep;
            }
        }
    }

    /** User kick: landing z of a kick or punt (20 to 65 yards by power), or the aim of a field goal */
    static int getHeading() {
        if (meterKind == 2) {
            return yawOffset;
        }
        return ActorController.position.z - (20 + zoomLevel * 45 / 4000) * 288;
    }

    /** CPU kick: landing z, 40 to 60 yards downfield (12 for an onside kick) */
    static int getPitch() {
        return ActorController.position.z - (ownerFlag ? 12 : 40 + RaceEngine.randomRange(0, 20)) * 288;
    }

    /** The meter: power bar, and under it the aim bar with the needle; its green middle is the aim that keeps a field goal between the posts */
    static void drawPanel(Graphics2 g) {
        int w = 120;
        int x = (100 * Display2.display.getWidth() / 100 - w) / 2;
        int y = screenY - 34;
        g.setClip(0, 0, 100 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100);
        g.setColor(0);
        g.fillRect(x - 3, y - 3, w + 6, 30);
        g.setColor(0x404040);
        g.fillRect(x, y, w, 10);
        g.fillRect(x, y + 14, w, 10);
        g.setColor(power >= 90 ? 0xFF0000 : 0xFFFF00);
        g.fillRect(x, y, w * power / 100, 10);
        g.setColor(0x00A000);
        g.fillRect(x + w / 2 - 28, y + 14, 56, 10);
        if (focusMode == 2 || autoScroll) {
            g.setColor(0xFFFFFF);
            g.fillRect(x + w / 2 + accuracy * w / 100 - 1, y + 13, 3, 12);
        }
    }

    // ------------------------------------------------------------------ pass window and tip ticker

    /** Pass window: a bar at the top of the screen shrinking with the time left to pick a receiver */
    static void drawHud(Graphics2 g) {
        int w = 100 * Display2.display.getWidth() / 100;
        int left = RaceEngine.waitTicks < 0 ? 0 : RaceEngine.waitTicks > 4000 ? 4000 : RaceEngine.waitTicks;
        int bar = w * left / 4000;
        g.setClip(0, 0, w, 4);
        g.setColor(0);
        g.fillRect(0, 0, w, 4);
        g.setColor(0xFFFF00);
        g.fillRect((w - bar) / 2, 0, bar, 4);
    }

    /** The tip ticker: a black bar sliding down from the top (fadeStep), the tip scrolling through it */
    static void drawBorder(Graphics2 g) {
        BitmapFont font = Ui.fonts[0];
        int full = font.getHeight() + 4;
        int bar = full * fadeStep / 9;
        if (bar <= 0) {
            return;
        }
        g.setClip(0, 0, 100 * Display2.display.getWidth() / 100, bar);
        g.setColor(0);
        g.fillRect(0, 0, 100 * Display2.display.getWidth() / 100, bar);
        font.draw(g, messageBuffer, 0, messageBuffer.getLength(), fadePos, bar - full + 2);
    }

    /** Clip back to the whole screen */
    static void restore(Graphics2 g) {
        g.setClip(0, 0, 100 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100);
    }
}
