/*
 * Runs the game's screen state machine: update reads input and does the work of the current state,
 * paint draws it, and both share the static fields below. Leaving a state goes through
 * changeState, which only stores pendingState and starts the slide-out. paint then advances
 * transitionPhase and panelMode as scrollX and scrollY reach their ends, and calls enterState.
 * enterState releases what the old state held, resets the shared cursor and slide fields, and sets
 * up the new state. Long loads (state 0 at start, state 5 before a match) are cut into steps by
 * beginLoadPass and nextLoadStep, so each update runs at most one new step and paint can show
 * progress. The remaining methods are helpers for menu rows, sliding, depth-chart and trade edits
 * on RosterData.slots, image tinting and small integer maths.
 */
package unnamed;

import java.io.DataInputStream;

public final class GameFlow {
    /**
     * Thirty-four integer tables read from stream 212 in state 0. Most are then stored by
     * reference into other classes' static fields, so those fields and these arrays are the same
     * objects.
     */
    private static int[][] resourceData = new int[34][];
    /**
     * State that was current before the last enterState call. Entry to state 11 uses it to keep
     * viewedTeam when coming back from state 20, and entry to state 12 uses it to keep the side
     * choice when state 12 is entered again.
     */
    private static int previousState;
    /**
     * Current screen id. In this class only enterState assigns it, and only after running the old
     * state's cleanup.
     */
    static int state;
    /**
     * Target stored by changeState; paint hands it to enterState once transitionPhase reaches 3.
     */
    private static int pendingState;
    /**
     * Updates spent in the current state. enterState zeroes it and update stops it at 100, so
     * tests such as stateTicks > 30 stay reachable and never overflow. paint draws a state body
     * only from 1 on.
     */
    static int stateTicks;
    /**
     * Main slide phase: 0 slides in with scrollX rising, 1 is idle, 2 slides out with scrollX
     * falling, 3 is ready to switch. update dispatches input only in 0 and 1; paint moves 0 to 1
     * at scrollX 256 and 2 to 3 at scrollX 0.
     */
    private static int transitionPhase;
    /**
     * Second slide, driven through scrollY at 30 per update: 0 rises, 2 falls, and paint moves 0
     * to 1 at 256 and 2 to 3 at 0. The state switch at phase 3 waits while this is 2;
     * resetPanelSlide puts it back to 0.
     */
    private static int panelMode;
    /**
     * Asks paint to draw the state body while transitionPhase is 1; in the other phases the body
     * is drawn anyway. enterState clears it, and several states set it every update.
     */
    private static boolean redraw;
    /**
     * While set, paint shows only the loading bar in state 0, or the splash and moving marker
     * otherwise, and state 5 runs its load steps instead of the match. enterState sets it and most
     * state setups clear it again.
     */
    private static boolean transitioning;
    /**
     * Color of the small block drawn at popupX while transitioning; enterState sets it on entry to
     * states 2 and 13.
     */
    private static int textColor = 16777215;
    /**
     * Set by state 4 while QuitDialog.instance exists, so the transitioning paint also draws the
     * menu background.
     */
    private static boolean popupPending;
    /**
     * Scratch rectangle that most drawing code sets just before drawing text; its value does not
     * carry meaning between calls.
     */
    static Rect mainPanel;
    /**
     * State that text screens 9, 10 and 33 go to on soft key 50. Every assignment in this class
     * stores 4.
     */
    private static int pauseTimer;
    /**
     * True once the current state has made its Ui.addSoftKey calls, so they run once rather than
     * on every update. enterState clears it, as do the places that need the keys added again.
     */
    private static boolean actionSent;
    /**
     * Layout rectangles made by loadMenuGraphics: 0 is the content area under the title, 1 the
     * header row, 2 the list area, and 3 one list row whose size and left edge the row drawers
     * reuse.
     */
    private static Rect[] panels;
    /**
     * Taken from Ui.fonts in the third state 0 load step. loadMenuGraphics and most text drawing
     * use fontNormal, so no menu can be laid out before that step.
     */
    static BitmapFont fontNormal;
    private static BitmapFont fontHighlight;
    private static BitmapFont fontSelected;
    /**
     * Cursor row. readInput moves it and the states clamp it; trade screens treat rows 0 and 1 as
     * headers once a player is picked.
     */
    private static int selectedIndex;
    /**
     * First list row on screen. The row drawers skip rows outside scrollOffset up to scrollOffset
     * + visibleRows - 1.
     */
    private static int scrollOffset;
    /**
     * Rows the cursor may reach. readInput stops at visibleCount - 1, and drawBackground shows the
     * lower scroll arrow while scrollOffset + visibleRows is below it.
     */
    private static int visibleCount;
    /**
     * How many panels[3]-high rows fit in panels[2]; set by loadMenuGraphics.
     */
    private static int visibleRows;
    /**
     * Whether drawSelectionBar and the row drawers highlight selectedIndex.
     */
    private static boolean selectionVisible;
    /**
     * Image holding the side and scroll arrows; drawSideArrows and drawBackground cut fixed
     * regions from it.
     */
    private static Bitmap arrowImage;
    /**
     * Main slide progress from 0 to 256, moved 49 per update according to transitionPhase. slideY
     * and interpolate turn it into positions, so every sliding element finishes by the time it
     * reaches 256.
     */
    private static int scrollX;
    /**
     * Panel slide progress from 0 to 256, moved 30 per update according to panelMode.
     */
    private static int scrollY;
    /**
     * Menu images loaded by loadMenuGraphics; drawBackground and paintSplash tile backgroundTile
     * over the whole screen.
     */
    static Bitmap backgroundTile;
    static Bitmap bottomImage;
    private static Bitmap selectorImage;
    private static Bitmap titleImage;
    /**
     * Four arrow pieces cropped from one image by loadMenuGraphics. Pieces 0 and 1 are drawn
     * beside choices, and 2 and 3 above and below a team logo.
     */
    private static Bitmap[] cornerImages = new Bitmap[4];
    /**
     * Splash image id picked at random on entering state 13; paintSplash loads it again while
     * needsRedraw is set.
     */
    private static int logoId;
    /**
     * Full-screen image of states 3, 13 and 15, loaded on entry and dropped when leaving states 3
     * and 15.
     */
    private static Bitmap splashImage;
    /**
     * Bar image of state 13, dropped when leaving that state; paintSplash loads it for a single
     * frame when it is needed again.
     */
    private static Bitmap footerImage;
    static BitmapFont fontWhite;
    /**
     * State 3 prompt. The first fire press sets waitingForOk, then up and down flip okSelected,
     * and the next fire press acts on the choice.
     */
    private static boolean waitingForOk = false;
    private static boolean okSelected = true;
    /**
     * Screen width over 8, in 8.8 fixed point. The width is multiplied by 96 and shifted before
     * the division by 768, so a 240 pixel width gives 23040, shifted 5898240, divided 7680, which
     * is 30.0.
     */
    static int barWidth = (Screen.bounds.width * 96 << 8) / 768;
    /**
     * The same scaling applied to the screen height.
     */
    static int barHeight = (Screen.bounds.height * 96 << 8) / 768;
    static int barCounter;
    static int screenRight = Screen.bounds.right - 9;
    static int screenBottom = Screen.bounds.height - 9;
    /**
     * Logo image id per team index 0 to 31, used with Config.userTeam, Config.opponentTeam and
     * Config.favoriteTeam.
     */
    static final int[] teamIds = {45, 23, 24, 21, 27, 25, 47, 18, 43, 33, 31, 26, 34, 41, 19, 38, 32, 39, 28, 29, 22, 36,
            40, 46, 20, 49, 37, 44, 42, 30, 48, 35};
    /**
     * Every entry is the matching teamIds entry plus 32.
     */
    static final int[] teamIdsAlt = {77, 55, 56, 53, 59, 57, 79, 50, 75, 65, 63, 58, 66, 73, 51, 70, 64, 71, 60, 61, 54, 68,
            72, 78, 52, 81, 69, 76, 74, 62, 80, 67};
    static int[] cursorPosition = {0, 0};
    static boolean cpuTurn = false;
    /**
     * Eleven points about 384 units from the origin at even angles, starting on the positive x
     * axis. For example, (323, 207) lies at radius sqrt(147178), about 383.6.
     */
    static int[][] circlePoints = {{384, 0}, {323, 207}, {159, 349}, {-54, 380}, {-251, 290}, {-368, 108}, {-368, -108},
            {-251, -290}, {-54, -380}, {159, -349}, {323, -207}};
    /**
     * When set, closing the stats or options submenu with soft key 50 also starts the saved match;
     * init clears it.
     */
    static boolean confirmPending = false;
    /**
     * Footer width and top edge, set on entering state 13 or in paintSplash. The block drawn at
     * popupX during loading runs within this width.
     */
    private static int popupWidth;
    private static int popupX;
    private static int popupY;
    /**
     * Set on the first update of state 34; the later updates of that state test it.
     */
    private static boolean exitRequested = false;
    /**
     * Set by onShow, so the next transitioning paint draws the splash again and paintSplash
     * reloads the images it had released.
     */
    private static boolean needsRedraw = false;
    /**
     * Slide progress between the top menu column and the submenu column in state 4. It climbs by
     * 49 to 294 while no submenu is open and falls by 49 to 0 while one is. drawMenuColumn feeds
     * it to interpolate, which treats anything from 255 up as finished.
     */
    private static int fadeAmount;
    /**
     * True while a state 4 submenu is open; openSubmenu sets it and closeSubmenu clears it.
     */
    private static boolean scrollUp;
    /**
     * Set by the last state 0 load step; the same update then enters state 1.
     */
    private static boolean assetsLoaded = false;
    /**
     * Set by the state 0 step that takes the fonts, so a later run of that step leaves the loading
     * block at once.
     */
    private static boolean assetsReady = false;
    /**
     * Keeps state 0 from resetting the load counters a second time on fire; enterState(0) sets it
     * before the first pass.
     */
    private static boolean paused = false;
    /**
     * Font page bytes, kept only from the state 0 step that reads them until the step that builds
     * the last font drops them.
     */
    private static byte[] resourceBytes;
    /**
     * Stream used inside one load step and set back to null after a successful read.
     */
    private static DataInputStream resourceStream;
    /**
     * Length prefix of the chunk being read, taken from the stream as a signed short.
     */
    private static int chunkLength;
    /**
     * Top menu item ids built by buildMainMenu. Slot 0 is 0 when there is nothing to continue, and
     * drawMenuColumn skips it.
     */
    private static int[] menuItems;
    /**
     * Whether menuItems[0] is a continue entry. When false, cursor row r stands for menuItems[r +
     * 1].
     */
    private static boolean hasContinueItem;
    /**
     * Open state 4 submenu (31 stats, 35 options, 143 roster, 352 season roster), or 0 for the top
     * menu. buildMainMenu reopens the stored one, which is how state 37 lands in the season roster
     * menu.
     */
    static int menuId;
    /**
     * Submenu cursor copied from selectedIndex while the submenu is painted; openSubmenu restores
     * it.
     */
    private static int savedCursor;
    /**
     * Text id and action number stored by confirm for state 18. The action decides what a yes or a
     * no does there.
     */
    private static int actionId;
    private static int actionParam;
    /**
     * Options submenu items, rebuilt by openOptionsMenu so each row shows its setting's current
     * value. Selecting a row flips its flag and swaps the id for its pair.
     */
    private static int[] menuItemsB;
    /**
     * Stats submenu items; openStatsMenu points this at menuItemsD.
     */
    private static int[] menuItemsC;
    private static int[] menuItemsD = {53, 40, 52, 41};
    /**
     * Rows drawn on the statistics screen, state 8.
     */
    private static int[] menuItemsE;
    /**
     * Coin strip image of state 21, held only while that state is current.
     */
    private static Bitmap boxImage;
    /**
     * Six bytes per coin frame, read on entering state 21. Byte 0 is the strip x where the frame
     * starts, byte 2 where it ends, and byte 4 the x offset used to center it.
     */
    private static byte[] animFrames;
    /**
     * Coin frame 0..9; every advance wraps to 0 after 9.
     */
    private static byte animIndex;
    /**
     * Coin toss step: 0 choosing, 1 in the air, 2 the user chooses, 3 the opponent's choice is
     * shown.
     */
    private static byte animState;
    /**
     * Frame the coin must show when it lands, 2 or 7, chosen at random when the toss starts.
     * Together with toggleFlag it decides between animState 2 and 3.
     */
    private static byte animTarget;
    /**
     * Coin top in 8.8 fixed point, smaller values being higher on screen. animEnd is the start
     * height and animLimit the floor.
     */
    private static int animPosition;
    private static int animEnd;
    /**
     * Upward speed in 8.8 fixed point; a positive value moves the coin up.
     */
    private static int animVelocity;
    private static int animLimit;
    /**
     * Call shown in state 21 before the toss; up and down flip it.
     */
    private static boolean toggleFlag;
    /**
     * Roster slot under the cursor in state 11. It is set while painting, so it reflects the last
     * frame drawn.
     */
    private static int hoverIndex;
    /**
     * Cursor and scroll of state 11. They are restored when coming back from player detail and
     * cleared when leaving to the menu.
     */
    private static int savedX;
    private static int savedY;
    /**
     * Cursor and scroll of the depth chart, state 31, kept the same way.
     */
    private static int savedX2;
    private static int savedY2;
    /**
     * Depth chart row picked for a swap, or -1 when none is picked.
     */
    private static int tradeIndex;
    /**
     * Set when a depth chart swap happens, so leaving state 31 asks to save through confirm(152,
     * 9).
     */
    private static boolean tradeMade;
    /**
     * Roster submenu ids. rosterIdsShort is the same list without 147 and 148, and is used when
     * tradingAllowed is false.
     */
    private static int[] rosterIds;
    private static int[] rosterIdsShort;
    /**
     * Slot index of the partner's first player at tradePosition, recomputed by paintTrade; the
     * trade search starts there. For free agents it is kept between rosterBase and rosterEnd.
     */
    private static int tradeOffset;
    /**
     * Picked player's slot (or free agent index), or -1 before a pick.
     */
    private static int tradePick;
    /**
     * Position of the picked player; only partner players with this position are listed.
     */
    private static int tradePosition;
    /**
     * One past the last partner row after paintTrade; rows 2 up to tradeLimit - 1 are selectable.
     */
    private static int tradeLimit;
    /**
     * First and last free agent indexes matching positionFilter, found while painting; both are -1
     * when none match.
     */
    private static int rosterBase;
    private static int rosterEnd;
    /**
     * Free agent position shown, 0..17, cycled by left and right.
     */
    private static int positionFilter;
    /**
     * Cursor saved at the pick and restored after the trade or a cancel.
     */
    private static int tradeSavedIndex;
    private static int tradeSavedOffset;
    /**
     * Set by a completed trade, so leaving asks to save through confirm(152, 8).
     */
    private static boolean tradeDone;
    /**
     * Team shown when the trade or free agent screen opened. It is restored on leaving, with 32
     * mapped to 0.
     */
    private static int startRoster;
    /**
     * Team whose roster is shown by states 11, 30, 31 and 36; 32 means the free agent pool.
     */
    private static int viewedTeam;
    /**
     * Season hub items of state 37.
     */
    private static int[] optionIds;
    /**
     * Division shown by the standings, with the conference in bits 2 and up and the division in
     * bits 0 and 1, so stepping with & 7 walks through all eight.
     */
    private static int textColorIndex;
    /**
     * Three right-aligned columns for W, L and T, plus a scratch rectangle at index 3, built once
     * by initStandings.
     */
    private static Rect[] statPanels;
    /**
     * Indexes of the four teams of the shown division, sorted in paint.
     */
    private static int[] rankOrder;
    /**
     * Marks the user's team row while the standings draw, so drawRowText highlights it.
     */
    private static boolean highlightRow;
    /**
     * Player shown in state 20, taken from League.rosters[0] at the cursor.
     */
    private static Player selectedPlayerNode;
    /**
     * Rating label text ids per position group; a 0 entry hides that row in state 20.
     */
    private static int[][] ratingLabels;
    /**
     * Ratings of state 20, computed on entry as weighted sums times 10 and then rounded to units.
     */
    private static int[] formationValues;
    private static int[] formationIcons;
    /**
     * Logo frames and text pieces of state 2, loaded in state 0. They are dropped on leaving state
     * 2 and when a match loads.
     */
    private static Bitmap[] portraitImages;
    /**
     * Time state 2 was entered; its paint and update compare GameView.elapsedMillis against it.
     */
    private static long lastTime;
    /**
     * Result text id shown by state 15; it also chooses that screen's image and the state that
     * follows.
     */
    private static int selectedPlay;
    /**
     * Set by the last match load step; returnToMenu then persists the game once more and clears
     * it.
     */
    static boolean dirtyFlag;
    /**
     * False from the start of match loading until returnToMenu has run, so state 4 knows it must
     * call it.
     */
    private static boolean menuReady;
    private static int[] menuIdsB;
    /**
     * Images of the team select screen, state 12, held only while it is current.
     */
    private static Bitmap leftTeamImage;
    private static Bitmap rightTeamImage;
    private static Bitmap arrowLeftImage;
    private static Bitmap arrowRightImage;
    private static Bitmap centerImage;
    private static Bitmap rowImage;
    private static Bitmap headerImage;
    private static Bitmap sideLeftImage;
    private static Bitmap sideRightImage;
    private static Bitmap sideLeftLower;
    private static Bitmap sideRightLower;
    private static Bitmap dotImage;
    /**
     * Team colors for the rating bars and tinted side images in state 12.
     */
    private static int leftColor;
    private static int rightColor;
    /**
     * Which of the two teams up and down change in state 12. Left and right flip it, together with
     * swapped, when that is allowed.
     */
    private static boolean leftIsUser;
    /**
     * Set while the user has moved to the other side in state 12; confirming then exchanges
     * Config.userTeam and Config.opponentTeam.
     */
    private static boolean swapped;
    /**
     * Text ids of the four rating rows in state 12.
     */
    private static int[] rowIcons;
    static int[] rowValuesB;
    static int[] formationTable;
    /**
     * Table 1, read by direction at index quadrant * 3 + sector.
     */
    private static int[] rowValuesA;
    /**
     * Table 0, read by sqrt at indexes up to 255.
     */
    private static int[] logTable;
    /**
     * Sprites built in state 0 at fixed indexes from 0 to 61.
     */
    static Bitmap[] sprites;
    /**
     * Palette buffer filled by Assets.loadPalette before each group of tinted sprite loads.
     */
    private static byte[] sequenceBytes;
    /**
     * Favorite team logo shown in state 35.
     */
    private static Bitmap selectedIcon;
    /**
     * Favorite team held on entering state 35, written back on soft key 50, which cancels the
     * change.
     */
    private static int selectedTeam;
    /**
     * State 17 choices. menuCol 0..2 becomes Config.gameMode and menuRow 0..2 becomes
     * Config.difficulty; menuColor and menuIcons follow them.
     */
    private static int menuRow;
    private static int menuCol;
    private static int menuColor;
    private static int[] menuIcons;
    /**
     * Load pass counters. loadStep counts nextLoadStep calls in this pass, loadDone the steps
     * finished, loadTarget how many may be finished after this pass, and loadExpected the most
     * calls seen in one pass, which the progress bar uses.
     */
    private static int loadStep;
    private static int loadDone;
    private static int loadTarget;
    private static int loadExpected;

    static {
        // Class initialization reads Display2.display and Screen.bounds, so both must exist before
        // GameFlow is first used.
        menuItemsE = new int[]{58, 59, 60, 62, 63, 64};
        animState = 0;
        // Floor for the coin: 130/250 of the screen height in 8.8 fixed point. A 320 pixel screen
        // gives 320 * 130 / 250 = 166, shifted to 42496.
        animLimit = 100 * Display2.display.getHeight() / 100 * 130 / 250 << 8;
        toggleFlag = true;
        hoverIndex = -1;
        savedX = 0;
        savedY = 0;
        savedX2 = 0;
        savedY2 = 0;
        // -1 marks "no pick" in the depth chart and the trade screens.
        tradeIndex = -1;
        tradeMade = false;
        rosterIds = new int[]{51, 147, 145, 148, 54, 150};
        rosterIdsShort = new int[]{51, 145, 54, 150};
        tradeOffset = 0;
        tradePick = -1;
        tradePosition = -1;
        tradeLimit = 3;
        rosterBase = -1;
        rosterEnd = -1;
        positionFilter = 0;
        tradeSavedIndex = 0;
        tradeSavedOffset = 0;
        tradeDone = false;
        startRoster = 0;
        viewedTeam = 0;
        optionIds = new int[]{26, 352, 110};
        rankOrder = new int[4];
        highlightRow = false;
        // One row per position group, as chosen in enterState(20); trailing zeros hide rows.
        ratingLabels = new int[][]{{112, 127, 114, 115}, {113, 117, 0, 0}, {118, 119, 0, 0}, {112, 120, 121, 0},
                {112, 122, 123, 0}, {123, 124, 0, 0}, {112, 123, 124, 0}, {125, 126, 121, 0}};
        formationValues = new int[4];
        portraitImages = new Bitmap[8];
        selectedPlay = 0;
        menuReady = true;
        menuIdsB = new int[]{85, 86};
        leftTeamImage = null;
        rightTeamImage = null;
        arrowLeftImage = null;
        arrowRightImage = null;
        centerImage = null;
        rowImage = null;
        headerImage = null;
        sideLeftImage = null;
        sideRightImage = null;
        sideLeftLower = null;
        sideRightLower = null;
        dotImage = null;
        leftIsUser = true;
        swapped = false;
        rowIcons = new int[]{5, 6, 7, 8};
        sprites = new Bitmap[62];
        sequenceBytes = new byte[256];
        selectedIcon = null;
        selectedTeam = 0;
        menuRow = 0;
        menuCol = 0;
        menuColor = 79;
        menuIcons = new int[]{71, 74};
    }

    /**
     * Starts the state machine: it creates the shared mainPanel and enters state 0 directly, which
     * begins the start-up load.
     */
    static final void init() {
        mainPanel = new Rect();
        confirmPending = false;
        enterState(0);
    }

    /**
     * Runs one tick: handles the current state's input and work, then moves stateTicks, scrollX
     * and scrollY. Only the text screens use elapsed, to set their scroll speed.
     */
    static final void update(long elapsed) {
        // Used at the end so ticks are counted only while the state is unchanged.
        int stateBefore = state;
        // Leaving through break handled skips the changeState(4) after the dispatch switch; a
        // plain break out of dispatch reaches it.
        handled: {
            // No input or work while sliding out (phase 2) or waiting to switch (phase 3).
            if (transitionPhase <= 1) {
                dispatch: switch (state) {
                    case 0:
                        {
                            // State 0, start-up loading: one new step per update until
                            // assetsLoaded is set.
                            if (!actionSent && !paused) {
                                Ui.addSoftKey(16, 4);
                                redraw = true;
                                actionSent = true;
                            }
                            int input;
                            switch (input = readInput()) {
                                case 1:
                                case 4:
                                    // Only soft key 16 or fire starts the load, and only once,
                                    // because of the paused guard.
                                    if (Ui.pressedSoftKey != 16 && input != 4 || paused) {
                                        break;
                                    }
                                    transitioning = true;
                                    Ui.clearSoftKeys();
                                    actionSent = false;
                                    if (!paused) {
                                        paused = true;
                                        // The counters restart so the first pass below begins at
                                        // step 0.
                                        resetLoading();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Opens a pass, allowing one more step if the previous step succeeded.
                            beginLoadPass();
                            Ui.updateLoading();
                            // each block runs once per pass; a failed block is retried on the next pass
                            if (nextLoadStep()) {
                                try {
                                    Display2.loadCore();
                                    Display2.sync();
                                } catch (Exception ex) {
                                    // A failed step is undone by loadFailed, so the same block
                                    // runs again on the next update. The label and number are only
                                    // printed in the error message.
                                    loadFailed("NFL06App.java", 3622);
                                }
                            }
                            if (nextLoadStep()) {
                                try {
                                    new Tracer();
                                    Display2.sync();
                                } catch (Exception ex) {
                                    loadFailed("NFL06App.java", 3637);
                                }
                            }
                            loading: {
                                if (nextLoadStep()) {
                                    try {
                                        if (assetsReady) {
                                            break loading;
                                        }
                                        assetsReady = true;
                                        fontNormal = Ui.fonts[0];
                                        fontHighlight = Ui.fonts[1];
                                        fontSelected = Ui.fonts[2];
                                        // Page 83 feeds the six fonts built by the next steps; the
                                        // last of those steps drops the bytes.
                                        resourceBytes = RecordStream.getPageBytes(83);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3670);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        // Only fontWhite is kept here; the other five fonts built
                                        // from the same page are not stored in this class.
                                        fontWhite = new BitmapFont(84, 16777215, resourceBytes);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3673);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        new BitmapFont(84, 16776960, resourceBytes);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3676);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        new BitmapFont(84, 16711680, resourceBytes);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3679);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        new BitmapFont(84, 2571383, resourceBytes);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3682);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        new BitmapFont(84, 0, resourceBytes);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3685);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        new BitmapFont(84, 65280, resourceBytes);
                                        resourceBytes = null;
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3689);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        // Stream 212 holds, in order, the 34 tables, 147 animation
                                        // scripts and the LevelMenu.menuByteUsage frames, each
                                        // prefixed by a signed short length. Reading out of this
                                        // order would misalign every later chunk.
                                        resourceStream = Assets.openStream(212);
                                        for (int table = 0; table < 34; table++) {
                                            chunkLength = resourceStream.readShort();
                                            resourceData[table] = new int[chunkLength];
                                            for (int k = 0; k < chunkLength; k++) {
                                                // Element width depends on the table index: tables
                                                // 0..14 are unsigned bytes, 15..16 signed bytes,
                                                // 17..27 shorts, and 28..33 ints.
                                                if (table <= 14) {
                                                    resourceData[table][k] = resourceStream.readUnsignedByte();
                                                } else if (table <= 16) {
                                                    resourceData[table][k] = resourceStream.readByte();
                                                } else if (table <= 27) {
                                                    resourceData[table][k] = resourceStream.readShort();
                                                } else {
                                                    resourceData[table][k] = resourceStream.readInt();
                                                }
                                            }
                                        }
                                        // The tables are shared by reference, so a write through
                                        // either name is seen through the other.
                                        logTable = resourceData[0];
                                        rowValuesA = resourceData[1];
                                        RaceEngine.moveTable = resourceData[2];
                                        RaceEngine.turnTable = resourceData[3];
                                        RaceEngine.speedTable = resourceData[4];
                                        RaceEngine.accelTable = resourceData[5];
                                        RaceEngine.routeTable = resourceData[6];
                                        RaceEngine.formationTable = resourceData[7];
                                        RaceEngine.positionTable = resourceData[8];
                                        RaceEngine.playTable = resourceData[10];
                                        RaceEngine.timingTable = resourceData[11];
                                        RaceEngine.kickTable = resourceData[12];
                                        RaceEngine.passTable = resourceData[13];
                                        RaceEngine.catchTable = resourceData[14];
                                        AiData.weights = resourceData[15];
                                        LevelMenu.menuByteUsage_indexY = resourceData[16];
                                        rowValuesB = resourceData[17];
                                        formationTable = resourceData[18];
                                        Physics.curveX = resourceData[19];
                                        Physics.curveY = resourceData[20];
                                        Physics.arcTable = resourceData[21];
                                        Physics.bounceTable = resourceData[22];
                                        Physics.spinTable = resourceData[23];
                                        Physics.heightTable = resourceData[27];
                                        Physics.distanceTable = resourceData[28];
                                        Physics.velocityTable = resourceData[29];
                                        Physics.dragTable = resourceData[30];
                                        Physics.windTable = resourceData[31];
                                        Paths.pathStarts = resourceData[32];
                                        Paths.pathLengths = resourceData[33];
                                        // AnimationPlayer.scripts must already have at least 147
                                        // entries.
                                        for (int path = 0; path < 147; path++) {
                                            chunkLength = resourceStream.readShort();
                                            AnimationPlayer.scripts[path] = new short[chunkLength];
                                            for (int k = 0; k < chunkLength; k++) {
                                                AnimationPlayer.scripts[path][k] = resourceStream.readShort();
                                            }
                                        }
                                        // Bytes go straight into the existing frame arrays, so
                                        // each must be at least as long as its chunk.
                                        for (int frame = 0; frame < LevelMenu.menuByteUsage.length; frame++) {
                                            chunkLength = resourceStream.readShort();
                                            resourceStream.read(LevelMenu.menuByteUsage[frame], 0, chunkLength);
                                        }
                                        resourceStream.close();
                                        resourceStream = null;
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3798);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        // Stream 98 is only scanned: for each of six chunks it
                                        // records where the data starts and how many 8-byte
                                        // records it holds, then skips the data. A first chunk of
                                        // 40 bytes gives offset 2 and count 5, and the next offset
                                        // is 2 + 40 + 2 = 44.
                                        resourceStream = Assets.openStream(98);
                                        int offset = 0;
                                        for (int clip = 0; clip < 6; clip++) {
                                            // The offset steps over the 2-byte length prefix in
                                            // front of each chunk.
                                            offset += 2;
                                            LevelMenu.ruleOffsets[clip] = offset;
                                            chunkLength = resourceStream.readShort();
                                            LevelMenu.ruleCounts[clip] = chunkLength / 8;
                                            offset += chunkLength;
                                            resourceStream.skipBytes(chunkLength);
                                        }
                                        resourceStream.close();
                                        resourceStream = null;
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3826);
                                    }
                                }
                                // These two calls run on every pass, outside any step.
                                League.init();
                                Config.init();
                                if (nextLoadStep()) {
                                    try {
                                        // Slots are fixed. The tinted groups below fill 6..17,
                                        // 19..21 and 41..43, and the built markers and sheets fill
                                        // 23..61.
                                        sprites[0] = Assets.loadImage(142);
                                        sprites[1] = Assets.loadImage(143);
                                        sprites[2] = Assets.loadImage(144);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10189);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        sprites[3] = Assets.loadImage(145);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10196);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        sprites[4] = Assets.loadImage(146);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10199);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        sprites[5] = Assets.loadImage(147);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10202);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        // Each palette load refills sequenceBytes, so it must come
                                        // before the tinted loads that read it. This group reads
                                        // the buffer at offsets 0, 48 and 96.
                                        Assets.loadPalette(148, sequenceBytes, 0);
                                        sprites[7] = Assets.loadTintedImage(149, sequenceBytes, 0);
                                        sprites[8] = Assets.loadTintedImage(149, sequenceBytes, 48);
                                        sprites[9] = Assets.loadTintedImage(149, sequenceBytes, 96);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10213);
                                    }
                                }
                                // The buffer is refilled from palette 151 in its own step; the
                                // next step's three images read it at offsets 0, 12 and 24.
                                if (nextLoadStep()) {
                                    try {
                                        Assets.loadPalette(151, sequenceBytes, 0);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10218);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        sprites[6] = Assets.loadTintedImage(150, sequenceBytes, 0);
                                        sprites[10] = Assets.loadTintedImage(150, sequenceBytes, 12);
                                        sprites[11] = Assets.loadTintedImage(150, sequenceBytes, 24);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10224);
                                    }
                                }
                                // Palette 151 is loaded again before the 152 images. Each tinted
                                // group reads whatever the buffer holds when its step runs, and
                                // steps may run on different updates.
                                if (nextLoadStep()) {
                                    try {
                                        Assets.loadPalette(151, sequenceBytes, 0);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10231);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        sprites[41] = Assets.loadTintedImage(152, sequenceBytes, 0);
                                        sprites[42] = Assets.loadTintedImage(152, sequenceBytes, 12);
                                        sprites[43] = Assets.loadTintedImage(152, sequenceBytes, 24);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10237);
                                    }
                                }
                                // Palette 153 serves the next three steps, images 154, 155 and
                                // 157, each read at offsets 0, 15 and 30.
                                if (nextLoadStep()) {
                                    try {
                                        Assets.loadPalette(153, sequenceBytes, 0);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10243);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        sprites[12] = Assets.loadTintedImage(154, sequenceBytes, 0);
                                        sprites[13] = Assets.loadTintedImage(154, sequenceBytes, 15);
                                        sprites[14] = Assets.loadTintedImage(154, sequenceBytes, 30);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10249);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        sprites[15] = Assets.loadTintedImage(155, sequenceBytes, 0);
                                        sprites[16] = Assets.loadTintedImage(155, sequenceBytes, 15);
                                        sprites[17] = Assets.loadTintedImage(155, sequenceBytes, 30);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10262);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        sprites[19] = Assets.loadTintedImage(157, sequenceBytes, 0);
                                        sprites[20] = Assets.loadTintedImage(157, sequenceBytes, 15);
                                        sprites[21] = Assets.loadTintedImage(157, sequenceBytes, 30);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10273);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        // Builds 18 small 11 by 11 markers: for each of three
                                        // border colors, six 5 by 5 cells of image 159 are drawn
                                        // in turn inside the border.
                                        int[] colors = {255245, 14214403, 15274020};
                                        Bitmap marker = Assets.loadImage(159);
                                        Bitmap canvas = Assets.createImage(11, 11);
                                        Graphics2 painter = canvas.createGraphics();
                                        painter.setColor(0);
                                        // Cleared to color 0 first, so the copies have a solid
                                        // background.
                                        painter.fillRect(0, 0, 11, 11);
                                        for (int color = 0; color < 3; color++) {
                                            painter.setColor(colors[color]);
                                            // The border is drawn once per color and kept while
                                            // the inner area is cleared between frames.
                                            painter.drawRect(1, 1, 8, 8);
                                            for (int frame = 0; frame < 6; frame++) {
                                                painter.setClip(3, 3, 5, 5);
                                                // Shifting the image left by 5 * frame under a 5 by
                                                // 5 clip shows its frame-th cell at (3, 3).
                                                painter.drawImage(marker, 3 - frame * 5, 3, 20);
                                                // Stored at 23 + frame * 3 + color, so slots 23..40;
                                                // frame 2 with color 1 lands at slot 30.
                                                sprites[23 + (frame * 3 + color)] = Assets.copyImage(canvas);
                                                painter.setClip(0, 0, 11, 11);
                                                painter.setColor(0);
                                                // Clears only inside the border, leaving the colored
                                                // outline for the next frame.
                                                painter.fillRect(2, 2, 7, 7);
                                            }
                                        }
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10317);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        // A 5 by 3 grid of 21 pixel cells becomes slots 44..58,
                                        // row by row; row 1, column 2 is slot 51.
                                        Bitmap sheet = Assets.loadImage(198);
                                        for (int row = 0; row < 3; row++) {
                                            for (int col = 0; col < 5; col++) {
                                                sprites[44 + (col + row * 5)] = Assets.cropImage(sheet, col * 21, row * 21, 21, 21);
                                            }
                                        }
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10330);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        // Three 17 by 16 cells side by side become slots 59..61.
                                        Bitmap sheet = Assets.loadImage(160);
                                        for (int col = 0; col < 3; col++) {
                                            sprites[col + 59] = Assets.cropImage(sheet, col * 17, 0, 17, 16);
                                        }
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 10338);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        Stadium.load();
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3842);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        portraitImages[0] = Assets.loadImage(123);
                                        portraitImages[1] = Assets.loadImage(124);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3847);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        portraitImages[2] = Assets.loadImage(125);
                                        portraitImages[3] = Assets.loadImage(126);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3851);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        portraitImages[4] = Assets.loadImage(127);
                                        portraitImages[5] = Assets.loadImage(128);
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3855);
                                    }
                                }
                                if (nextLoadStep()) {
                                    try {
                                        portraitImages[6] = Assets.loadImage(129);
                                        portraitImages[7] = Assets.loadImage(130);
                                        // Set in the final step. Steps run strictly in order and a
                                        // failed one repeats, so this runs only after every
                                        // earlier step has completed.
                                        assetsLoaded = true;
                                        Display2.sync();
                                    } catch (Exception ex) {
                                        loadFailed("NFL06App.java", 3865);
                                    }
                                }
                            }
                            // Checked right after the pass, so state 1 starts in the same update
                            // as the final step.
                            if (assetsLoaded) {
                                enterState(1);
                            }
                            break handled;
                        }
                    // State 1: soft key 66 sets bit 4 of Config.flags and 68 clears it. Either one
                    // then moves to state 2; other keys do nothing.
                    case 1:
                        switch (readInput()) {
                            case 1:
                                if (Ui.pressedSoftKey == 66) {
                                    Config.flags |= 4;
                                } else {
                                    if (Ui.pressedSoftKey != 68) {
                                        break;
                                    }
                                    // The bit is cleared by XOR only when it is set, so 68 always
                                    // leaves it at 0.
                                    if ((Config.flags & 4) != 0) {
                                        Config.flags ^= 4;
                                    }
                                }
                                changeState(2);
                                break;
                            default:
                                break;
                        }
                        break handled;
                    // State 2: the first update clears transitioning, and later ones wait 5000 ms
                    // from lastTime before moving to state 3.
                    case 2:
                        if (transitioning) {
                            transitioning = false;
                        } else {
                            int shown = (int) (GameView.elapsedMillis() - lastTime);
                            if (shown > 5000) {
                                changeState(3);
                            }
                        }
                        // Kept set so paint redraws the timed images on every update.
                        redraw = true;
                        break handled;
                    // State 3: the splash waits for fire and goes to the menu on its own after 30
                    // idle ticks. It calls enterState directly, because paint skips the phase
                    // advance for state 3 and a changeState here would never complete.
                    case 3:
                        // 0x1010 is the mask that readInput reports as fire.
                        if (Ui.keyPressed && (Ui.pressedKeys & 0x1010) != 0) {
                            if (!waitingForOk) {
                                waitingForOk = true;
                                break handled;
                            }
                            if (okSelected) {
                                enterState(4);
                                break handled;
                            }
                            // The second choice starts a match at once.
                            playNow();
                            break handled;
                        }
                        if (waitingForOk) {
                            // 0x201 and 0x8002 are readInput's up and down masks; either one flips
                            // the choice.
                            if (Ui.keyPressed && ((Ui.pressedKeys & 0x201) != 0 || (Ui.pressedKeys & 0x8002) != 0)) {
                                okSelected = !okSelected;
                            }
                            break handled;
                        }
                        // Reached only while no choice is shown; stateTicks is capped at 100, so
                        // this stays reachable.
                        if (stateTicks > 30) {
                            enterState(4);
                        }
                        break handled;
                    // State 4, the main menu and its submenus.
                    case 4:
                        // While QuitDialog.instance exists, the menu stops handling input and asks
                        // the transitioning paint for the background.
                        if (QuitDialog.instance != null) {
                            transitioning = true;
                            redraw = false;
                            popupPending = true;
                            menuReady = false;
                            break handled;
                        }
                        // After a match or an interruption, menuReady stays false until
                        // returnToMenu has released the match and reloaded the menu graphics.
                        if (!menuReady) {
                            returnToMenu();
                        }
                        transitioning = false;
                        redraw = true;
                        popupPending = false;
                        // fadeAmount moves 49 per tick toward 255 when no submenu is open and
                        // toward 0 when one is. From 0 it goes 49, 98, ... 294 and stops; from 294
                        // it returns to exactly 0.
                        if (!scrollUp && fadeAmount < 255) {
                            fadeAmount += 49;
                        } else if (scrollUp && fadeAmount > 0) {
                            fadeAmount -= 49;
                        }
                        // Keys are added on the first tick after entry, or after a submenu opens
                        // or closes, and input is read from the next tick on.
                        if (!actionSent) {
                            Ui.addSoftKey(23, 4);
                            // The right key is 34 on the top menu and 50 inside a submenu.
                            Ui.addSoftKey(menuId == 0 ? 34 : 50, 7);
                            actionSent = true;
                        } else {
                            int input;
                            switch (input = readInput()) {
                                case 0:
                                case 2:
                                case 3:
                                    redraw = true;
                                    break;
                                case 1:
                                    // Soft key 34 asks to confirm action 0, which opens QuitDialog
                                    // in state 18.
                                    if (Ui.pressedSoftKey == 34) {
                                        confirm(13, 0);
                                        break;
                                    }
                                    // Soft key 50 leaves the submenu. In stats and options, a
                                    // pending confirm also starts the saved match.
                                    if (Ui.pressedSoftKey == 50) {
                                        switch (menuId) {
                                            case 31:
                                                if (confirmPending) {
                                                    confirmPending = false;
                                                    Config.prepareMatch();
                                                    LevelMenu.restoreSaved = true;
                                                    changeState(13);
                                                    // panelMode 2 makes the switch wait until scrollY
                                                    // has fallen back to 0.
                                                    panelMode = 2;
                                                }
                                                closeSubmenu();
                                                break;
                                            case 35:
                                                Config.persistOptions();
                                                if (confirmPending) {
                                                    confirmPending = false;
                                                    Config.prepareMatch();
                                                    LevelMenu.restoreSaved = true;
                                                    changeState(13);
                                                    panelMode = 2;
                                                }
                                                closeSubmenu();
                                                break;
                                            case 143:
                                                closeSubmenu();
                                                break;
                                            case 352:
                                                closeSubmenu();
                                                changeState(37);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Fire, or soft key 23, selects the row under the cursor in the open
                            // menu.
                            if (input == 4 || input == 1 && Ui.pressedSoftKey == 23) {
                                switch (menuId) {
                                    case 31:
                                        // Stats rows: 40 and 53 open text screens 10 and 9, 52
                                        // opens the statistics screen 8, and 41 asks to confirm
                                        // action 3, which resets the records.
                                        switch (menuItemsC[selectedIndex]) {
                                            case 40:
                                                changeState(10);
                                                break;
                                            case 41:
                                                confirm(65, 3);
                                                break;
                                            case 52:
                                                changeState(8);
                                                break;
                                            case 53:
                                                changeState(9);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 35:
                                        // Each options pair flips one bit of Config.flags, saves,
                                        // and swaps the id so the row shows the new value: 36/37
                                        // flip bit 4, 38/39 bit 0x20000, 46/47 bit 8, and 129/130
                                        // bit 0x2000. Id 155 opens the favorite team screen.
                                        switch (menuItemsB[selectedIndex]) {
                                            case 36:
                                            case 37:
                                                Config.flags ^= 4;
                                                if (Config.isSet(4)) {
                                                    Tracer.trace(117);
                                                } else {
                                                    Tracer.flush();
                                                }
                                                Config.persistOptions();
                                                if (menuItemsB[selectedIndex] == 36) {
                                                    menuItemsB[selectedIndex] = 37;
                                                    break;
                                                }
                                                menuItemsB[selectedIndex] = 36;
                                                break;
                                            case 38:
                                            case 39:
                                                Config.flags ^= 0x20000;
                                                Screen.applyLightSetting();
                                                Config.persistOptions();
                                                if (menuItemsB[selectedIndex] == 38) {
                                                    menuItemsB[selectedIndex] = 39;
                                                    break;
                                                }
                                                menuItemsB[selectedIndex] = 38;
                                                break;
                                            case 46:
                                            case 47:
                                                Config.flags ^= 8;
                                                if (Config.isSet(8)) {
                                                    RaceEngine.showHint();
                                                }
                                                Config.persistOptions();
                                                if (menuItemsB[selectedIndex] == 46) {
                                                    menuItemsB[selectedIndex] = 47;
                                                    break;
                                                }
                                                menuItemsB[selectedIndex] = 46;
                                                break;
                                            case 129:
                                            case 130:
                                                Config.flags ^= 0x2000;
                                                Config.persistOptions();
                                                if (menuItemsB[selectedIndex] == 129) {
                                                    menuItemsB[selectedIndex] = 130;
                                                    break;
                                                }
                                                menuItemsB[selectedIndex] = 129;
                                                break;
                                            case 155:
                                                changeState(35);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 143:
                                        // Roster rows: 51 roster view, 54 depth chart, 145 free
                                        // agents starting at position 0, 147 trades. 148 asks to
                                        // confirm action 6 (default depth charts) when Config bit
                                        // 1 is clear and trading is allowed, else opens trades.
                                        // 150 asks to confirm action 7.
                                        switch (rosterIds[selectedIndex]) {
                                            case 51:
                                                changeState(11);
                                                break;
                                            case 54:
                                                changeState(31);
                                                break;
                                            case 145:
                                                positionFilter = 0;
                                                changeState(36);
                                                break;
                                            case 147:
                                                changeState(30);
                                                break;
                                            case 148:
                                                if (!Config.isSet(1) && tradingAllowed()) {
                                                    confirm(149, 6);
                                                    break;
                                                }
                                                changeState(30);
                                                break;
                                            case 150:
                                                confirm(151, 7);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 352:
                                        {
                                            // The season roster submenu indexes the shorter list
                                            // when trading is closed, matching what paint drew and
                                            // what openSeasonRosterMenu counted.
                                            int[] items;
                                            if (tradingAllowed()) {
                                                items = rosterIds;
                                            } else {
                                                items = rosterIdsShort;
                                            }
                                            switch (items[selectedIndex]) {
                                                case 51:
                                                    changeState(11);
                                                    break;
                                                case 54:
                                                    changeState(31);
                                                    break;
                                                case 145:
                                                    positionFilter = 0;
                                                    changeState(36);
                                                    break;
                                                case 147:
                                                    changeState(30);
                                                    break;
                                                case 148:
                                                    if (!Config.isSet(1) && tradingAllowed()) {
                                                        confirm(149, 6);
                                                        break;
                                                    }
                                                    changeState(30);
                                                    break;
                                                case 150:
                                                    confirm(151, 7);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                    default:
                                        // Without a continue item, the cursor is one row above its
                                        // menuItems index because slot 0 is hidden.
                                        switch (menuItems[selectedIndex + (hasContinueItem ? 0 : 1)]) {
                                            case 27:
                                            case 29:
                                                // Continue entries 27 and 29 resume the saved match
                                                // through state 13.
                                                Config.prepareMatch();
                                                LevelMenu.restoreSaved = true;
                                                changeState(13);
                                                panelMode = 2;
                                                break;
                                            case 28:
                                                changeState(37);
                                                break;
                                            // New season: with a game in progress it asks first
                                            // (action 1), using text 99 or 103 depending on Config
                                            // bit 32768.
                                            case 30:
                                                if (hasContinueItem) {
                                                    confirm(Config.isSet(32768) ? 99 : 103, 1);
                                                    break;
                                                }
                                                Config.setFlag(256, false);
                                                changeState(17);
                                                break;
                                            case 31:
                                                openStatsMenu();
                                                break;
                                            case 32:
                                                System.out.println("EXHIBITION");
                                                // Exhibition: the same confirm with action 2 when a
                                                // game is saved, otherwise straight to team select.
                                                if (hasContinueItem) {
                                                    confirm(Config.isSet(32768) ? 99 : 103, 2);
                                                    break;
                                                }
                                                League.startExhibition();
                                                changeState(12);
                                                break;
                                            case 33:
                                                playNow();
                                                break;
                                            case 35:
                                                openOptionsMenu();
                                                break;
                                            case 42:
                                                changeState(33);
                                                break;
                                            case 45:
                                                changeState(34);
                                                break;
                                            case 143:
                                                openRosterMenu();
                                                break;
                                            case 352:
                                                openSeasonRosterMenu();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                }
                            }
                        }
                        // Kept set so the menu redraws on every tick while its columns slide.
                        redraw = true;
                        break handled;
                    // State 5, the match. While transitioning it runs the match load steps
                    // instead.
                    case 5:
                        {
                            if (!transitioning) {
                                softKeys: {
                                    // Soft key 140 is added when it has not been added yet, or
                                    // again once slot 1 of SoftKeyBar.labels is back to -1, but
                                    // never while RaceEngine.raceStatus is 6 or 7.
                                    if (actionSent) {
                                        if (SoftKeyBar.labels[1] != -1) {
                                            break softKeys;
                                        }
                                    }
                                    if (RaceEngine.raceStatus != 6 && RaceEngine.raceStatus != 7) {
                                        Ui.addSoftKey(140, 2);
                                        actionSent = true;
                                    }
                                }
                                FootballGame.tick(GameView.elapsedMillis());
                                // On game over, Config.matchResult picks the next screen: 0 the
                                // menu; 1, 3 and 5 the season hub; 2, 4 and 7 result texts 91, 90
                                // and 93. Other values stay in state 5.
                                if (FootballGame.gameOver) {
                                    switch (Config.matchResult) {
                                        case 0:
                                            changeState(4);
                                            break;
                                        case 1:
                                        case 3:
                                            changeState(37);
                                            break;
                                        case 2:
                                            showResult(91);
                                            break;
                                        case 4:
                                            showResult(90);
                                            break;
                                        case 5:
                                            changeState(37);
                                            break;
                                        case 7:
                                            showResult(93);
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                }
                                // Soft key 140 sets RaceEngine.nextState to 5, after switching
                                // auto mode off if a replay is active.
                                if (Ui.softKeyPressed && Ui.pressedSoftKey == 140) {
                                    if (RaceEngine.replayActive) {
                                        RaceEngine.setAutoMode(false);
                                    }
                                    FieldView.refresh();
                                    if (RaceEngine.replayActive) {
                                        RaceEngine.setAutoMode(false);
                                        FieldView.refresh();
                                    }
                                    RaceEngine.nextState = 5;
                                    Tracer.flush();
                                }
                                break handled;
                            }
                            // Match loading, one step per update: it releases menu images and free
                            // agents, resets the engine, sets bit 65536 and persists. The last
                            // step clears transitioning so the match starts.
                            beginLoadPass();
                            if (nextLoadStep()) {
                                try {
                                    splashImage = null;
                                    footerImage = null;
                                    // Portraits and menu images are dropped here; returnToMenu
                                    // loads the menu images again.
                                    for (int i = 0; i < portraitImages.length; i++) {
                                        portraitImages[i] = null;
                                    }
                                    titleImage = null;
                                    arrowImage = null;
                                    selectorImage = null;
                                    for (int i = 0; i < cornerImages.length; i++) {
                                        cornerImages[i] = null;
                                    }
                                    Display2.sync();
                                    Display2.sync();
                                } catch (Exception ex) {
                                    loadFailed("NFL06App.java", 8353);
                                }
                            }
                            if (nextLoadStep()) {
                                try {
                                    League.freeAgents = null;
                                    Display2.sync();
                                    Display2.sync();
                                } catch (Exception ex) {
                                    loadFailed("NFL06App.java", 8357);
                                }
                            }
                            if (nextLoadStep()) {
                                try {
                                    RaceEngine.reset(false);
                                    Display2.sync();
                                } catch (Exception ex) {
                                    loadFailed("NFL06App.java", 8366);
                                }
                            }
                            if (nextLoadStep()) {
                                try {
                                    Display2.sync();
                                } catch (Exception ex) {
                                    loadFailed("NFL06App.java", 8369);
                                }
                            }
                            // Runs on every pass, outside the steps.
                            FootballGame.reinitialize();
                            if (nextLoadStep()) {
                                try {
                                    // The saves below run with bit 65536 set. returnToMenu clears
                                    // it, and until then buildMainMenu offers 29 rather than 28 as
                                    // the continue entry.
                                    Config.setFlag(65536, true);
                                    Display2.sync();
                                } catch (Exception ex) {
                                    loadFailed("NFL06App.java", 8378);
                                }
                            }
                            if (nextLoadStep()) {
                                try {
                                    Config.persistSeason();
                                    Display2.sync();
                                } catch (Exception ex) {
                                    loadFailed("NFL06App.java", 8382);
                                }
                            }
                            if (nextLoadStep()) {
                                try {
                                    Config.persistProgress();
                                    Display2.sync();
                                } catch (Exception ex) {
                                    loadFailed("NFL06App.java", 8385);
                                }
                            }
                            if (nextLoadStep()) {
                                try {
                                    Config.persistGame();
                                    Display2.sync();
                                } catch (Exception ex) {
                                    loadFailed("NFL06App.java", 8388);
                                }
                            }
                            if (nextLoadStep()) {
                                try {
                                    transitioning = false;
                                    redraw = true;
                                    // dirtyFlag makes returnToMenu persist the game once more.
                                    dirtyFlag = true;
                                    Display2.sync();
                                } catch (Exception ex) {
                                    loadFailed("NFL06App.java", 8396);
                                }
                            }
                            break handled;
                        }
                    // State 8, statistics: only soft key 50 acts, returning to the menu.
                    case 8:
                        if (!actionSent) {
                            Ui.addSoftKey(50, 2);
                            actionSent = true;
                        }
                        switch (readInput()) {
                            case 1:
                                if (Ui.pressedSoftKey == 50) {
                                    changeState(4);
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                                redraw = true;
                                break;
                            default:
                                break;
                        }
                        break handled;
                    // States 9, 10 and 33, scrolling text. The first tick only clears
                    // transitioning.
                    case 9:
                    case 10:
                    case 33:
                        {
                            if (transitioning) {
                                transitioning = false;
                                redraw = true;
                                break handled;
                            }
                            if (!actionSent) {
                                Ui.addSoftKey(50, 2);
                                actionSent = true;
                            }
                            // A step of 200 per second of elapsed time. The cast applies to
                            // elapsed first, so 50 ms gives 200 * 50 / 1000 = 10.
                            int scrollStep = 200 * (int) elapsed / 1000;
                            redraw = Ui.scrollText(scrollStep);
                            // Returns to pauseTimer, which holds 4.
                            if (readInput() == 1 && Ui.pressedSoftKey == 50) {
                                changeState(pauseTimer);
                            }
                            break handled;
                        }
                    // State 11, roster view.
                    case 11:
                        if (!actionSent) {
                            Ui.addSoftKey(111, 4);
                            Ui.addSoftKey(50, 2);
                            actionSent = true;
                        }
                        switch (readInput()) {
                            case 1:
                                // Any soft key other than 111 goes back to the menu and forgets
                                // the cursor; 111 opens player detail and saves the cursor for the
                                // return.
                                if (Ui.pressedSoftKey != 111) {
                                    savedY = 0;
                                    savedX = 0;
                                    changeState(4);
                                } else {
                                    // hoverIndex was set by the last paint from selectedIndex.
                                    selectedPlayerNode = League.rosters[0][hoverIndex];
                                    changeState(20);
                                    savedX = selectedIndex;
                                    savedY = scrollOffset;
                                }
                                resetPanelSlide();
                                break;
                            case 2:
                                redraw = true;
                                break;
                            case 3:
                                // 0x804 steps to the previous team and the other side mask to the
                                // next one, wrapping at both ends.
                                if ((Ui.directionKeys & 0x804) != 0) {
                                    if (--viewedTeam < 0) {
                                        viewedTeam = League.teamCount - 1;
                                    }
                                } else if (++viewedTeam >= League.teamCount) {
                                    viewedTeam = 0;
                                }
                                // Reloads the shown roster; actionSent is cleared so the keys are
                                // added again.
                                Config.loadTeams(viewedTeam, Config.opponentTeam, true);
                                actionSent = false;
                                redraw = true;
                                break;
                            case 4:
                                selectedPlayerNode = League.rosters[0][hoverIndex];
                                changeState(20);
                                savedX = selectedIndex;
                                savedY = scrollOffset;
                                break;
                            default:
                                break;
                        }
                        break handled;
                    // State 12, team select. Any change to either team reloads the tinted images
                    // after the switch.
                    case 12:
                        {
                            int userBefore = Config.userTeam;
                            int opponentBefore = Config.opponentTeam;
                            if (!actionSent) {
                                Ui.addSoftKey(23, 4);
                                Ui.addSoftKey(50, 2);
                                actionSent = true;
                            }
                            switch (readInput()) {
                                case 0:
                                    // No input, so nothing can have changed and the image reload
                                    // check is skipped.
                                    break handled;
                                case 1:
                                    // Soft key 23 falls through to the confirm code of case 4; any
                                    // other soft key backs out.
                                    if (Ui.pressedSoftKey != 23) {
                                        if (Config.isSet(256)) {
                                            changeState(4);
                                            break;
                                        }
                                        changeState(17);
                                        break;
                                    }
                                case 4:
                                    // Switching sides exchanges user and opponent and sets
                                    // homeSide to 0.
                                    if (swapped) {
                                        System.out.println("Swapping user with CPU team");
                                        int team = Config.opponentTeam;
                                        Config.opponentTeam = Config.userTeam;
                                        Config.userTeam = team;
                                        Config.homeSide = 0;
                                    }
                                    League.prepareSchedule();
                                    if (!Config.isSet(256)) {
                                        // Outside a season (bit 256 clear), Config.flags keeps
                                        // only the bits in 0x201c and 0x20000.
                                        Config.flags &= 0x201c | 0x20000;
                                    }
                                    // Game modes above 0 set bit 32768 before pre-game.
                                    if (Config.gameMode > 0) {
                                        Config.setFlag(32768, true);
                                    }
                                    enterState(14);
                                    break;
                                case 2:
                                    // Up or down steps the team on the side leftIsUser names,
                                    // wrapping over League.teams. Moving the user team picks a new
                                    // opponent in modes 1 and 2.
                                    if ((Ui.directionKeys & 0x8002) != 0) {
                                        if (leftIsUser) {
                                            if (++Config.userTeam >= League.teams.length) {
                                                Config.userTeam = 0;
                                            }
                                            pickOpponent();
                                        } else if (++Config.opponentTeam >= League.teams.length) {
                                            Config.opponentTeam = 0;
                                        }
                                    } else if ((Ui.directionKeys & 0x201) != 0) {
                                        if (leftIsUser) {
                                            if (--Config.userTeam < 0) {
                                                Config.userTeam = League.teams.length - 1;
                                            }
                                            pickOpponent();
                                        } else if (--Config.opponentTeam < 0) {
                                            Config.opponentTeam = League.teams.length - 1;
                                        }
                                    }
                                    redraw = true;
                                    break;
                                case 3:
                                    // Both directions flip the side, and only when bit 256 is set
                                    // or gameMode is 0.
                                    if ((Ui.directionKeys & 0x2008) != 0) {
                                        if (Config.isSet(256) || Config.gameMode == 0) {
                                            leftIsUser = !leftIsUser;
                                            swapped = !swapped;
                                        }
                                    } else if (Config.isSet(256) || Config.gameMode == 0) {
                                        leftIsUser = !leftIsUser;
                                        swapped = !swapped;
                                    }
                                    redraw = true;
                                    break;
                                default:
                                    break;
                            }
                            // The tinted side images depend on both teams, so any change reloads
                            // them.
                            if (userBefore == Config.userTeam && opponentBefore == Config.opponentTeam) {
                                break handled;
                            }
                            loadTeamGraphics();
                            break handled;
                        }
                    // State 13, match splash: after one tick it slides out to state 5, which loads
                    // the match.
                    case 13:
                        if (stateTicks > 0) {
                            changeState(5);
                        }
                        break handled;
                    // State 14, pre-game.
                    case 14:
                        if (!actionSent) {
                            Ui.addSoftKey(69, 4);
                            Ui.addSoftKey(50, 2);
                            actionSent = true;
                        }
                        switch (readInput()) {
                            case 1:
                                if (Ui.pressedSoftKey == 69) {
                                    changeState(21);
                                    break;
                                }
                                if (Ui.pressedSoftKey == 50) {
                                    // With bit 256 clear, bit 32768 set and Config.seasonGames
                                    // above 0, soft key 50 saves and returns to the hub; otherwise
                                    // it goes back to team select.
                                    if (!Config.isSet(256) && Config.isSet(32768) && Config.seasonGames > 0) {
                                        Config.persistSeason();
                                        changeState(37);
                                    } else {
                                        Config.week = 0; // the team select shows the first week's opponent again
                                        changeState(12);
                                    }
                                }
                                break;
                            case 4:
                                redraw = true;
                                changeState(21);
                                break;
                            default:
                                break;
                        }
                        break handled;
                    // State 15, result screen.
                    case 15:
                        if (!actionSent) {
                            Ui.addSoftKey(16, 4);
                            actionSent = true;
                        }
                        switch (readInput()) {
                            case 1:
                            case 4:
                                if (Ui.pressedSoftKey != 16 && readInput() != 4) {
                                    break;
                                }
                                // Results 90, 91 and 93 end the season and go to the menu through
                                // break dispatch. 80 sets playoffStage to 1 and, like 94 to 96,
                                // continues to pre-game.
                                switch (selectedPlay) {
                                    case 90:
                                    case 91:
                                    case 93:
                                        League.resetSeason();
                                        Config.setFlag(98304, false);
                                        Config.persistSeason();
                                        // Leaves the switch and reaches the changeState(4) after
                                        // it.
                                        break dispatch;
                                    case 80:
                                        Config.playoffStage = 1;
                                    case 94:
                                    case 95:
                                    case 96:
                                        changeState(14);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                            case 3:
                                redraw = true;
                                break;
                            default:
                                break;
                        }
                        break handled;
                    // State 16, standings: soft key 50 enters the hub at once, and left and right
                    // step textColorIndex through the eight divisions.
                    case 16:
                        if (!actionSent) {
                            Ui.addSoftKey(50, 7);
                            actionSent = true;
                        }
                        switch (readInput()) {
                            case 1:
                                if (Ui.pressedSoftKey == 50) {
                                    enterState(37);
                                }
                                break;
                            case 2:
                                selectedIndex = 0;
                                break;
                            case 3:
                                if ((Ui.directionKeys & 0x2008) != 0) {
                                    textColorIndex++;
                                } else {
                                    textColorIndex--;
                                }
                                // The & 7 wraps: 0 minus 1 is -1, and -1 & 7 is 7.
                                textColorIndex &= 7;
                                break;
                            default:
                                break;
                        }
                        break handled;
                    // State 17, mode and difficulty. Row 0 cycles menuCol and row 1 cycles
                    // menuRow, both 0..2 with wrap.
                    case 17:
                        if (!actionSent) {
                            Ui.addSoftKey(50, 7);
                            Ui.addSoftKey(23, 4);
                            actionSent = true;
                        }
                        switch (readInput()) {
                            case 0:
                                break handled;
                            case 1:
                                if (Ui.pressedSoftKey == 23) {
                                    changeState(12);
                                    redraw = false;
                                    break;
                                }
                                if (Ui.pressedSoftKey == 50) {
                                    changeState(4);
                                    redraw = false;
                                }
                                break;
                            case 3:
                                if ((Ui.directionKeys & 0x804) != 0) {
                                    if (selectedIndex == 0) {
                                        if (--menuCol < 0) {
                                            menuCol = 2;
                                        }
                                        break;
                                    }
                                    if (selectedIndex == 1 && --menuRow < 0) {
                                        menuRow = 2;
                                    }
                                    break;
                                }
                                if (selectedIndex == 0) {
                                    if (++menuCol > 2) {
                                        menuCol = 0;
                                    }
                                    break;
                                }
                                if (selectedIndex == 1 && ++menuRow > 2) {
                                    menuRow = 0;
                                }
                                break;
                            case 4:
                                redraw = true;
                                changeState(12);
                                break;
                            default:
                                break;
                        }
                        // Mode 0 leaves Config.modeVariant as it was; modes 1 and 2 set it to 0
                        // and 1.
                        switch (menuCol) {
                            case 0:
                                menuIcons[0] = 71;
                                menuColor = 79;
                                break;
                            case 1:
                                menuIcons[0] = 72;
                                menuColor = 77;
                                Config.modeVariant = 0;
                                break;
                            case 2:
                                menuIcons[0] = 73;
                                menuColor = 78;
                                Config.modeVariant = 1;
                                break;
                            default:
                                break;
                        }
                        switch (menuRow) {
                            case 0:
                                menuIcons[1] = 74;
                                break;
                            case 1:
                                menuIcons[1] = 75;
                                break;
                            case 2:
                                menuIcons[1] = 76;
                                break;
                            default:
                                break;
                        }
                        // Written on every tick, so the stored values always follow the screen.
                        Config.difficulty = menuRow;
                        Config.gameMode = menuCol;
                        break handled;
                    // State 18, confirmation: soft key 66 or fire answers yes, 68 answers no, and
                    // actionParam chooses the effect.
                    case 18:
                        redraw = Ui.scrollText(4);
                        if (stateTicks == 1) {
                            redraw = true;
                        }
                        if (!actionSent) {
                            Ui.addSoftKey(66, 4);
                            Ui.addSoftKey(68, 3);
                            actionSent = true;
                            break handled;
                        }
                        if (readInput() != 1 && readInput() != 4) {
                            break handled;
                        }
                        // The no branch. Actions 8 and 9 may undo roster edits when
                        // Assets.checkSetting(20) holds; other actions fall through to the menu.
                        if (Ui.pressedSoftKey != 66 && readInput() != 4) {
                            switch (actionParam) {
                                case 3:
                                    changeState(4);
                                    break handled;
                                case 6:
                                case 7:
                                    changeState(4);
                                    break handled;
                                case 8:
                                    if (Assets.checkSetting(20)) {
                                        Config.revertTeams(Config.userTeam, Config.opponentTeam);
                                    }
                                    Config.loadTeams(Config.userTeam, Config.opponentTeam, true);
                                    changeState(4);
                                    viewedTeam = startRoster;
                                    break handled;
                                case 9:
                                    if (Assets.checkSetting(20)) {
                                        Config.revertTeams(Config.userTeam, Config.opponentTeam);
                                    }
                                    changeState(4);
                                    break handled;
                                default:
                                    break;
                            }
                        } else {
                            // The yes branch: 0 and 5 open QuitDialog, 1 starts a new season at
                            // mode select, 2 an exhibition at team select, 3 resets records, 6
                            // restores default depth charts, 7 puts each team's slots back in
                            // order, and 8 and 9 save rosters.
                            switch (actionParam) {
                                case 0:
                                    new QuitDialog();
                                    break handled;
                                case 1:
                                    Config.setFlag(98304, false);
                                    releaseMatch();
                                    League.resetSeason();
                                    Config.persistSeason();
                                    changeState(17);
                                    break handled;
                                case 2:
                                    Config.setFlag(98304, false);
                                    releaseMatch();
                                    League.startExhibition();
                                    changeState(12);
                                    break handled;
                                case 3:
                                    Config.resetRecords();
                                    break;
                                case 5:
                                    new QuitDialog();
                                    break handled;
                                case 6:
                                    // restore the default depth charts
                                    for (short team = 0; team < League.teamCount; team++) {
                                        for (short slot = 0; slot < 48; slot++) {
                                            // Each slot record is three shorts at team * 144 +
                                            // slot * 3, and the default is (slot, team, slot).
                                            // Team 3, slot 5 starts at 432 + 15 = 447 and holds 5,
                                            // 3, 5.
                                            RosterData.slots[team * 48 * 3 + slot * 3] = slot;
                                            RosterData.slots[team * 48 * 3 + slot * 3 + 1] = team;
                                            RosterData.slots[team * 48 * 3 + slot * 3 + 2] = slot;
                                        }
                                        RosterData.starters[team] = League.defaultStarters[team];
                                    }
                                    // Free agents follow the 32 teams at 4608 = 32 * 144, with
                                    // team value 32.
                                    for (short agent = 0; agent < RosterData.freeAgentCount; agent++) {
                                        RosterData.slots[4608 + agent * 3] = agent;
                                        RosterData.slots[4608 + agent * 3 + 1] = 32;
                                        RosterData.slots[4608 + agent * 3 + 2] = agent;
                                    }
                                    Config.persistRosters();
                                    Config.setTeams(Config.userTeam, Config.opponentTeam);
                                    break;
                                case 7:
                                    // reorder each team's slots by their original position
                                    for (byte team = 0; team < League.teamCount; team++) {
                                        short[][] sorted = new short[48][3];
                                        for (byte slot = 0; slot < 48; slot++) {
                                            // Finds the entry whose third value equals slot and
                                            // moves it to that slot. This relies on each team's
                                            // third values being 0..47 once each.
                                            for (byte entry = 0; entry < 48; entry++) {
                                                if (RosterData.slots[team * 48 * 3 + entry * 3 + 2] == slot) {
                                                    sorted[slot][0] = RosterData.slots[team * 48 * 3 + entry * 3];
                                                    sorted[slot][1] = RosterData.slots[team * 48 * 3 + entry * 3 + 1];
                                                    sorted[slot][2] = RosterData.slots[team * 48 * 3 + entry * 3 + 2];
                                                    break;
                                                }
                                            }
                                        }
                                        for (byte slot = 0; slot < 48; slot++) {
                                            RosterData.slots[team * 48 * 3 + slot * 3] = sorted[slot][0];
                                            RosterData.slots[team * 48 * 3 + slot * 3 + 1] = sorted[slot][1];
                                            RosterData.slots[team * 48 * 3 + slot * 3 + 2] = sorted[slot][2];
                                        }
                                        RosterData.starters[team] = League.defaultStarters[team];
                                    }
                                    Config.persistRosters();
                                    Config.setTeams(Config.userTeam, Config.opponentTeam);
                                    break;
                                case 8:
                                    // Yes to saving trades: the user team is set back to
                                    // startRoster and the rosters are saved.
                                    Config.setTeams(startRoster, Config.opponentTeam);
                                    Config.persistRosters();
                                    changeState(4);
                                    viewedTeam = startRoster;
                                    break handled;
                                case 9:
                                    Config.persistRosters();
                                    break;
                                default:
                                    break handled;
                            }
                        }
                        // Every answer that does not leave through break handled ends on the menu.
                        changeState(4);
                        break handled;
                    // State 20, player detail: soft key 50 returns to the roster view.
                    case 20:
                        if (!actionSent) {
                            Ui.addSoftKey(50, 2);
                            actionSent = true;
                        }
                        if (readInput() == 1 && Ui.pressedSoftKey == 50) {
                            changeState(11);
                        }
                        break handled;
                    // State 21, coin toss.
                    case 21:
                        switch (animState) {
                            case 0:
                                // The coin keeps spinning through frames 0..9 while waiting.
                                if (++animIndex == 10) {
                                    animIndex = 0;
                                }
                                if (!actionSent) {
                                    Ui.addSoftKey(50, 7);
                                    Ui.addSoftKey(142, 4);
                                    actionSent = true;
                                }
                                switch (readInput()) {
                                    case 1:
                                        // Soft key 50 skips the toss and goes to pre-game; any
                                        // other soft key falls through and throws the coin.
                                        if (Ui.pressedSoftKey == 50) {
                                            Config.persistSeason();
                                            changeState(14);
                                            break;
                                        }
                                    case 4:
                                        // Bit 0x80 of a random value chooses the landing frame, 7
                                        // or 2. 7680 is an upward speed of 30 pixels per tick in
                                        // 8.8 fixed point.
                                        animTarget = (RaceEngine.nextRandomPositive() & 0x80) != 0 ? (byte) 7 : (byte) 2;
                                        animVelocity = 7680;
                                        animState++;
                                        Ui.clearSoftKeys();
                                        actionSent = false;
                                        break;
                                    case 2:
                                        // Up or down flips the call.
                                        toggleFlag = !toggleFlag;
                                        break;
                                    default:
                                        break;
                                }
                                redraw = true;
                                break;
                            case 1:
                                // coin falls with gravity and bounces until it settles
                                if (animPosition < animLimit) {
                                    // Gravity is 1792, 7 pixels per tick per tick in 8.8 fixed
                                    // point. The position falls by the speed because up is
                                    // negative y.
                                    animVelocity -= 1792;
                                    if ((animPosition -= animVelocity) >= animLimit) {
                                        // A bounce keeps a quarter of the speed and puts the coin
                                        // 1/256 pixel above the floor. Landing at -8960, it
                                        // bounces up at 2240.
                                        animVelocity = -(animVelocity >> 2);
                                        animPosition -= 1 + (animPosition - animLimit);
                                        // Once the bounce speed is 512 or less (2 pixels per
                                        // tick), the coin settles on the floor.
                                        if (animVelocity <= 512) {
                                            animPosition = animLimit;
                                            animVelocity = 0;
                                        }
                                    }
                                }
                                // While above its start height the coin spins freely; lower down
                                // it stops advancing once it shows the target frame.
                                if ((animPosition <= animEnd || animIndex != animTarget) && ++animIndex == 10) {
                                    animIndex = 0;
                                }
                                // Landing on frame 2 with toggleFlag false, or on frame 7 with it
                                // true, gives state 2; the other pairings give state 3.
                                if (animIndex == animTarget && animPosition == animLimit) {
                                    if (animTarget == 2) {
                                        if (!toggleFlag) {
                                            animState = 2;
                                        } else {
                                            animState = 3;
                                        }
                                    } else if (toggleFlag) {
                                        animState = 2;
                                    } else {
                                        animState = 3;
                                    }
                                }
                                // In state 2 bit 0x4000 is set. Otherwise it flips at random on
                                // each tick, so in state 3 it keeps its last random value.
                                if (animState == 2) {
                                    Config.flags |= 0x4000;
                                } else if (RaceEngine.randomBool()) {
                                    Config.flags ^= 0x4000;
                                }
                                redraw = true;
                                break;
                            // States 2 and 3: soft key 50 saves and returns to pre-game. Soft key
                            // 69 or fire starts the match with Config.currentTeam 0 when bit
                            // 0x4000 is set, else 1. Up and down flip the bit only in state 2.
                            case 2:
                            case 3:
                                if (!actionSent) {
                                    Ui.addSoftKey(50, 2);
                                    Ui.addSoftKey(69, 4);
                                    actionSent = true;
                                }
                                switch (readInput()) {
                                    case 1:
                                        if (Ui.pressedSoftKey == 50) {
                                            Config.persistSeason();
                                            changeState(14);
                                            break handled;
                                        }
                                        if (Ui.pressedSoftKey == 69) {
                                            break;
                                        }
                                        break handled;
                                    case 2:
                                        if (animState == 2) {
                                            Config.flags ^= 0x4000;
                                            redraw = true;
                                        }
                                        break handled;
                                    case 4:
                                        break;
                                    default:
                                        break handled;
                                }
                                Config.currentTeam = Config.isSet(16384) ? 0 : 1;
                                changeState(13);
                                panelMode = 2;
                                break;
                            default:
                                break;
                        }
                        break handled;
                    // State 30, trades.
                    case 30:
                        updateTrade(false);
                        break handled;
                    // State 31, depth chart, with 47 rows.
                    case 31:
                        if (!actionSent) {
                            Ui.addSoftKey(23, 4);
                            Ui.addSoftKey(50, 2);
                            actionSent = true;
                        }
                        visibleCount = 47;
                        switch (readInput()) {
                            case 1:
                                // A soft key other than 23 leaves, first asking to save when a
                                // swap was made; 23 picks or swaps like fire.
                                if (Ui.pressedSoftKey != 23) {
                                    savedY2 = 0;
                                    savedX2 = 0;
                                    if (tradeMade) {
                                        confirm(152, 9);
                                    } else {
                                        changeState(4);
                                    }
                                } else {
                                    selectDepthSlot();
                                    savedX2 = selectedIndex;
                                    savedY2 = scrollOffset;
                                }
                                resetPanelSlide();
                                break;
                            case 3:
                                // The team changes only while no row is picked.
                                if (tradeIndex == -1) {
                                    if ((Ui.directionKeys & 0x804) != 0) {
                                        if (--viewedTeam < 0) {
                                            viewedTeam = League.teamCount - 1;
                                        }
                                    } else if (++viewedTeam >= League.teamCount) {
                                        viewedTeam = 0;
                                    }
                                    Config.loadTeams(viewedTeam, Config.opponentTeam, true);
                                }
                                actionSent = false;
                                redraw = true;
                                break;
                            case 4:
                                selectDepthSlot();
                                break;
                            default:
                                break;
                        }
                        break handled;
                    // State 34: the first tick sets exitRequested. On a later tick, a plain break
                    // while Display2.moreGames is not done leaves the dispatch switch and so
                    // reaches changeState(4).
                    case 34:
                        if (!Display2.moreGames.isDone() && exitRequested) {
                            break;
                        }
                        exitRequested = true;
                        Display2.moreGames.update();
                        break handled;
                    // State 35, favorite team. Left and right change Config.favoriteTeam within
                    // 0..31 and reload its logo; soft key 23 and fire save, and 50 restores the
                    // team held on entry.
                    case 35:
                        {
                            int favoriteBefore = Config.favoriteTeam;
                            if (!actionSent) {
                                Ui.addSoftKey(50, 7);
                                Ui.addSoftKey(23, 4);
                                actionSent = true;
                            }
                            switch (readInput()) {
                                case 0:
                                    break handled;
                                case 1:
                                    if (Ui.pressedSoftKey == 23) {
                                        Config.persistOptions();
                                        changeState(4);
                                        break;
                                    }
                                    if (Ui.pressedSoftKey == 50) {
                                        Config.favoriteTeam = selectedTeam;
                                        loadFavoriteLogo();
                                        changeState(4);
                                    }
                                    break;
                                case 3:
                                    if ((Ui.directionKeys & 0x804) != 0) {
                                        if (--Config.favoriteTeam < 0) {
                                            Config.favoriteTeam = 31;
                                        }
                                        break;
                                    }
                                    if (++Config.favoriteTeam > 31) {
                                        Config.favoriteTeam = 0;
                                    }
                                    break;
                                case 4:
                                    redraw = true;
                                    Config.persistOptions();
                                    changeState(4);
                                    break;
                                default:
                                    break;
                            }
                            if (favoriteBefore != Config.favoriteTeam) {
                                loadFavoriteLogo();
                            }
                            break handled;
                        }
                    // State 36, free agents.
                    case 36:
                        updateTrade(true);
                        break handled;
                    // State 37, season hub. Soft key 1 input and fire run the same row choices,
                    // except that soft key 50 returns to the menu.
                    case 37:
                        if (!actionSent) {
                            Ui.addSoftKey(50, 7);
                            Ui.addSoftKey(23, 4);
                            actionSent = true;
                        }
                        switch (readInput()) {
                            case 1:
                                if (Ui.pressedSoftKey == 50) {
                                    enterState(4);
                                    break;
                                }
                                // Row 0 plays on. With bit 32 set and playoffStage 0, a won final
                                // crowns the champion (result 96); otherwise it shows result 80 if
                                // League.madePlayoffs, else 95. Without those conditions it goes
                                // to pre-game.
                                switch (selectedIndex) {
                                    case 0:
                                        if (Config.isSet(32) && Config.playoffStage == 0 && League.hasWonFinal()) {
                                            League.crownChampion();
                                            showResult(96);
                                            break;
                                        }
                                        if (Config.isSet(32) && Config.playoffStage == 0) {
                                            if (League.madePlayoffs()) {
                                                showResult(80);
                                                break;
                                            }
                                            showResult(95);
                                            break;
                                        }
                                        changeState(14);
                                        break;
                                    case 1:
                                        // menuId is set first, so buildMainMenu opens the season
                                        // roster submenu.
                                        menuId = 352;
                                        changeState(4);
                                        break;
                                    case 2:
                                        changeState(16);
                                        break;
                                    case 3:
                                        enterState(4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                switch (selectedIndex) {
                                    case 0:
                                        if (Config.isSet(32) && Config.playoffStage == 0 && League.hasWonFinal()) {
                                            League.crownChampion();
                                            showResult(96);
                                            break;
                                        }
                                        if (Config.isSet(32) && Config.playoffStage == 0) {
                                            if (League.madePlayoffs()) {
                                                showResult(80);
                                                break;
                                            }
                                            showResult(95);
                                            break;
                                        }
                                        changeState(14);
                                        break;
                                    case 1:
                                        menuId = 352;
                                        changeState(4);
                                        break;
                                    case 2:
                                        changeState(16);
                                        break;
                                    case 3:
                                        enterState(4);
                                        break;
                                    default:
                                        break;
                                }
                                redraw = true;
                                break;
                            default:
                                break;
                        }
                        break handled;
                    default:
                        break handled;
                }
                // Reached only through a plain break out of dispatch.
                changeState(4);
            }
        }
        // Counts ticks only while the state is unchanged, stopping at 100.
        if (stateBefore == state && stateTicks < 100) {
            stateTicks++;
        }
        // scrollX moves 49 per tick and is clamped to 0..256. From 0 it reaches 256 on the sixth
        // tick, where 294 is clamped.
        if (transitionPhase == 0) {
            scrollX += 49;
        } else if (transitionPhase == 2) {
            scrollX -= 49;
        }
        if (scrollX > 256) {
            scrollX = 256;
        } else if (scrollX < 0) {
            scrollX = 0;
        }
        // scrollY moves 30 per tick, taking nine ticks from 0 to 256.
        if (panelMode == 0) {
            scrollY += 30;
        } else if (panelMode == 2) {
            scrollY -= 30;
        }
        if (scrollY > 256) {
            scrollY = 256;
            return;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /**
     * Draws the current state. While transitioning it shows only load progress. Otherwise it draws
     * the state body and then advances the slide phases, switching state when they finish, so a
     * changeState takes effect here.
     */
    static final void paint(Graphics2 g) {
        if (transitioning) {
            if (state == 0) {
                // The first frame clears the screen; later frames only update the bar.
                if (stateTicks < 1) {
                    g.setColor(0);
                    g.fillRect(0, 0, 100 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100);
                }
                // The bar is 90% of the width and 3% of the height, centered, and fills by
                // loadDone / loadExpected. Twelve of 30 steps on a 216 pixel bar fill 86 pixels.
                int barLength = 90 * Display2.display.getWidth() / 100;
                g.setColor(-1);
                g.drawRect(50 * Display2.display.getWidth() / 100 - 90 * Display2.display.getWidth() / 100 / 2,
                        50 * Display2.display.getHeight() / 100 - 3 * Display2.display.getHeight() / 100 / 2, barLength,
                        3 * Display2.display.getHeight() / 100);
                // loadExpected stays 0 until the first pass ends, so the fill waits rather than
                // dividing by zero.
                if (loadExpected > 0) {
                    g.fillRect(50 * Display2.display.getWidth() / 100 - 90 * Display2.display.getWidth() / 100 / 2,
                            50 * Display2.display.getHeight() / 100 - 3 * Display2.display.getHeight() / 100 / 2,
                            barLength * loadDone / loadExpected, 3 * Display2.display.getHeight() / 100);
                }
                return;
            }
            // After onShow, the state 5 splash is drawn again once.
            if (needsRedraw) {
                switch (state) {
                    case 5:
                        paintSplash(g);
                        break;
                    default:
                        break;
                }
                needsRedraw = false;
            }
            if (popupPending) {
                drawBackground(g, true);
            }
            // A 3 by 6 block steps 4 pixels right across the footer and jumps back to its start.
            // While popupX is still 0, the first frame places it at center - popupWidth / 2 + 3.
            if (popupX > 0) {
                g.setColor(textColor);
                g.fillRect(popupX, popupY + 3, 3, 6);
            }
            Ui.drawTextIdAt(g, Ui.fonts[0], 16777215, 1, 50 * Display2.display.getWidth() / 100,
                    popupY - 1 * Display2.display.getHeight() / 100, 33);
            if (popupX != 0 && popupX < 50 * Display2.display.getWidth() / 100 + popupWidth / 2 - 6) {
                popupX += 4;
            } else {
                popupX = 50 * Display2.display.getWidth() / 100 - popupWidth / 2 + 3;
            }
            g.setColor(16777215);
            g.fillRect(popupX, popupY + 3, 3, 6);
            return;
        }
        // Nothing is drawn until update has counted one tick in the state; when idle, the body is
        // drawn only if redraw is set.
        if (stateTicks >= 1 && (redraw || transitionPhase != 1)) {
            switch (state) {
                case 1:
                    mainPanel.set(0, 0, 100 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100);
                    Ui.fillPanel(g, mainPanel, 0, true);
                    Ui.layoutText(12, fontNormal, mainPanel, 3);
                    Ui.drawSoftKeyBar(g, 17, true);
                    // Kept set so the text is redrawn on every frame.
                    redraw = true;
                    break;
                case 2:
                    {
                        // Frames 0..3 appear from 900 ms, one per 150 ms, then frame 0 stays. At
                        // 850 ms the truncating division still gives 0, and at 1500 ms 600 / 150 =
                        // 4 falls back to 0.
                        int shown = (int) (GameView.elapsedMillis() - lastTime);
                        Ui.clearScreen(g, 16777215);
                        if (shown > 800) {
                            int frame;
                            if ((frame = (shown - 800 - 100) / 150) > 3) {
                                frame = 0;
                            }
                            g.drawImage(portraitImages[frame], 50 * Display2.display.getWidth() / 100,
                                    50 * Display2.display.getHeight() / 100, 3);
                            g.drawImage(portraitImages[6], 50 * Display2.display.getWidth() / 100 + 2,
                                    50 * Display2.display.getHeight() / 100 + (portraitImages[6].image.getHeight() >> 1), 17);
                            g.drawImage(portraitImages[7], 50 * Display2.display.getWidth() / 100,
                                    50 * Display2.display.getHeight() / 100 + (portraitImages[frame].image.getHeight() >> 1)
                                    + 5 * Display2.display.getHeight() / 100, 17);
                        }
                        g.drawImage(portraitImages[4], 50 * Display2.display.getWidth() / 100 + 10,
                                50 * Display2.display.getHeight() / 100, 40);
                        // Image 5 appears after 400 ms.
                        if (shown > 400) {
                            g.drawImage(portraitImages[5], 50 * Display2.display.getWidth() / 100 + 15,
                                    50 * Display2.display.getHeight() / 100, 33);
                        }
                        break;
                    }
                case 3:
                    g.drawImage(splashImage, 0, 100 * Display2.display.getHeight() / 100, 36);
                    // Both choices sit in a band at mid screen, the chosen one in fontSelected.
                    if (waitingForOk) {
                        g.setColor(0);
                        g.fillRect(0, (100 * Display2.display.getHeight() / 100 - 1 * Display2.display.getHeight() / 100 * 3) / 2
                                - fontNormal.getHeight(), 100 * Display2.display.getWidth() / 100,
                                1 * Display2.display.getHeight() / 100 * 3 + (fontNormal.getHeight() << 1));
                        mainPanel.set(0, (100 * Display2.display.getHeight() / 100 - 1 * Display2.display.getHeight() / 100) / 2
                                - fontNormal.getHeight(), 100 * Display2.display.getWidth() / 100, 0);
                        Ui.drawText(g, okSelected ? fontSelected : fontNormal, okSelected ? 16776960 : 16777215,
                                Assets.getText(2), mainPanel, 17);
                        mainPanel.set(0, (100 * Display2.display.getHeight() / 100 + 1 * Display2.display.getHeight() / 100) / 2,
                                100 * Display2.display.getWidth() / 100, 0);
                        Ui.drawText(g, !okSelected ? fontSelected : fontNormal, !okSelected ? 16776960 : 16777215,
                                Assets.getText(33), mainPanel, 17);
                    } else if (stateTicks % 10 < 5) {
                        mainPanel.set(0, 100 * Display2.display.getHeight() / 100 - fontNormal.getHeight()
                                - (1 * Display2.display.getHeight() / 100 << 1), 100 * Display2.display.getWidth() / 100,
                                fontNormal.getHeight() + (1 * Display2.display.getHeight() / 100 << 1));
                        Ui.fillPanel(g, mainPanel, 2121856, true);
                        Ui.drawText(g, fontNormal, 16777215, Assets.getText(323), mainPanel, 3);
                    }
                    redraw = false;
                    break;
                case 4:
                    // The menu body is drawn only when redraw is set, even during slides.
                    if (redraw) {
                        drawMenu(g, menuItems, hasContinueItem ? 0 : 1, 2, 3, true);
                        // Rows are one row height plus 5 pixels apart, the same step
                        // drawMenuColumn uses.
                        int rowStep = panels[3].height + 5;
                        switch (menuId) {
                            case 31:
                                drawMenuColumn(g, menuItems, 0, panels[2].top, rowStep, 31);
                                drawMenuColumn(g, menuItemsC, 50 * Display2.display.getWidth() / 100, panels[2].top, rowStep,
                                        menuItemsC[selectedIndex]);
                                // Remembered so openSubmenu can bring the cursor back here.
                                savedCursor = selectedIndex;
                                break;
                            case 35:
                                drawMenuColumn(g, menuItems, 0, panels[2].top, rowStep, 35);
                                drawMenuColumn(g, menuItemsB, 50 * Display2.display.getWidth() / 100, panels[2].top, rowStep,
                                        menuItemsB[selectedIndex]);
                                savedCursor = selectedIndex;
                                break;
                            case 143:
                                drawMenuColumn(g, menuItems, 0, panels[2].top, rowStep, 143);
                                drawMenuColumn(g, rosterIds, 50 * Display2.display.getWidth() / 100, panels[2].top, rowStep,
                                        rosterIds[selectedIndex]);
                                savedCursor = selectedIndex;
                                break;
                            // Only the submenu column is drawn for the season roster menu.
                            case 352:
                                {
                                    int[] items;
                                    if (tradingAllowed()) {
                                        items = rosterIds;
                                    } else {
                                        items = rosterIdsShort;
                                    }
                                    drawMenuColumn(g, items, 50 * Display2.display.getWidth() / 100, panels[2].top, rowStep,
                                            items[selectedIndex]);
                                    savedCursor = selectedIndex;
                                    break;
                                }
                            default:
                                // The highlighted id is looked up with the same offset that update
                                // uses.
                                drawMenuColumn(g, menuItems, 0, panels[2].top, rowStep,
                                        menuItems[selectedIndex + (hasContinueItem ? 0 : 1)]);
                                break;
                        }
                        // The selector is drawn at the cursor row only when idle, so it does not
                        // slide with the rows.
                        if (transitionPhase == 1) {
                            g.drawImage(selectorImage, 0,
                                    panels[2].top + selectedIndex * rowStep
                                    + (panels[3].height - 1 * Display2.display.getHeight() / 100) / 2
                                    - (Ui.menuFontSelected.getHeight() << 1) / 3 + Ui.menuFont.getHeight(), 6);
                        }
                    }
                    break;
                case 5:
                    if (!transitioning) {
                        FootballGame.render(g);
                    }
                    break;
                case 8:
                    {
                        drawMenu(g, menuItemsE, 0, 57, 4, false);
                        selectionVisible = false;
                        // Draws games, wins and ties (games - wins - losses), then win percentage
                        // and points per game. With no games the last three rows show text 81
                        // instead of dividing by zero. 10 games, 7 wins and 2 losses show 1 tie
                        // and 70.
                        int games = Config.statGames;
                        int wins = Config.statWins;
                        int losses = Config.statLosses;
                        drawRowNumber(g, 0, games, 8);
                        drawRowNumber(g, 1, wins, 8);
                        drawRowNumber(g, 2, games - (wins + losses), 8);
                        if (games == 0) {
                            for (int row = 3; row < 6; row++) {
                                drawRowId(g, row, 81, 8);
                            }
                            break;
                        }
                        drawRowNumber(g, 3, wins * 100 / games, 8);
                        drawRowNumber(g, 4, Config.statPointsFor / games, 8);
                        drawRowNumber(g, 5, Config.statPointsAgainst / games, 8);
                        break;
                    }
                case 9:
                case 10:
                case 33:
                    redraw = false;
                    drawBackground(g, true);
                    Ui.drawSoftKeyBar(g, 17, true);
                    break;
                case 11:
                    {
                        drawBackground(g, false);
                        // The header row slides with scrollX; the team name comes from
                        // Config.userTeamInfo.
                        mainPanel.set(panels[1].left, slideY(panels[1].top, scrollX), panels[1].width, panels[1].height);
                        Ui.drawText(g, fontNormal, 16777215, Config.userTeamInfo.name, mainPanel, 3);
                        drawSideArrows(g, mainPanel.top + mainPanel.height / 2);
                        int row = 0;
                        // Every slot gets a row; drawRow skips the rows that are off screen.
                        for (int slot = 0; slot < 48; slot++) {
                            Player player = League.rosters[0][slot];
                            drawRow(g, row, League.positionNames[player.position], 4);
                            drawRow(g, row, player.getName(), 8);
                            if (row == selectedIndex) {
                                // update reads this to know which player to open.
                                hoverIndex = slot;
                            }
                            row++;
                        }
                        break;
                    }
                case 12:
                    {
                        Bitmap savedTile = backgroundTile;
                        drawBackground(g, false);
                        backgroundTile = savedTile;
                        // homeSide 1 puts the user's team first, on the left. markerLeft then
                        // tells which side the arrows mark: leftIsUser, flipped when the user's
                        // team is second.
                        boolean userFirst = Config.homeSide == 1;
                        boolean markerLeft = leftIsUser;
                        if (!userFirst) {
                            markerLeft = !markerLeft;
                        }
                        int firstTeam = userFirst ? Config.userTeam : Config.opponentTeam;
                        int secondTeam = userFirst ? Config.opponentTeam : Config.userTeam;
                        int barEndColor = 3815994;
                        int headerY = panels[1].bottom + 1 * Display2.display.getHeight() / 100 - 65;
                        g.drawImage(headerImage, 50 * Display2.display.getWidth() / 100, headerY, 17);
                        int rowsTop = headerY + headerImage.image.getHeight();
                        int rowY = rowsTop;
                        for (int rating = 0; rating < 4; rating++) {
                            g.drawImage(rowImage, 50 * Display2.display.getWidth() / 100, rowY, 17);
                            Ui.drawTextIdAt(g, fontHighlight, 0, rowIcons[rating], 50 * Display2.display.getWidth() / 100,
                                    rowY + 6, 3);
                            g.setColor(userFirst ? leftColor : rightColor);
                            // Bar length is (rating + 1) * 8, so rating 3 gives 32 pixels,
                            // followed by a 1 pixel end mark.
                            int firstBar = (League.teams[firstTeam].ratings[rating] + 1 << 5) / 4;
                            g.fillRect(50 * Display2.display.getWidth() / 100 - 16, rowY + 13, firstBar, 8);
                            g.setColor(barEndColor);
                            g.fillRect(50 * Display2.display.getWidth() / 100 - 16 + firstBar, rowY + 13, 1, 8);
                            g.setColor(userFirst ? rightColor : leftColor);
                            int secondBar = (League.teams[secondTeam].ratings[rating] + 1 << 5) / 4;
                            g.fillRect(50 * Display2.display.getWidth() / 100 - 16, rowY + 25, secondBar, 8);
                            g.setColor(barEndColor);
                            g.fillRect(50 * Display2.display.getWidth() / 100 - 16 + secondBar, rowY + 25, 1, 8);
                            rowY += rowImage.image.getHeight();
                        }
                        // Side images sit on either side of the rating rows, the logos are
                        // centered on them, and the arrows go above and below the logo on the
                        // marked side.
                        int halfRow = rowImage.image.getWidth() / 2;
                        g.drawImage(userFirst ? sideLeftImage : sideRightImage, 50 * Display2.display.getWidth() / 100 - halfRow,
                                rowsTop, 24);
                        g.drawImage(userFirst ? sideRightImage : sideLeftImage, 50 * Display2.display.getWidth() / 100 + halfRow,
                                rowsTop, 20);
                        g.drawImage(sideLeftLower, 50 * Display2.display.getWidth() / 100 - halfRow,
                                rowsTop + sideLeftImage.image.getHeight(), 24);
                        g.drawImage(sideRightLower, 50 * Display2.display.getWidth() / 100 + halfRow,
                                rowsTop + sideLeftImage.image.getHeight(), 20);
                        int sideWidth = sideLeftImage.image.getWidth();
                        int logoOffset = halfRow + sideWidth / 2;
                        int sideHeight = sideLeftImage.image.getHeight() + sideLeftLower.image.getHeight();
                        int logoY = rowsTop + sideHeight / 2;
                        if (userFirst) {
                            g.drawImage(leftTeamImage, 50 * Display2.display.getWidth() / 100 - logoOffset, logoY, 3);
                            g.drawImage(rightTeamImage, 50 * Display2.display.getWidth() / 100 + logoOffset, logoY, 3);
                        } else {
                            g.drawImage(rightTeamImage, 50 * Display2.display.getWidth() / 100 - logoOffset, logoY, 3);
                            g.drawImage(leftTeamImage, 50 * Display2.display.getWidth() / 100 + logoOffset, logoY, 3);
                        }
                        int arrowUpY = logoY - leftTeamImage.image.getHeight() / 2 - (1 * Display2.display.getHeight() / 100 << 1);
                        int arrowDownY = logoY + leftTeamImage.image.getHeight() / 2 + (1 * Display2.display.getHeight() / 100 << 1);
                        int arrowX;
                        if (markerLeft) {
                            arrowX = 50 * Display2.display.getWidth() / 100 - logoOffset;
                        } else {
                            arrowX = 50 * Display2.display.getWidth() / 100 + logoOffset;
                        }
                        g.drawImage(cornerImages[2], arrowX, arrowUpY, 33);
                        g.drawImage(cornerImages[3], arrowX, arrowDownY, 17);
                        int edgeOffset = logoOffset + sideWidth / 2;
                        g.drawImage(arrowLeftImage, 50 * Display2.display.getWidth() / 100 - edgeOffset, rowsTop, 24);
                        g.drawImage(arrowRightImage, 50 * Display2.display.getWidth() / 100 + edgeOffset, rowsTop, 20);
                        g.drawImage(centerImage, 50 * Display2.display.getWidth() / 100, rowsTop + sideHeight, 17);
                        Ui.drawTextAt(g, fontNormal, 16777215, League.teams[firstTeam].name,
                                50 * Display2.display.getWidth() / 100 - edgeOffset + 2 * Display2.display.getWidth() / 100,
                                rowsTop + sideHeight + centerImage.image.getHeight() / 2, 6);
                        Ui.drawTextAt(g, fontNormal, 16777215, League.teams[secondTeam].name,
                                50 * Display2.display.getWidth() / 100 + edgeOffset - 2 * Display2.display.getWidth() / 100,
                                rowsTop + sideHeight + centerImage.image.getHeight() / 2, 10);
                        int dotX = markerLeft ? 50 * Display2.display.getWidth() / 100 - edgeOffset
                                : 50 * Display2.display.getWidth() / 100 + rowImage.image.getWidth() / 2;
                        g.drawImage(dotImage, dotX + 2 * Display2.display.getWidth() / 100,
                                rowsTop + 1 * Display2.display.getHeight() / 100, 20);
                        g.drawRect(dotX - 1, rowsTop - 1, sideWidth, sideHeight);
                        break;
                    }
                case 13:
                    paintSplash(g);
                    break;
                case 14:
                    {
                        drawBackground(g, true);
                        // Home team in row 0, away team in row 4, and text 98 between them.
                        int homeTeam = Config.homeSide == 1 ? Config.userTeam : Config.opponentTeam;
                        int awayTeam = Config.homeSide == 1 ? Config.opponentTeam : Config.userTeam;
                        drawRow(g, 0, League.teams[homeTeam].name, 4);
                        drawRowId(g, 2, 98, 1);
                        drawRow(g, 4, League.teams[awayTeam].name, 8);
                        break;
                    }
                case 15:
                    drawBackground(g, true);
                    g.drawImage(splashImage, 50 * Display2.display.getWidth() / 100, 60 * Display2.display.getHeight() / 100, 3);
                    Ui.drawSoftKeyBar(g, 17, false);
                    break;
                case 16:
                    {
                        // Cleared before drawing, so only the user's team row is highlighted
                        // later.
                        highlightRow = false;
                        drawBackground(g, true);
                        if (transitionPhase == 1) {
                            drawSideArrows(g, panels[3].top + panels[3].height / 2);
                        }
                        // The heading comes from text 104 + conference and text 106 + division.
                        Assets.loadTextInto(104 + (textColorIndex >> 2), Assets.scratchText);
                        Assets.scratchText.append(Assets.blank);
                        Assets.appendTextTo(106 + (textColorIndex & 3), Assets.scratchText);
                        drawRow(g, 0, Assets.scratchText, 1);
                        // The week number is shown for 16-game schedules up to week 16 and for
                        // 7-game schedules up to week 6; past that, text 89 is shown.
                        if (Config.scheduleLength == 16 && 16 >= Config.week
                                || Config.scheduleLength == 7 && 6 >= Config.week) {
                            Assets.loadTextInto(88, Assets.scratchText);
                            Assets.scratchText.appendInt(Config.week);
                            drawRow(g, 1, Assets.scratchText, 1);
                        } else {
                            drawRow(g, 1, Assets.getTextCopy(89), 1);
                        }
                        int found = 0;
                        int team = 0;
                        // Takes the first four teams in this conference and division. Each such
                        // pair must have at least four teams, or the scan runs past League.teams.
                        while (found < 4) {
                            if (League.teams[team].conference == textColorIndex >> 2
                                    && League.teams[team].division == (textColorIndex & 3)) {
                                rankOrder[found++] = team;
                            }
                            team++;
                        }
                        // Exchange sort with more wins first, and with equal wins fewer games
                        // played first, so 5 wins in 7 games ranks above 5 wins in 8.
                        for (int i = 0; i < 3; i++) {
                            for (int j = i + 1; j < 4; j++) {
                                Team first = League.teams[rankOrder[i]];
                                Team second;
                                if ((second = League.teams[rankOrder[j]]).wins > first.wins
                                        || second.wins == first.wins && second.gamesPlayed < first.gamesPlayed) {
                                    int swap = rankOrder[i];
                                    rankOrder[i] = rankOrder[j];
                                    rankOrder[j] = swap;
                                }
                            }
                        }
                        // statPanels[3] is reused for each cell, placed on column 2, 1 or 0, so W,
                        // L and T read from left to right.
                        statPanels[3].set(statPanels[2].left, slideY(statPanels[2].top, scrollX), statPanels[3].width,
                                statPanels[3].height);
                        Ui.drawText(g, fontNormal, 16777215, new MutableString("W"), statPanels[3], 3);
                        statPanels[3].set(statPanels[1].left, slideY(statPanels[1].top, scrollX), statPanels[3].width,
                                statPanels[3].height);
                        Ui.drawText(g, fontNormal, 16777215, new MutableString("L"), statPanels[3], 3);
                        statPanels[3].set(statPanels[0].left, slideY(statPanels[0].top, scrollX), statPanels[3].width,
                                statPanels[3].height);
                        Ui.drawText(g, fontNormal, 16777215, new MutableString("T"), statPanels[3], 3);
                        for (int i = 0; i < 4; i++) {
                            highlightRow = rankOrder[i] == Config.userTeam;
                            Team entry = League.teams[rankOrder[i]];
                            drawRow(g, i + 3, entry.name, 4);
                            Assets.scratchText.setLength(0);
                            Assets.scratchText.appendInt(entry.wins);
                            // Cells sit one row per team below the headers and slide with scrollX.
                            statPanels[3].set(statPanels[2].left, slideY(statPanels[2].top + (i + 1) * statPanels[1].height, scrollX),
                                    statPanels[3].width, statPanels[3].height);
                            Ui.drawText(g, highlightRow ? fontSelected : fontNormal, 16777215, Assets.scratchText,
                                    statPanels[3], 3);
                            Assets.scratchText.setLength(0);
                            Assets.scratchText.appendInt(entry.losses);
                            statPanels[3].set(statPanels[1].left, slideY(statPanels[1].top + (i + 1) * statPanels[0].height, scrollX),
                                    statPanels[3].width, statPanels[3].height);
                            Ui.drawText(g, highlightRow ? fontSelected : fontNormal, 16777215, Assets.scratchText,
                                    statPanels[3], 3);
                            // Ties are whatever remains of the games played.
                            int ties = entry.gamesPlayed - entry.wins - entry.losses;
                            Assets.scratchText.setLength(0);
                            Assets.scratchText.appendInt(ties);
                            statPanels[3].set(statPanels[0].left, slideY(statPanels[0].top + (i + 1) * statPanels[0].height, scrollX),
                                    statPanels[3].width, statPanels[3].height);
                            Ui.drawText(g, highlightRow ? fontSelected : fontNormal, 16777215, Assets.scratchText,
                                    statPanels[3], 3);
                        }
                        break;
                    }
                case 17:
                    {
                        // Layout 70 draws the two icons two rows apart.
                        drawMenu(g, menuIcons, 0, 70, 3, true);
                        int rowHeight = panels[3].height;
                        int rowWidth = panels[3].width;
                        int step = rowHeight;
                        int rowY = panels[2].top + step / 2;
                        if (transitionPhase == 1) {
                            g.drawImage(cornerImages[0], 2 * Display2.display.getWidth() / 100, rowY, 6);
                            g.drawImage(cornerImages[1], rowWidth - 2 * Display2.display.getWidth() / 100, rowY, 10);
                        }
                        // The mode text sits between the two icon rows and slides in from the left
                        // once scrollX passes 20.
                        int labelY = rowY + step;
                        int slide = interpolate(-rowWidth, 0, 20, 128, scrollX);
                        Ui.drawTextIdAt(g, fontNormal, 16777215, menuColor, rowWidth / 2 + slide, labelY, 3);
                        int secondY = labelY + step;
                        if (transitionPhase == 1) {
                            g.drawImage(cornerImages[0], 2 * Display2.display.getWidth() / 100, secondY, 6);
                            g.drawImage(cornerImages[1], rowWidth - 2 * Display2.display.getWidth() / 100, secondY, 10);
                        }
                        break;
                    }
                case 18:
                    redraw = false;
                    drawBackground(g, true);
                    Ui.drawSoftKeyBar(g, 17, true);
                    break;
                case 20:
                    {
                        drawBackground(g, true);
                        drawRow(g, 1, selectedPlayerNode.getName(), 4);
                        drawRow(g, 1, League.positionNames[selectedPlayerNode.position], 8);
                        for (int i = 0; i < 4; i++) {
                            // Only rows with a label id are drawn.
                            if (formationIcons[i] != 0) {
                                drawRowId(g, i + 3, formationIcons[i], 4);
                                int row = i + 3;
                                int value = formationValues[i];
                                MutableString grade;
                                // Rounded ratings 0 and 1 share text 305, 2..6 map to 306..310,
                                // and 7 or more use 311.
                                switch (value) {
                                    case 0:
                                    case 1:
                                        grade = Assets.getText(305);
                                        break;
                                    case 2:
                                        grade = Assets.getText(306);
                                        break;
                                    case 3:
                                        grade = Assets.getText(307);
                                        break;
                                    case 4:
                                        grade = Assets.getText(308);
                                        break;
                                    case 5:
                                        grade = Assets.getText(309);
                                        break;
                                    case 6:
                                        grade = Assets.getText(310);
                                        break;
                                    default:
                                        grade = Assets.getText(311);
                                        break;
                                }
                                drawRow(g, row, grade, 8);
                            }
                        }
                        break;
                    }
                case 21:
                    {
                        // Six bytes per frame in animFrames.
                        int frameOffset = animIndex * 6;
                        int sourceX = animFrames[frameOffset] & 0xff;
                        int frameWidth = (animFrames[frameOffset + 2] & 0xff) - sourceX;
                        int height = boxImage.image.getHeight();
                        int anchorX = animFrames[frameOffset + 4] & 0xff;
                        // The coin slides in with scrollX like the rows.
                        int coinY = slideY(animPosition >> 8, scrollX);
                        drawBackground(g, true);
                        switch (animState) {
                            case 0:
                                selectionVisible = true;
                                // Highlights the call row: 1 when toggleFlag is set, else 2.
                                selectedIndex = toggleFlag ? 1 : 2;
                                drawSelectionBar(g);
                                drawRowId(g, 0, 131, 1);
                                drawRowId(g, 1, 132, 1);
                                drawRowId(g, 2, 133, 1);
                                break;
                            case 2:
                                selectionVisible = true;
                                // The highlighted row follows bit 0x4000.
                                selectedIndex = Config.isSet(16384) ? 1 : 2;
                                drawSelectionBar(g);
                                drawRowId(g, 0, 134, 1);
                                drawRowId(g, 1, 136, 1);
                                drawRowId(g, 2, 135, 1);
                                break;
                            case 3:
                                {
                                    selectionVisible = false;
                                    Assets.scratchText.setLength(0);
                                    Assets.scratchText.append(Config.opponentTeamInfo.name);
                                    Assets.appendTextTo(137, Assets.scratchText);
                                    drawRow(g, 0, Assets.scratchText, 1);
                                    // The opponent's choice is text 138 or 139 after the opponent
                                    // name, chosen by bit 0x4000.
                                    if ((Config.flags & 0x4000) == 0) {
                                        Assets.scratchText.setLength(0);
                                        Assets.scratchText.append(Config.opponentTeamInfo.name);
                                        Assets.appendTextTo(138, Assets.scratchText);
                                        drawRow(g, 1, Assets.scratchText, 1);
                                        break;
                                    }
                                    Assets.scratchText.setLength(0);
                                    Assets.scratchText.append(Config.opponentTeamInfo.name);
                                    Assets.appendTextTo(139, Assets.scratchText);
                                    drawRow(g, 1, Assets.scratchText, 1);
                                    break;
                                }
                            default:
                                break;
                        }
                        // Draws the frame's slice of the coin strip, centered on the screen by its
                        // anchor offset.
                        g.drawRegion(boxImage, sourceX, 0, frameWidth, height, 0, 50 * Display2.display.getWidth() / 100 - anchorX,
                                coinY + 50 * Display2.display.getHeight() / 100 / 16, 20);
                        break;
                    }
                case 30:
                    paintTrade(g, false);
                    break;
                case 31:
                    {
                        drawBackground(g, false);
                        mainPanel.set(panels[1].left, slideY(panels[1].top, scrollX), panels[1].width, panels[1].height);
                        Ui.drawText(g, fontNormal, 16777215, Config.userTeamInfo.name, mainPanel, 3);
                        drawSideArrows(g, mainPanel.top + mainPanel.height / 2);
                        for (int row = 0; row < 47; row++) {
                            // Row 13 is the wildcard starter and is never colored as moved.
                            boolean wildcardRow = row == 13;
                            int slot = depthSlot(row);
                            Player player = League.rosters[0][slot];
                            int color = 16777215;
                            // The picked row gets 16711680, players away from their default slot
                            // 16744512, and rows that cannot swap with the picked one color 0.
                            // drawRowText may still override these.
                            if (tradeIndex == row) {
                                color = 16711680;
                            } else if (!wildcardRow && player.defaultSlot != slot) {
                                color = 16744512;
                            }
                            if (tradeIndex >= 0 && !canSwapSlots(tradeIndex, row)) {
                                color = 0;
                            }
                            if (wildcardRow) {
                                drawRowColored(g, row, new MutableString("WLD"), 4, color);
                            } else {
                                drawRowColored(g, row, League.positionNames[player.position], 4, color);
                            }
                            drawRowColored(g, row, player.getName(), 8, color);
                        }
                        break;
                    }
                case 34:
                    Display2.moreGames.paint(g);
                    break;
                case 35:
                    {
                        drawBackground(g, true);
                        g.drawImage(selectedIcon, 50 * Display2.display.getWidth() / 100, 50 * Display2.display.getHeight() / 100, 3);
                        int leftX = 50 * Display2.display.getWidth() / 100 - selectedIcon.image.getWidth();
                        int rightX = 50 * Display2.display.getWidth() / 100 + selectedIcon.image.getWidth();
                        int centerY = 50 * Display2.display.getHeight() / 100;
                        g.drawImage(cornerImages[0], leftX, centerY, 10);
                        g.drawImage(cornerImages[1], rightX, centerY, 6);
                        Ui.drawTextAt(g, fontNormal, 16777215, League.teams[Config.favoriteTeam].name,
                                50 * Display2.display.getWidth() / 100, 50 * Display2.display.getHeight() / 100
                                - selectedIcon.image.getHeight() / 2 - 1 * Display2.display.getHeight() / 100, 33);
                        break;
                    }
                case 36:
                    paintTrade(g, true);
                    break;
                case 37:
                    if (redraw) {
                        drawBackground(g, true);
                        drawMenu(g, optionIds, 0, 28, 6, true);
                        int rowHeight = panels[3].height;
                        if (Config.week == 5) {
                            mainPanel.set(0, 100 * Display2.display.getHeight() / 100 + 1 * Display2.display.getHeight() / 100
                                    - rowHeight * 3, 100 * Display2.display.getWidth() / 100, 0);
                            Ui.drawTextId(g, fontSelected, 16777215, 353, mainPanel, 3);
                        }
                    }
                    break;
                default:
                    break;
            }
            if (state != 3) {
                // Phases change after drawing, so a slide's last position is shown before the
                // switch. State 3 skips this block.
                if (transitionPhase == 0 && scrollX == 256 || transitionPhase == 2 && scrollX == 0) {
                    transitionPhase++;
                }
                if (panelMode == 0 && scrollY == 256 || panelMode == 2 && scrollY == 0) {
                    panelMode++;
                }
                // Switches once the slide-out is over and the panel is not sliding down.
                if (transitionPhase == 3 && panelMode != 2) {
                    enterState(pendingState);
                }
            }
            return;
        }
    }

    /**
     * Starts leaving the current state. The new state is stored and entered by paint after the
     * slide-out, so enterState's effects appear a few ticks later, and update handles no input
     * meanwhile.
     */
    static final void changeState(int next) {
        Ui.clearSoftKeys();
        pendingState = next;
        transitionPhase = 2;
    }

    /**
     * Switches at once. It releases what the old state held, resets the shared cursor and slide
     * fields, picks the key set, and runs the new state's setup. Calling it with the current state
     * reloads that state, which onShow relies on.
     */
    private static void enterState(int next) {
        pendingState = next;
        switch (state) {
            case 2:
                // Portraits are kept only when state 2 enters itself again.
                if (pendingState != 2) {
                    for (int i = 0; i < portraitImages.length; i++) {
                        portraitImages[i] = null;
                    }
                }
                break;
            case 3:
                splashImage = null;
                Display2.sync();
                // Menu graphics are loaded when leaving the start splash, so every state after 3
                // can use panels and the fonts.
                loadMenuGraphics();
                break;
            case 5:
                // Leaving a match releases it and reloads the menu.
                returnToMenu();
                break;
            case 9:
            case 10:
            case 33:
                Display2.sync();
                break;
            case 12:
                leftTeamImage = null;
                rightTeamImage = null;
                arrowLeftImage = null;
                arrowRightImage = null;
                centerImage = null;
                rowImage = null;
                sideLeftImage = null;
                sideRightImage = null;
                sideLeftLower = null;
                sideRightLower = null;
                dotImage = null;
                Display2.sync();
                break;
            case 13:
                footerImage = null;
                break;
            case 15:
                splashImage = null;
                Display2.sync();
                break;
            case 21:
                animFrames = null;
                boxImage = null;
                Display2.sync();
                break;
            case 35:
                selectedIcon = null;
                Display2.sync();
                break;
            default:
                break;
        }
        // Assigned after the cleanup above, which switched on the old state.
        previousState = state;
        state = next;
        stateTicks = 0;
        redraw = false;
        // scrollX 0 and phase 0 start a slide-in; scrollY is left as it was.
        scrollX = 0;
        transitionPhase = 0;
        transitioning = true;
        Ui.resetKeys();
        Ui.clearSoftKeys();
        actionSent = false;
        selectedIndex = 0;
        scrollOffset = 0;
        visibleCount = 0;
        // State 5 uses Ui.useGameKeys and the listed menu states Ui.useMenuKeys; the other states
        // keep whichever call came last.
        if (state == 5) {
            Ui.useGameKeys();
        } else if (state == 4 || state == 37 || state == 33 || state == 9 || state == 8 || state == 15) {
            Ui.useMenuKeys();
        }
        switch (state) {
            case 0:
                paused = true;
                // Restarts the load counters; transitioning keeps the loading bar on screen.
                resetLoading();
                transitioning = true;
                redraw = true;
                break;
            // State 1 draws at once and adds its two keys here, so its update only reads them.
            case 1:
                transitioning = false;
                Ui.addSoftKey(66, 4);
                Ui.addSoftKey(68, 3);
                break;
            case 2:
                textColor = 0;
                selectionVisible = false;
                visibleCount = 1;
                Tracer.trace(110);
                lastTime = GameView.elapsedMillis();
                break;
            case 3:
                {
                    selectionVisible = false;
                    visibleCount = 1;
                    // The splash is loaded here and dropped when leaving state 3.
                    splashImage = Assets.loadImage(208);
                    transitioning = false;
                    redraw = true;
                    Tracer.trace(108);
                    RaceEngine.nextRandomPositive();
                    break;
                }
            case 4:
                buildMainMenu();
                break;
            case 5:
                // Match loading then runs from state 5's update while transitioning is set.
                startMatchLoading();
                break;
            case 8:
                selectionVisible = false;
                visibleCount = menuItemsE.length;
                transitioning = false;
                redraw = true;
                break;
            case 9:
                {
                    Loader.beginPhase(2);
                    showTextScreen(354);
                    Loader.endPhase(2);
                    // Text screens return to the menu.
                    pauseTimer = 4;
                    break;
                }
            case 10:
                {
                    Loader.beginPhase(3);
                    showTextScreen(355);
                    Loader.endPhase(3);
                    pauseTimer = 4;
                    break;
                }
            case 11:
                // Keeps the team being viewed when coming back from player detail.
                if (previousState != 20) {
                    viewedTeam = Config.userTeam;
                }
                selectionVisible = true;
                visibleCount = 0;
                // visibleCount counts the slots whose player id is not negative.
                for (int slot = 0; slot < 48; slot++) {
                    System.out.println("" + slot + ". Player ID: " + League.rosters[0][slot].id);
                    if (League.rosters[0][slot].id >= 0) {
                        visibleCount++;
                    }
                }
                transitioning = false;
                redraw = true;
                panelMode = 2;
                selectedIndex = savedX;
                scrollOffset = savedY;
                break;
            case 12:
                {
                    // Coming from another state, a leftover swap is undone, homeSide reset and the
                    // side choice cleared; re-entering state 12 itself keeps them.
                    if (previousState != 12) {
                        if (swapped) {
                            System.out.println("stateGameSelect_initialize swapUserWithCPUTeam");
                            int team = Config.opponentTeam;
                            Config.opponentTeam = Config.userTeam;
                            Config.userTeam = team;
                        }
                        Config.homeSide = 1;
                        // Mode 1 after week 0 sets the home side to (week + userTeam) % 2, so week
                        // 3 with team 4 gives 1.
                        if (Config.gameMode == 1 && Config.week > 0) {
                            Config.homeSide = (short) ((Config.week + Config.userTeam) % 2);
                        }
                        leftIsUser = true;
                        swapped = false;
                    }
                    selectionVisible = true;
                    visibleCount = menuIdsB.length;
                    transitioning = false;
                    redraw = true;
                    // The opponent is picked before the logos load, so the logos match it.
                    pickOpponent();
                    leftTeamImage = Assets.loadImage(teamIds[Config.userTeam]);
                    rightTeamImage = Assets.loadImage(teamIds[Config.opponentTeam]);
                    arrowLeftImage = Assets.loadImage(131);
                    arrowRightImage = Assets.loadImage(132);
                    // Images 133, 197 and 141 are loaded without being kept.
                    Assets.loadImage(133);
                    centerImage = Assets.loadImage(134);
                    rowImage = Assets.loadImage(135);
                    Assets.loadImage(197);
                    headerImage = Assets.loadImage(140);
                    Assets.loadImage(141);
                    dotImage = Assets.loadImage(136);
                    loadTeamGraphics();
                    Config.setTeams(Config.userTeam, Config.opponentTeam);
                    break;
                }
            case 13:
                {
                    selectionVisible = false;
                    visibleCount = 1;
                    Display2.sync();
                    int pick;
                    // randomRange(0, 3) chooses splash 205 or 206 for results 0 and 1; any other
                    // result gives 207.
                    if ((pick = RaceEngine.randomRange(0, 3)) == 0) {
                        logoId = 205;
                    } else if (pick == 1) {
                        logoId = 206;
                    } else {
                        logoId = 207;
                    }
                    splashImage = Assets.loadImage(logoId);
                    // The footer's width and position define where the loading marker runs.
                    popupWidth = (footerImage = Assets.loadImage(199)).image.getWidth();
                    popupY = 100 * Display2.display.getHeight() / 100 - footerImage.image.getHeight()
                            - 1 * Display2.display.getHeight() / 100;
                    transitioning = false;
                    redraw = true;
                    textColor = 4210752;
                    break;
                }
            case 14:
                selectionVisible = false;
                visibleCount = 5;
                transitioning = false;
                redraw = true;
                if (Config.isSet(32768)) {
                    // While bit 32768 is set, League.advanceWeek is called on each entry; the
                    // season is saved either way.
                    League.advanceWeek();
                }
                Config.persistSeason();
                break;
            case 15:
                selectionVisible = false;
                visibleCount = 1;
                // Results 90, 91 and 93 also end the season here, each with its own image; 80 and
                // 94..96 share image 204.
                switch (selectedPlay) {
                    case 90:
                    case 91:
                        splashImage = Assets.loadImage(202);
                        League.resetSeason();
                        Config.setFlag(98304, false);
                        Config.persistSeason();
                        break;
                    case 93:
                        splashImage = Assets.loadImage(203);
                        League.resetSeason();
                        Config.setFlag(98304, false);
                        Config.persistSeason();
                        break;
                    case 80:
                    case 94:
                    case 95:
                    case 96:
                        splashImage = Assets.loadImage(204);
                        break;
                    default:
                        break;
                }
                Ui.layoutText(selectedPlay, fontNormal, panels[2], 1);
                transitioning = false;
                redraw = true;
                break;
            case 16:
                initStandings();
                break;
            case 17:
                visibleCount = 2;
                transitioning = false;
                redraw = true;
                resetPanelSlide();
                Display2.sync();
                break;
            case 18:
                mainPanel.set(0, 0, 100 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100);
                Ui.layoutText(actionId, fontNormal, mainPanel, 3);
                pauseTimer = 4;
                transitioning = false;
                redraw = true;
                break;
            case 20:
                selectionVisible = false;
                visibleCount = 6;
                // Ratings per position group, each a weighted sum of attributes times 10; the
                // group also picks the label row. For group 0, strength 6 and agility 7 give (6 +
                // 7) * 50 / 10 = 65.
                switch (selectedPlayerNode.position) {
                    case 0:
                        formationIcons = ratingLabels[0];
                        formationValues[0] = selectedPlayerNode.speed * 10;
                        formationValues[1] = (selectedPlayerNode.strength + selectedPlayerNode.agility) * 50 / 10;
                        formationValues[2] = selectedPlayerNode.awareness * 10;
                        formationValues[3] = selectedPlayerNode.throwing * 10;
                        break;
                    case 1:
                    case 2:
                        formationIcons = ratingLabels[1];
                        formationValues[0] = (selectedPlayerNode.strength + selectedPlayerNode.agility) * 50 / 10;
                        formationValues[1] = (selectedPlayerNode.kicking * 66 + selectedPlayerNode.tackling * 34) / 10;
                        break;
                    case 3:
                    case 4:
                    case 18:
                    case 19:
                        formationIcons = ratingLabels[2];
                        formationValues[0] = (selectedPlayerNode.strength * 40 + selectedPlayerNode.agility * 20
                                + selectedPlayerNode.catching * 40) / 10;
                        formationValues[1] = (selectedPlayerNode.kicking * 20 + selectedPlayerNode.tackling * 80) / 10;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        formationIcons = ratingLabels[3];
                        formationValues[0] = selectedPlayerNode.speed * 10;
                        formationValues[1] = selectedPlayerNode.agility * 10;
                        formationValues[2] = (selectedPlayerNode.tackling + selectedPlayerNode.kicking) * 50 / 10;
                        break;
                    case 8:
                    case 9:
                        formationIcons = ratingLabels[4];
                        formationValues[0] = selectedPlayerNode.speed * 10;
                        formationValues[1] = (selectedPlayerNode.strength * 33 + selectedPlayerNode.agility * 34
                                + selectedPlayerNode.tackling * 33) / 10;
                        formationValues[2] = (selectedPlayerNode.awareness * 80 + selectedPlayerNode.kicking * 20) / 10;
                        break;
                    case 10:
                    case 11:
                    case 12:
                        formationIcons = ratingLabels[5];
                        formationValues[0] = (selectedPlayerNode.strength * 20 + selectedPlayerNode.agility * 30
                                + selectedPlayerNode.awareness * 30 + selectedPlayerNode.tackling * 20) / 10;
                        formationValues[1] = ((selectedPlayerNode.throwing + selectedPlayerNode.catching) * 40
                                + selectedPlayerNode.tackling * 20) / 10;
                        break;
                    case 13:
                    case 14:
                    case 15:
                        formationIcons = ratingLabels[6];
                        formationValues[0] = selectedPlayerNode.speed * 10;
                        formationValues[1] = ((selectedPlayerNode.strength + selectedPlayerNode.tackling) * 20
                                + (selectedPlayerNode.agility + selectedPlayerNode.awareness) * 30) / 10;
                        formationValues[2] = (selectedPlayerNode.throwing * 50 + selectedPlayerNode.catching * 50) / 10;
                        break;
                    case 16:
                    case 17:
                        formationIcons = ratingLabels[7];
                        formationValues[0] = selectedPlayerNode.catching * 10;
                        formationValues[1] = selectedPlayerNode.tackling * 10;
                        formationValues[2] = selectedPlayerNode.kicking * 10;
                        break;
                    default:
                        break;
                }
                // Rounds to units, so 65 becomes (65 + 5) / 10 = 7. All four entries are rounded,
                // but only those with a label are shown.
                formationValues[0] = (formationValues[0] + 5) / 10;
                formationValues[1] = (formationValues[1] + 5) / 10;
                formationValues[2] = (formationValues[2] + 5) / 10;
                formationValues[3] = (formationValues[3] + 5) / 10;
                transitioning = false;
                redraw = true;
                break;
            case 21:
                selectionVisible = false;
                visibleCount = 7;
                transitioning = false;
                redraw = true;
                boxImage = Assets.loadImage(200);
                animFrames = Assets.loadBytes(201, 0, 0);
                animIndex = 0;
                animState = 0;
                // The coin starts centered vertically, raised by half its height and lowered by a
                // sixteenth of half the screen, in 8.8 fixed point; animEnd keeps that height.
                animEnd = animPosition = (50 * Display2.display.getHeight() / 100 - (boxImage.image.getHeight() >> 1) << 8)
                        + (50 * Display2.display.getHeight() / 100 >> 4);
                animVelocity = 0;
                // Bit 0x4000 starts clear for every toss.
                Config.setFlag(16384, false);
                break;
            case 30:
                // Trade setup runs only when Config bit 1 is clear and trading is allowed;
                // otherwise update shows the blocked screen.
                if (!Config.isSet(1) && tradingAllowed()) {
                    tradeOffset = 0;
                    tradePick = -1;
                    tradePosition = -1;
                    tradeDone = false;
                    startRoster = Config.userTeam;
                    viewedTeam = Config.userTeam;
                    selectionVisible = true;
                    // 46 roster rows, slots 0..45.
                    visibleCount = 46;
                }
                transitioning = false;
                redraw = true;
                panelMode = 2;
                break;
            case 31:
                initDepthChart();
                break;
            case 33:
                {
                    Loader.beginPhase(4);
                    Assets.loadTextInto(356, Ui.textBuffer);
                    Loader.endPhase(4);
                    // Appends the application version property to the about text.
                    Ui.textBuffer.append("| |Version ");
                    Ui.textBuffer.append(GameMidlet.getProperty("MIDlet-Version"));
                    Ui.layoutBuffer(fontNormal, panels[2], 0);
                    pauseTimer = 4;
                    break;
                }
            case 34:
                {
                    transitioning = false;
                    redraw = true;
                    Loader.beginPhase(5);
                    Display2.moreGames.open();
                    break;
                }
            case 35:
                transitioning = false;
                redraw = true;
                resetPanelSlide();
                Display2.sync();
                // selectedTeam keeps the entry value so that soft key 50 can undo the changes.
                selectedIcon = Assets.loadImage(teamIds[Config.favoriteTeam]);
                selectedTeam = Config.favoriteTeam;
                break;
            case 36:
                initFreeAgents();
                break;
            case 37:
                selectionVisible = true;
                visibleCount = 3;
                transitioning = false;
                redraw = true;
                actionSent = false;
                resetPanelSlide();
                Display2.sync();
                break;
            default:
                break;
        }
        Ui.lastKeyTime = 0L;
        Ui.keyRepeatTime = 0L;
    }

    /**
     * Shows text textId in state 18 and stores action for the answer.
     */
    private static void confirm(int textId, int action) {
        actionId = textId;
        actionParam = action;
        changeState(18);
    }

    /**
     * Called when the screen is hidden: it pauses a running match and saves a season in progress
     * on the season screens.
     */
    static final void onHide() {
        GameView.elapsedMillis();
        redraw = false;
        if (state == 5 && !transitioning) {
            if (RaceEngine.replayActive) {
                RaceEngine.setAutoMode(false);
                FieldView.refresh();
            }
            RaceEngine.leftHeld = false;
            RaceEngine.rightHeld = false;
            // The match is paused unless RaceEngine.raceStatus is 6 or 7.
            if (RaceEngine.raceStatus != 7 && RaceEngine.raceStatus != 6) {
                RaceEngine.nextState = 5;
                FieldView.refresh();
            }
        }
        // The season is saved in states 14, 15 and 16 only when bits 32768 and 32 are set and
        // games have been played.
        if ((state == 14 || state == 15 || state == 16) && Config.isSet(32768) && Config.seasonGames > 0
                && Config.isSet(32)) {
            Config.persistSeason();
        }
    }

    /**
     * Called when the screen returns. It restarts match loading when required, pauses a running
     * match, and reloads other states by entering them again so released images come back.
     */
    static final void onShow() {
        if (state == 5 && transitioning) {
            Display2.sync();
            // Interrupt mode 2 restarts match loading from the beginning.
            if (Ui.interruptMode == 2) {
                releaseMatch();
                transitioning = true;
                Ui.resetKeys();
                Ui.clearSoftKeys();
                actionSent = false;
                startMatchLoading();
            }
        }
        if (state == 5 && !transitioning) {
            if (Ui.interruptMode == 2) {
                Screen.suspend();
            }
            RaceEngine.nextState = 5;
        } else if (state != 0 && state != 5) {
            // The coin toss keeps its step and shows the target frame. Once the toss is decided,
            // bit 0x4000, which enterState cleared, is restored.
            if (state == 21) {
                byte savedAnimState = animState;
                int coinFlag = Config.flags & 0x4000;
                enterState(state);
                animState = savedAnimState;
                animIndex = animTarget;
                if (savedAnimState == 2 || savedAnimState == 3) {
                    Config.flags = (Config.flags &= ~0x4000) | coinFlag;
                }
            } else if (state != 34) {
                if (state == 35) {
                    int savedTeam = selectedTeam;
                    enterState(state);
                    selectedTeam = savedTeam;
                } else if (state != 4 || menuId != 0) {
                    enterState(state);
                }
            }
        }
        needsRedraw = true;
        redraw = true;
    }

    /**
     * Called on suspend: saves a season in progress from the coin toss or pre-game.
     */
    static final void onSuspend() {
        redraw = false;
        if ((state == 21 || state == 14) && Config.isSet(32768) && Config.seasonGames > 0 && Config.isSet(32)) {
            Config.persistSeason();
        }
    }

    /**
     * Drops the references to menu layout, fonts and the arrow image.
     */
    static final void release() {
        mainPanel = null;
        panels = null;
        fontNormal = null;
        fontHighlight = null;
        fontSelected = null;
        arrowImage = null;
    }

    // row 13 of the depth chart is the team's wildcard starter
    private static int depthSlot(int row) {
        // Maps a depth chart row to a roster slot. Rows 0..12 are slots 0..12, row 13 is the
        // starter slot, and later rows shift down by one, so row 20 is slot 19 and row 46 slot 45.
        // For team 32 every row shifts.
        if (viewedTeam != 32) {
            if (row < 13) {
                return row;
            }
            if (row == 13) {
                return RosterData.starters[viewedTeam];
            }
        }
        return row - 1;
    }

    /**
     * Y position of a row at y. The row sits at 9/8 of the screen height, below the bottom, until
     * scrollX reaches y, then moves up over 128 steps, so lower rows start later. With y 100 it is
     * halfway at scrollX 164. A y of 256 or more starts at 255 and lands at once when scrollX hits
     * 256.
     */
    private static int slideY(int y, int progress) {
        if (y >= 256) {
            return interpolate(100 * Display2.display.getHeight() / 100 * 9 / 8, y, 255, 128, progress);
        }
        return interpolate(100 * Display2.display.getHeight() / 100 * 9 / 8, y, y, 128, progress);
    }

    /**
     * Draws text id textId in the given row when that row is on screen, shifted by scrollOffset.
     * With 6 visible rows and scrollOffset 2, rows 2..7 draw in positions 0..5. The selected row
     * uses fontSelected.
     */
    private static void drawRowId(Graphics2 g, int row, int textId, int anchor) {
        if (row >= scrollOffset && row < visibleRows + scrollOffset) {
            // Bit 2 is added to every anchor passed in.
            int rowAnchor = anchor | 2;
            mainPanel.set(panels[3].left, slideY(panels[3].top + panels[3].height * (row - scrollOffset), scrollX), panels[3].width,
                    panels[3].height);
            int color = -1;
            if (selectedIndex == row && selectionVisible) {
                color = 16776960;
            }
            switch (color) {
                case 16776960:
                    Ui.drawTextId(g, fontSelected, 16776960, textId, mainPanel, rowAnchor);
                    return;
                default:
                    Ui.drawTextId(g, fontNormal, 16777215, textId, mainPanel, rowAnchor);
                    return;
            }
        }
    }

    /**
     * Writes value into the shared Assets.scratchText, so each call overwrites that buffer.
     */
    private static void drawRowNumber(Graphics2 g, int row, int value, int anchor) {
        MutableString buffer;
        (buffer = Assets.scratchText).setLength(0);
        buffer.appendInt(value);
        int length = buffer.getLength();
        drawRowText(g, row, buffer, 0, length, 8, -1);
    }

    private static void drawRow(Graphics2 g, int row, MutableString text, int anchor) {
        drawRowText(g, row, text, 0, text.getLength(), anchor, -1);
    }

    private static void drawRowColored(Graphics2 g, int row, MutableString text, int anchor, int color) {
        drawRowText(g, row, text, 0, text.getLength(), anchor, color);
    }

    /**
     * Shared row drawer. A length of 0 draws nothing and -1 means the whole text. A color of -1
     * means the default; the state may replace the color, and the color then picks the font.
     */
    private static void drawRowText(Graphics2 g, int row, MutableString text, int start, int length, int anchor, int color) {
        if (length == 0) {
            return;
        }
        if (length == -1) {
            length = text.getLength();
        }
        if (row >= scrollOffset && row < visibleRows + scrollOffset) {
            mainPanel.set(panels[3].left, slideY(panels[3].top + panels[3].height * (row - scrollOffset), scrollX), panels[3].width,
                    panels[3].height);
            int rowAnchor = anchor | 2;
            // State rules: 16 highlights highlightRow. 30 and 36 highlight the cursor, but with a
            // pick only from row 2, and row 1 takes 16744512 when the partner is the user's team.
            // 31 lets the cursor win and then marks tradeIndex with 16744512. Other states
            // highlight the cursor.
            switch (state) {
                case 16:
                    if (highlightRow) {
                        color = 16776960;
                    }
                    break;
                case 30:
                case 36:
                    if (tradePick == -1) {
                        if (selectedIndex == row && selectionVisible) {
                            color = 16776960;
                        }
                        break;
                    }
                    if (row >= 2) {
                        if (selectedIndex == row && selectionVisible) {
                            color = 16776960;
                        }
                        break;
                    }
                    if (Config.opponentTeam == Config.userTeam && row == 1) {
                        color = 16744512;
                    }
                    break;
                case 31:
                    if (selectedIndex == row && selectionVisible) {
                        color = 16776960;
                        break;
                    }
                    if (row == tradeIndex) {
                        color = 16744512;
                    }
                    break;
                default:
                    if (selectedIndex == row && selectionVisible) {
                        color = 16776960;
                    }
                    break;
            }
            // Each known color goes with its own font; any other value is drawn with fontNormal
            // and 16777215.
            switch (color) {
                case 0:
                    Ui.drawTextRange(g, fontHighlight, 0, text, 0, length, mainPanel, rowAnchor);
                    return;
                case 65280:
                    Ui.drawTextRange(g, Ui.fonts[6], 65280, text, 0, length, mainPanel, rowAnchor);
                    return;
                case 2571383:
                    Ui.drawTextRange(g, Ui.fonts[4], 2571383, text, 0, length, mainPanel, rowAnchor);
                    return;
                case 16711680:
                    Ui.drawTextRange(g, Ui.fonts[5], 16711680, text, 0, length, mainPanel, rowAnchor);
                    return;
                case 16744512:
                    Ui.drawTextRange(g, Ui.fonts[5], 16744512, text, 0, length, mainPanel, rowAnchor);
                    return;
                case 16776960:
                    Ui.drawTextRange(g, fontSelected, 16776960, text, 0, length, mainPanel, rowAnchor);
                    return;
                default:
                    Ui.drawTextRange(g, fontNormal, 16777215, text, 0, length, mainPanel, rowAnchor);
                    return;
            }
        }
    }

    /**
     * Color 0 bar behind the cursor row, widening from 0 to the full width as scrollX goes from
     * 128 to 256.
     */
    private static void drawSelectionBar(Graphics2 g) {
        if (selectionVisible) {
            g.setColor(0);
            int rowHeight = panels[3].height;
            g.fillRect(0, panels[3].top + rowHeight * (selectedIndex - scrollOffset),
                    interpolate(0, 100 * Display2.display.getWidth() / 100, 128, 128, scrollX), rowHeight);
        }
    }

    /**
     * Loads the menu images and builds panels. It needs fontNormal, so it can run only after state
     * 0's font step; it also resets the cursor fields.
     */
    private static void loadMenuGraphics() {
        backgroundTile = Assets.loadImage(196);
        titleImage = Assets.loadImage(118);
        bottomImage = Assets.loadImage(119);
        selectorImage = Assets.loadImage(122);
        arrowImage = Assets.loadImage(120);
        Bitmap arrows = Assets.loadImage(121);
        // Cells 0 and 1 overlap by one column, and cells 2 and 3 by one row.
        cornerImages[0] = Assets.cropImage(arrows, 0, 0, 4, 7);
        cornerImages[1] = Assets.cropImage(arrows, 3, 0, 4, 7);
        cornerImages[2] = Assets.cropImage(arrows, 7, 0, 7, 4);
        cornerImages[3] = Assets.cropImage(arrows, 7, 3, 7, 4);
        mainPanel.set(0, titleImage.image.getHeight() + 1 * Display2.display.getHeight() / 100,
                100 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100
                - titleImage.image.getHeight() - 1 * Display2.display.getHeight() / 100 - SoftKeyBar.height);
        Rect content = mainPanel;
        panels = new Rect[6];
        for (int i = 0; i < panels.length; i++) {
            panels[i] = new Rect();
        }
        panels[0].copyFrom(content);
        panels[1].set(panels[0].left, panels[0].top, panels[0].width, fontNormal.getHeight());
        // The list area starts 4% of the height below the header and ends above the bottom image,
        // adding back SoftKeyBar.height because panels[0] already excludes it.
        panels[2].set(panels[1].left, panels[1].bottom + 4 * Display2.display.getHeight() / 100, panels[1].width,
                panels[0].height - (panels[1].height + 4 * Display2.display.getHeight() / 100
                + bottomImage.image.getHeight() - SoftKeyBar.height));
        panels[3].width = 100 * Display2.display.getWidth() / 100 - (2 * Display2.display.getWidth() / 100 << 1);
        panels[3].set(2 * Display2.display.getWidth() / 100, panels[2].top,
                panels[3].width,
                fontNormal.getHeight() + 1 * Display2.display.getHeight() / 100);
        // A 200 pixel list with 22 pixel rows holds 9 rows.
        visibleRows = panels[2].height / panels[3].height;
        selectedIndex = 0;
        scrollOffset = 0;
        visibleCount = 0;
        selectionVisible = false;
    }

    /**
     * Linear move from from to to over duration steps, starting at start. Before start it returns
     * from; from start + duration on, or at progress 256, it returns to. interpolate(0, 100, 20,
     * 128, 84) gives 64 * 100 / 128 = 50.
     */
    private static int interpolate(int from, int to, int start, int duration, int progress) {
        if (progress >= start) {
            if (progress < start + duration && progress < 256) {
                from += (progress - start) * (to - from) / duration;
            } else {
                from = to;
            }
        }
        return from;
    }

    /**
     * Starts the panel slide again from 0 with panelMode 0.
     */
    private static void resetPanelSlide() {
        scrollY = 0;
        panelMode = 0;
    }

    /**
     * Tiles the background over the screen, adds the bottom image if asked, slides the title down
     * over scrollX 0..192, and draws scroll arrows outside the text states.
     */
    private static void drawBackground(Graphics2 g, boolean withBottom) {
        Bitmap tile = backgroundTile;
        int width = tile.image.getWidth();
        int height = backgroundTile.image.getHeight();
        // Tile counts round up: a 240 pixel screen with a 50 pixel tile needs 5 columns.
        int columns = 100 * Display2.display.getWidth() / 100 % width == 0 ? 100 * Display2.display.getWidth() / 100 / width
                : 100 * Display2.display.getWidth() / 100 / width + 1;
        int rows = 100 * Display2.display.getHeight() / 100 % height == 0 ? 100 * Display2.display.getHeight() / 100 / height
                : 100 * Display2.display.getHeight() / 100 / height + 1;
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                g.drawImage(backgroundTile, col * width, row * height, 20);
            }
        }
        if (withBottom) {
            g.drawImage(bottomImage, 50 * Display2.display.getWidth() / 100, 100 * Display2.display.getHeight() / 100, 33);
        }
        Bitmap title = titleImage;
        int titleY = interpolate(-(title.image.getHeight() + 1 * Display2.display.getHeight() / 100), 0, 0, 192, scrollX);
        g.drawImage(titleImage, 50 * Display2.display.getWidth() / 100, titleY, 17);
        if (state != 10 && state != 9 && state != 18 && state != 33) {
            for (int arrow = 0; arrow < 2; arrow++) {
                // Upper arrow while rows are hidden above, lower arrow while rows remain below.
                if (arrow < 1 && scrollOffset > 0 || arrow >= 1 && scrollOffset + visibleRows < visibleCount) {
                    int arrowX = 100 * Display2.display.getWidth() / 100 - 10;
                    int arrowY = slideY(arrow < 1 ? panels[2].top - 6 - 2 : panels[2].bottom, scrollX);
                    g.drawRegion(arrowImage, arrow < 1 ? 22 : 12, arrow < 1 ? 3 : 0, 10, 6, 0, arrowX, arrowY, 20);
                }
            }
        }
    }

    // recolors pure green pixels with the first color and pure red pixels with the second
    static final Bitmap tintImage(Bitmap source, int greenColor, int redColor, boolean unused) {
        // Reads every pixel, replaces the matching ones, and builds a new image through
        // Loader.createImage.
        int width = source.image.getWidth();
        int height = source.image.getHeight();
        int size = width * height;
        int[] pixels = new int[size];
        source.getPixels(pixels, width, 0, 0, width, height);
        // Target colors split into channels. Callers pass -1 as the second color, which gives 255
        // in each channel.
        int greenR = (0xff0000 & greenColor) >> 16;
        int greenG = (0xff00 & greenColor) >> 8;
        int greenB = 0xff & greenColor;
        int redR = (0xff0000 & redColor) >> 16;
        int redG = (0xff00 & redColor) >> 8;
        int redB = 0xff & redColor;
        for (int i = 0; i < size; i++) {
            int r = (0xff0000 & pixels[i]) >> 16;
            int gr = (0xff00 & pixels[i]) >> 8;
            int b = 0xff & pixels[i];
            int changed = 0;
            // Green pixels only: red and blue 0 and green above 0. Red pixels are matched the same
            // way, with green and blue 0.
            if (gr > r && r == 0 && b == 0) {
                // Brightness scales the target: level is 1.5 times the channel and the result is
                // target * level / 512. Green 255 with a target channel of 200 gives 200 * 382 >>
                // 9 = 149. The largest possible result is 190, so the & 0xff below never cuts
                // bits.
                int level = gr + (gr >> 1);
                int newR = greenR * level;
                int newG = greenG * level;
                int newB = greenB * level;
                r = newR >> 9;
                gr = newG >> 9;
                b = newB >> 9;
                changed = 1;
            } else if (r > 0 && gr == 0 && b == 0) {
                int level = r + (r >> 1);
                int newR = redR * level;
                int newG = redG * level;
                int newB = redB * level;
                r = newR >> 9;
                gr = newG >> 9;
                b = newB >> 9;
                changed = 1;
            }
            if (changed != 0) {
                int outR = r & 0xff;
                int outG = gr & 0xff;
                int outB = b & 0xff;
                // Changed pixels get full alpha; the others keep their original value.
                pixels[i] = 255 << 24 | outR << 16 | outG << 8 | outB;
                pixels[i] = 255 << 24 | outR << 16 | outG << 8 | outB;
            }
        }
        return Loader.createImage(pixels, width, height, 0);
    }

    // 0 none, 1 soft key, 2 up/down, 3 left/right, 4 fire
    private static int readInput() {
        // Also moves the cursor: down and up change selectedIndex and scrollOffset here, and the
        // states clamp further where needed.
        int result = 0;
        if (Ui.softKeyPressed) {
            result = 1;
        } else if (Ui.keyPressed) {
            // When pressedKeys has any bit of 0x1ef0f, fire is not checked, and if
            // Ui.directionKeys then matches no direction mask the result is 0.
            if ((Ui.pressedKeys & 0x1ef0f) != 0) {
                if ((Ui.directionKeys & 0x8002) != 0) {
                    // With a trade pick, the two header rows add to the list length.
                    int last = visibleCount - 1;
                    if ((state == 36 || state == 30) && tradePick >= 0) {
                        last += 2;
                    }
                    if (selectedIndex != last) {
                        selectedIndex++;
                        // Per-state caps: depth chart 46, free agents rosterEnd - rosterBase,
                        // trade roster 45, all others 47.
                        if (state == 31) {
                            if (selectedIndex >= 47) {
                                selectedIndex = 46;
                            }
                        } else if (state == 36 && tradePick < 0) {
                            if (selectedIndex >= rosterEnd - rosterBase) {
                                selectedIndex = rosterEnd - rosterBase;
                            }
                        } else if (state == 30 && tradePick < 0) {
                            if (selectedIndex >= 46) {
                                selectedIndex = 45;
                            }
                        } else if (selectedIndex >= 48) {
                            selectedIndex = 47;
                        }
                        // Scrolls one row when the cursor passes the bottom visible row.
                        if (selectedIndex >= scrollOffset + visibleRows) {
                            scrollOffset++;
                        }
                    }
                    result = 2;
                } else if ((Ui.directionKeys & 0x201) != 0) {
                    if (selectedIndex != 0 && --selectedIndex < scrollOffset) {
                        scrollOffset--;
                    }
                    result = 2;
                } else if ((Ui.directionKeys & 0x2008) != 0 || (Ui.directionKeys & 0x804) != 0) {
                    result = 3;
                }
            } else if ((Ui.pressedKeys & 0x1010) != 0) {
                result = 4;
            }
        }
        return result;
    }

    /**
     * Draws one column of ids, skipping 0 and -1, from y downward by step, with extra space under
     * the selected id, and returns the selected id's row among the drawn items. The top menu array
     * slides in from the left as fadeAmount rises, while any other column slides out to the right,
     * so the two swap places.
     */
    private static int drawMenuColumn(Graphics2 g, int[] items, int x, int y, int step, int selectedId) {
        int selectedRow = 0;
        int row = 0;
        int extraSpace = Ui.menuFontSelected.getHeight() - Ui.menuFont.getHeight();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != 0 && items[i] != -1) {
                boolean selected = items[i] == selectedId;
                int itemX;
                // Identity test: only the menuItems array itself counts as the top menu.
                if (items == menuItems) {
                    int hidden = -(100 * Display2.display.getWidth() / 100);
                    Bitmap selector = selectorImage;
                    itemX = interpolate(hidden, selector.image.getWidth() + 2 * Display2.display.getWidth() / 100, 0, 255,
                            fadeAmount);
                } else {
                    Bitmap selector = selectorImage;
                    itemX = interpolate(selector.image.getWidth() + 2 * Display2.display.getWidth() / 100,
                            100 * Display2.display.getWidth() / 100, 0, 255, fadeAmount);
                }
                // Id 45 uses the link fonts.
                Ui.drawTextIdAt(g, items[i] == 45 ? selected ? Ui.linkFontSelected : Ui.linkFont
                        : selected ? Ui.menuFontSelected : Ui.menuFont, 16777215, items[i], itemX, y, 20);
                if (selected) {
                    selectedRow = row;
                }
                y += step;
                if (selected) {
                    y += extraSpace;
                }
                row++;
            }
        }
        return selectedRow;
    }

    /**
     * Draws the background and then, by layout, the rows of items from index first. Layouts 2, 31,
     * 143, 352 and 35 draw only the background, since paint draws their columns through
     * drawMenuColumn.
     */
    private static void drawMenu(Graphics2 g, int[] items, int first, int layout, int anchor, boolean unused) {
        drawBackground(g, true);
        if (layout != 2 && layout != 31 && layout != 143 && layout != 352 && layout != 35) {
            // Layouts 42 and 70 slide each item in from the left, each starting 20 scrollX steps
            // after the previous index; layout 70 doubles the spacing.
            if (layout == 42 || layout == 70) {
                int delay = 0;
                int itemY = panels[2].top;
                for (int i = first; i < items.length; i++) {
                    if (items[i] != -1) {
                        int itemX = interpolate(-panels[3].width, 0, delay, 128, scrollX);
                        mainPanel.set(itemX, itemY, panels[3].width, panels[3].height);
                        if (selectedIndex == i - first) {
                            Ui.drawTextId(g, fontSelected, 0, items[i], mainPanel, anchor);
                        } else {
                            Ui.drawTextId(g, fontNormal, 16777215, items[i], mainPanel, anchor);
                        }
                        if (layout == 70) {
                            itemY += panels[3].height << 1;
                        } else {
                            itemY += panels[3].height;
                        }
                    }
                    // The delay also grows for skipped items, so the stagger follows the array
                    // index.
                    delay += 20;
                }
                return;
            }
            // Layout 28, the season hub: menu fonts, rows 5 pixels apart, and the selector beside
            // the cursor row when idle.
            if (layout == 28) {
                int step = panels[3].height + 5;
                BitmapFont selectedFont = Ui.menuFontSelected;
                BitmapFont normalFont = Ui.menuFont;
                int delay = 0;
                int itemY = panels[2].top;
                for (int i = first; i < items.length; i++) {
                    if (items[i] != -1) {
                        int slide = interpolate(-(100 * Display2.display.getWidth() / 100) + 2 * Display2.display.getWidth() / 100,
                                2 * Display2.display.getWidth() / 100, delay, 128, scrollX);
                        Bitmap selector = selectorImage;
                        int itemX = slide + selector.image.getWidth() + 2 * Display2.display.getWidth() / 100;
                        BitmapFont font = normalFont;
                        if (selectedIndex == i - first) {
                            font = selectedFont;
                            if (transitionPhase == 1) {
                                g.drawImage(selectorImage, 0, itemY + font.getHeight() / 2, 6);
                            }
                        }
                        mainPanel.set(itemX, itemY, 100 * Display2.display.getWidth() / 100,
                                font.getHeight() + 1 * Display2.display.getHeight() / 100);
                        Ui.drawTextId(g, font, 0, items[i], mainPanel, anchor);
                        itemY += step;
                    }
                    delay += 20;
                }
                return;
            }
            // Other layouts get the bar under the cursor, except for optionIds, and then one row
            // per item.
            if (items != optionIds) {
                drawSelectionBar(g);
            }
            for (int i = first; i < items.length; i++) {
                if (items[i] != -1) {
                    drawRowId(g, i - first, items[i], anchor);
                }
            }
        }
    }

    /**
     * Builds the top menu. Slot 0 holds the continue entry or 0, followed by 30, 32, 33 when no
     * game is saved, 45 when Display2.moreGames is available, then 143, 31, 35 and 42. count
     * matches those slots exactly: 7 fixed plus the two optional ones.
     */
    static final void buildMainMenu() {
        Config.setTeams(Config.userTeam, Config.opponentTeam);
        int count = 6;
        if (!Config.isSet(98304)) {
            count++;
        }
        count++;
        if (Display2.moreGames.isAvailable()) {
            count++;
        }
        int next = 0;
        menuItems = new int[count];
        for (int i = 0; i < count; i++) {
            menuItems[i] = -1;
        }
        menuItems[next++] = 0;
        menuItems[next++] = 30;
        menuItems[next++] = 32;
        if (!Config.isSet(98304)) {
            menuItems[next++] = 33;
        }
        if (Display2.moreGames.isAvailable()) {
            menuItems[next++] = 45;
        }
        menuItems[next++] = 143;
        menuItems[next++] = 31;
        menuItems[next++] = 35;
        menuItems[next] = 42;
        selectionVisible = true;
        // With a saved game, the continue entry is 29 or 28 by bit 65536 while bit 32768 is set,
        // else 27.
        if (Config.isSet(98304)) {
            visibleCount = menuItems.length;
            hasContinueItem = true;
            if (Config.isSet(32768)) {
                if (Config.isSet(65536)) {
                    menuItems[0] = 29;
                } else {
                    menuItems[0] = 28;
                }
            } else {
                menuItems[0] = 27;
            }
        } else {
            visibleCount = menuItems.length - 1;
            hasContinueItem = false;
        }
        transitioning = false;
        redraw = true;
        animState = 0;
        resetPanelSlide();
        // Reopens the submenu named by menuId.
        switch (menuId) {
            case 31:
                openStatsMenu();
                break;
            case 35:
                openOptionsMenu();
                break;
            case 143:
                openRosterMenu();
                break;
            case 352:
                openSeasonRosterMenu();
                break;
            default:
                break;
        }
        Display2.sync();
    }

    /**
     * Restores the submenu cursor, lets the keys be added again, and starts the slide toward the
     * submenu.
     */
    private static void openSubmenu() {
        selectedIndex = savedCursor;
        actionSent = false;
        scrollUp = true;
    }

    private static void openStatsMenu() {
        menuId = 31;
        // The stats list is the fixed menuItemsD array itself, not a copy.
        visibleCount = (menuItemsC = menuItemsD).length;
        openSubmenu();
    }

    private static void openOptionsMenu() {
        menuId = 35;
        // Three rows showing the current values of bits 4, 8 and 131072 (0x20000, the bit rows
        // 38/39 flip).
        visibleCount = (menuItemsB = new int[3]).length;
        for (int i = 0; i < visibleCount; i++) {
            menuItemsB[i] = -1;
        }
        selectionVisible = true;
        int soundItem = 36;
        if (!Config.isSet(4)) {
            System.out.println("SOUND IS OFF!");
            soundItem = 37;
        }
        menuItemsB[0] = soundItem;
        int vibrationItem = 46;
        if (!Config.isSet(8)) {
            vibrationItem = 47;
        }
        menuItemsB[1] = vibrationItem;
        int lightItem = 38;
        if (!Config.isSet(131072)) {
            lightItem = 39;
        }
        menuItemsB[2] = lightItem;
        openSubmenu();
    }

    private static void openRosterMenu() {
        menuId = 143;
        visibleCount = rosterIds.length;
        openSubmenu();
    }

    /**
     * The row count matches the list that update and paint choose through tradingAllowed.
     */
    private static void openSeasonRosterMenu() {
        menuId = 352;
        if (tradingAllowed()) {
            visibleCount = rosterIds.length;
        } else {
            visibleCount = rosterIdsShort.length;
        }
        openSubmenu();
    }

    /**
     * Back to the top menu: the cursor goes to 0 and the row count follows hasContinueItem.
     */
    static final void closeSubmenu() {
        actionSent = false;
        scrollUp = false;
        if (menuItems != null) {
            selectedIndex = 0;
            visibleCount = hasContinueItem ? menuItems.length : menuItems.length - 1;
        }
        menuId = 0;
        savedCursor = 0;
    }

    /**
     * Resumes the saved match when one exists, else starts a quick game. It enters state 13 at
     * once, which state 3 needs, and lets the panel slide down.
     */
    private static void playNow() {
        System.out.println("PLAY NOW");
        if (Config.isSet(98304)) {
            Config.prepareMatch();
            LevelMenu.restoreSaved = true;
            Config.setTeams(Config.userTeam, Config.opponentTeam);
        } else {
            League.startQuickGame();
        }
        enterState(13);
        panelMode = 2;
    }

    private static void showTextScreen(int textId) {
        Assets.prepareText(textId);
        Ui.layoutText(textId, fontNormal, panels[2], 0);
    }

    /**
     * Sets up state 31 for the user team (0 when that is 32) with 47 rows, and restores the saved
     * cursor.
     */
    private static void initDepthChart() {
        tradeMade = false;
        selectionVisible = true;
        visibleCount = 0;
        for (int slot = 0; slot < 48; slot++) {
            if (League.rosters[0][slot].id >= 0) {
                visibleCount++;
            }
        }
        visibleCount++;
        transitioning = false;
        redraw = true;
        panelMode = 2;
        selectedIndex = savedX2;
        scrollOffset = savedY2;
        tradeIndex = -1;
        if ((viewedTeam = Config.userTeam) == 32) {
            viewedTeam = 0;
        }
        visibleCount = 47;
        Config.loadTeams(viewedTeam, Config.opponentTeam, true);
    }

    /**
     * The first select marks the row. The second swaps the two rows' slots when canSwapSlots
     * allows it, then clears the mark either way.
     */
    private static void selectDepthSlot() {
        if (tradeIndex == -1) {
            tradeIndex = selectedIndex;
            return;
        }
        int first = selectedIndex;
        int second = tradeIndex;
        if (canSwapSlots(first, second)) {
            tradeMade = true;
            // Puts row 13 in first; the starter then points at the other row's slot.
            if (second == 13) {
                second = first;
                first = 13;
            }
            int secondSlot;
            if (first == 13) {
                secondSlot = depthSlot(second);
                RosterData.starters[viewedTeam] = (byte) secondSlot;
            } else {
                first = depthSlot(first);
                secondSlot = depthSlot(second);
            }
            byte starter = RosterData.starters[viewedTeam];
            // Only players of the same position are exchanged, in RosterData.slots (all three
            // values) and in League.rosters[0]. When either slot was the starter, the starter
            // index moves with that player.
            if (first != secondSlot) {
                Player firstPlayer = League.rosters[0][first];
                Player secondPlayer = League.rosters[0][secondSlot];
                if (firstPlayer.position == secondPlayer.position) {
                    if (first == starter) {
                        RosterData.starters[viewedTeam] = (byte) secondSlot;
                    } else if (secondSlot == starter) {
                        RosterData.starters[viewedTeam] = (byte) first;
                    }
                    short id = RosterData.slots[viewedTeam * 48 * 3 + first * 3];
                    short team = RosterData.slots[viewedTeam * 48 * 3 + first * 3 + 1];
                    short order = RosterData.slots[viewedTeam * 48 * 3 + first * 3 + 2];
                    RosterData.slots[viewedTeam * 48 * 3 + first * 3] = RosterData.slots[viewedTeam * 48 * 3 + secondSlot * 3];
                    RosterData.slots[viewedTeam * 48 * 3 + first * 3 + 1] = RosterData.slots[viewedTeam * 48 * 3 + secondSlot * 3 + 1];
                    RosterData.slots[viewedTeam * 48 * 3 + first * 3 + 2] = RosterData.slots[viewedTeam * 48 * 3 + secondSlot * 3 + 2];
                    RosterData.slots[viewedTeam * 48 * 3 + secondSlot * 3] = id;
                    RosterData.slots[viewedTeam * 48 * 3 + secondSlot * 3 + 1] = team;
                    RosterData.slots[viewedTeam * 48 * 3 + secondSlot * 3 + 2] = order;
                    League.rosters[0][first] = secondPlayer;
                    League.rosters[0][secondSlot] = firstPlayer;
                }
            }
        }
        tradeIndex = -1;
    }

    /**
     * Row 13 pairs only with rows 0..12; other rows need players of the same position.
     * canSwapSlots(20, 13) becomes canSwapSlots(13, 20), which is false.
     */
    private static boolean canSwapSlots(int first, int second) {
        if (first == 13) {
            if (second < 13) {
                return true;
            }
            return false;
        }
        if (second == 13) {
            return canSwapSlots(second, first);
        }
        if (League.rosters[0][depthSlot(first)].position == League.rosters[0][depthSlot(second)].position) {
            return true;
        }
        return false;
    }

    /**
     * Free agent screen: viewedTeam 32, with rows counted from agents whose id is not negative.
     * The setup is skipped when Config bit 1 is set.
     */
    private static void initFreeAgents() {
        if (!Config.isSet(1)) {
            tradeOffset = 0;
            tradePick = -1;
            tradePosition = -1;
            tradeDone = false;
            startRoster = Config.userTeam;
            viewedTeam = 32;
            selectionVisible = true;
            Config.loadTeams(viewedTeam, Config.opponentTeam, true);
            visibleCount = 0;
            for (int i = 0; i < RosterData.freeAgentCount; i++) {
                if (League.freeAgents[i].id >= 0) {
                    visibleCount++;
                }
            }
        }
        transitioning = false;
        redraw = true;
        panelMode = 2;
    }

    /**
     * Trade and free agent screens. The first select picks one of the shown team's players; left
     * and right then choose the partner team, and a second select trades for the partner's player
     * of the same position. When blocked, only soft keys 15 and 50 act.
     */
    private static void updateTrade(boolean freeAgents) {
        if (!Config.isSet(1) && tradingAllowed()) {
            if (!actionSent) {
                if (tradePick == -1) {
                    if (freeAgents) {
                        Ui.addSoftKey(144, 4);
                    } else {
                        Ui.addSoftKey(24, 4);
                    }
                    Ui.addSoftKey(50, 2);
                } else {
                    if (freeAgents) {
                        Ui.addSoftKey(144, 4);
                    } else {
                        Ui.addSoftKey(24, 4);
                    }
                    Ui.addSoftKey(50, 2);
                }
                actionSent = true;
            }
            int input = readInput();
            switch (input) {
                case 1:
                    // Soft key 50 with no pick leaves, restoring the starting team and asking to
                    // save after a trade; with a pick it only cancels the pick.
                    if (Ui.pressedSoftKey == 50) {
                        if (tradePick == -1) {
                            if (startRoster == 32) {
                                startRoster = 0;
                            }
                            Config.setTeams(startRoster, Config.opponentTeam);
                            viewedTeam = startRoster;
                            if (tradeDone) {
                                confirm(152, 8);
                            } else {
                                changeState(4);
                            }
                        } else {
                            tradePick = -1;
                            selectedIndex = tradeSavedIndex;
                            scrollOffset = tradeSavedOffset;
                        }
                        resetPanelSlide();
                        return;
                    }
                // Reached by fire and by any soft key other than 50.
                case 4:
                    if (tradePick == -1) {
                        // For free agents the row is an offset from rosterBase, which names the
                        // right agent only when that position's agents form one run in
                        // League.freeAgents.
                        int pick = selectedIndex;
                        if (viewedTeam == 32) {
                            pick += rosterBase;
                        }
                        tradePick = pick;
                        tradeSavedIndex = selectedIndex;
                        tradeSavedOffset = scrollOffset;
                        // The cursor goes to row 2, the first partner row.
                        selectedIndex = 2;
                        scrollOffset = 0;
                        // The partner starts as the next team, wrapping to 0; free agents trade
                        // with startRoster.
                        if (viewedTeam != 32) {
                            if ((Config.opponentTeam = viewedTeam + 1) >= League.teamCount) {
                                Config.opponentTeam = 0;
                            }
                        } else {
                            Config.opponentTeam = startRoster;
                        }
                        Config.setTeams(viewedTeam, Config.opponentTeam);
                        if (viewedTeam != 32) {
                            tradePosition = League.rosters[0][tradePick].position;
                        } else {
                            tradePosition = League.freeAgents[tradePick].position;
                        }
                    } else {
                        short ownSlot = (short) tradePick;
                        // Starts one before tradeOffset so the first ++ lands on it. Row 3 means
                        // the second matching player: n goes from 1 to 0 at the first match and to
                        // -1 at the second.
                        short otherSlot = (short) (tradeOffset - 1);
                        // row n of the partner list is his n-th player of that position (not always contiguous)
                        for (int n = selectedIndex - 2; n >= 0; ) {
                            if (League.rosters[1][++otherSlot].position == tradePosition) {
                                n--;
                            }
                        }
                        System.out.println("Trading " + viewedTeam + "." + ownSlot + " with " + Config.opponentTeam
                                + "." + otherSlot);
                        tradeDone = true;
                        // Only the first two values of each record move; the third, the slot's
                        // order value, stays with the slot.
                        int ownIndex = viewedTeam * 48 * 3 + ownSlot * 3;
                        int otherIndex = Config.opponentTeam * 48 * 3 + otherSlot * 3;
                        // Keys are read before the swap; team 32 has none.
                        MutableString ownKey = null;
                        if (viewedTeam != 32) {
                            ownKey = League.rosters[0][ownSlot].nameKey;
                        }
                        MutableString otherKey = null;
                        if (Config.opponentTeam != 32) {
                            otherKey = League.rosters[1][otherSlot].nameKey;
                        }
                        short id = RosterData.slots[ownIndex];
                        short team = RosterData.slots[ownIndex + 1];
                        RosterData.slots[ownIndex] = RosterData.slots[otherIndex];
                        RosterData.slots[ownIndex + 1] = RosterData.slots[otherIndex + 1];
                        RosterData.slots[otherIndex] = id;
                        RosterData.slots[otherIndex + 1] = team;
                        // other slots holding the same player follow the trade
                        if (viewedTeam != 32) {
                            for (int slot = 0; slot < 48; slot++) {
                                if (slot != ownSlot && ownKey.compareTo(League.rosters[0][slot].nameKey) == 0) {
                                    int index = viewedTeam * 48 * 3 + slot * 3;
                                    RosterData.slots[index] = RosterData.slots[ownIndex];
                                    RosterData.slots[index + 1] = RosterData.slots[ownIndex + 1];
                                }
                            }
                        }
                        if (Config.opponentTeam != 32) {
                            for (int slot = 0; slot < 48; slot++) {
                                if (slot != otherSlot && otherKey.compareTo(League.rosters[1][slot].nameKey) == 0) {
                                    int index = Config.opponentTeam * 48 * 3 + slot * 3;
                                    RosterData.slots[index] = RosterData.slots[otherIndex];
                                    RosterData.slots[index + 1] = RosterData.slots[otherIndex + 1];
                                }
                            }
                        }
                        tradePick = -1;
                        // Reloads both rosters so the lists show the result.
                        Config.loadTeams(viewedTeam, Config.opponentTeam, true);
                        selectedIndex = tradeSavedIndex;
                        scrollOffset = tradeSavedOffset;
                    }
                    actionSent = false;
                    break;
                case 2:
                    // readInput has already moved the cursor; this keeps it on partner rows
                    // 2..tradeLimit - 1, or within the free agent run.
                    if (tradePick >= 0) {
                        if (selectedIndex < 2) {
                            selectedIndex = 2;
                        }
                        if (selectedIndex >= tradeLimit) {
                            selectedIndex = tradeLimit - 1;
                        }
                    } else if (viewedTeam == 32) {
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                        if (selectedIndex >= rosterEnd - rosterBase) {
                            selectedIndex = rosterEnd - rosterBase;
                        }
                    }
                    actionSent = false;
                    redraw = true;
                    return;
                case 3:
                    // Without a pick, left and right change the shown team, or for free agents the
                    // position filter 0..17, restarting the list.
                    if (tradePick == -1) {
                        if (viewedTeam != 32) {
                            if ((Ui.directionKeys & 0x804) != 0) {
                                if (--viewedTeam < 0) {
                                    viewedTeam = League.teamCount - 1;
                                }
                            } else if (++viewedTeam >= League.teamCount) {
                                viewedTeam = 0;
                            }
                            Config.loadTeams(viewedTeam, Config.opponentTeam, true);
                        } else {
                            if ((Ui.directionKeys & 0x804) != 0) {
                                if (--positionFilter < 0) {
                                    positionFilter = 17;
                                }
                            } else if (++positionFilter >= 18) {
                                positionFilter = 0;
                            }
                            tradeOffset = 0;
                            scrollOffset = 0;
                            selectedIndex = 0;
                        }
                    } else {
                        // With a pick they step the partner team, skipping the shown team; the
                        // check against viewedTeam ± League.teamCount catches a step that wraps
                        // onto it. With 32 teams, viewed team 31 and partner 0, -1 equals 31 - 32,
                        // so it steps again to -2 and wraps to 30.
                        if ((Ui.directionKeys & 0x804) != 0) {
                            Config.opponentTeam--;
                            if (viewedTeam != 32 && (Config.opponentTeam == viewedTeam
                                    || Config.opponentTeam == viewedTeam - League.teamCount)) {
                                Config.opponentTeam--;
                            }
                            if (Config.opponentTeam < 0) {
                                Config.opponentTeam += League.teamCount;
                            }
                        } else {
                            Config.opponentTeam++;
                            if (viewedTeam != 32 && (Config.opponentTeam == viewedTeam
                                    || Config.opponentTeam == viewedTeam + League.teamCount)) {
                                Config.opponentTeam++;
                            }
                            if (Config.opponentTeam >= League.teamCount) {
                                Config.opponentTeam -= League.teamCount;
                            }
                        }
                        Config.loadTeams(viewedTeam, Config.opponentTeam, true);
                    }
                    actionSent = false;
                    redraw = true;
                    return;
                default:
                    break;
            }
            return;
        }
        // Blocked: soft key 50 leaves, and 15 clears Config bits 98304 and 1, releases the match,
        // resets and saves the season, and sets the screen up again.
        if (!actionSent) {
            Ui.addSoftKey(15, 4);
            Ui.addSoftKey(50, 2);
            actionSent = true;
        }
        if (readInput() == 1 && Ui.pressedSoftKey == 50) {
            changeState(4);
        }
        if (readInput() == 1 && Ui.pressedSoftKey == 15) {
            Config.setFlag(98304 | 1, false);
            releaseMatch();
            League.resetSeason();
            Config.persistSeason();
            tradeDone = false;
            if (state == 36) {
                startRoster = Config.userTeam;
                viewedTeam = 32;
                selectionVisible = true;
                Config.loadTeams(viewedTeam, Config.opponentTeam, true);
                visibleCount = 0;
                for (int i = 0; i < RosterData.freeAgentCount; i++) {
                    if (League.freeAgents[i].id >= 0) {
                        visibleCount++;
                    }
                }
            } else {
                // the trade screen was entered blocked: it starts now on the user's team, as its init would
                startRoster = Config.userTeam;
                viewedTeam = Config.userTeam;
            }
            actionSent = false;
        }
    }

    /**
     * Draws the trade or free agent screen. Without a pick it also fills rosterBase, rosterEnd and
     * tradeOffset; with one it fills tradeLimit and tradeOffset. update reads all of these.
     */
    private static void paintTrade(Graphics2 g, boolean freeAgents) {
        drawBackground(g, false);
        if (!Config.isSet(1) && tradingAllowed()) {
            if (tradePick == -1) {
                mainPanel.set(panels[1].left, slideY(panels[1].top, scrollX), panels[1].width, panels[1].height);
                if (!freeAgents) {
                    Ui.drawText(g, fontNormal, 16777215, Config.userTeamInfo.name, mainPanel, 3);
                } else {
                    MutableString label = Assets.getText(0);
                    MutableString title;
                    (title = new MutableString(32)).setLength(0);
                    title.append(label);
                    title.append("(");
                    title.append(League.positionNames[positionFilter]);
                    title.append(")");
                    Ui.drawText(g, fontNormal, 16777215, title, mainPanel, 3);
                }
                visibleCount = 0;
                drawSideArrows(g, mainPanel.top + mainPanel.height / 2);
                if (!freeAgents) {
                    // Slots 0..45 are listed.
                    for (int slot = 0; slot < 46; slot++) {
                        Player player = League.rosters[0][slot];
                        drawRow(g, slot, League.positionNames[player.position], 4);
                        drawRow(g, slot, player.getName(), 8);
                        visibleCount++;
                    }
                    return;
                }
                if (League.freeAgents != null) {
                    int row = 0;
                    rosterBase = -1;
                    rosterEnd = -1;
                    for (int i = 0; i < RosterData.freeAgentCount; i++) {
                        Player agent;
                        if ((agent = League.freeAgents[i]).position == positionFilter && agent.getName() != null) {
                            if (rosterBase == -1) {
                                rosterBase = i;
                                if (tradeOffset < rosterBase) {
                                    tradeOffset = rosterBase;
                                }
                            }
                            rosterEnd = i;
                            drawRow(g, row, League.positionNames[agent.position], 4);
                            drawRow(g, row, agent.getName(), 8);
                            row++;
                            visibleCount++;
                        }
                    }
                    if (tradeOffset > rosterEnd) {
                        tradeOffset = rosterBase;
                    }
                }
                return;
            }
            visibleCount = 0;
            mainPanel.set(panels[1].left, slideY(panels[1].top, scrollX), panels[1].width, panels[1].height);
            if (viewedTeam != 32) {
                Ui.drawText(g, fontNormal, 16777215, Config.userTeamInfo.name, panels[1], 3);
                drawRow(g, 0, League.positionNames[League.rosters[0][tradePick].position], 4);
                drawRow(g, 0, League.rosters[0][tradePick].getName(), 8);
            } else {
                Ui.drawTextId(g, fontNormal, 16777215, 145, panels[1], 3);
                drawRow(g, 0, League.positionNames[League.freeAgents[tradePick].position], 4);
                drawRow(g, 0, League.freeAgents[tradePick].getName(), 8);
                tradePosition = League.freeAgents[tradePick].position;
            }
            Team partner = Config.opponentTeamInfo;
            drawRow(g, 1, partner.name, 1);
            drawSideArrows(g, mainPanel.top + mainPanel.height / 2);
            tradeLimit = 2;
            tradeOffset = 0;
            int found = 0;
            for (int slot = 0; slot < 48; slot++) {
                Player player;
                if ((player = League.rosters[1][slot]).position == tradePosition) {
                    found = 1;
                    drawRow(g, tradeLimit, League.positionNames[player.position], 4);
                    drawRow(g, tradeLimit, player.getName(), 8);
                    tradeLimit++;
                    visibleCount++;
                } else if (found == 0) {
                    tradeOffset++;
                }
            }
            return;
        }
        if (freeAgents) {
            Ui.layoutText(154, fontNormal, Ui.contentArea, 3);
        } else {
            Ui.layoutText(153, fontNormal, Ui.contentArea, 3);
        }
        Ui.drawSoftKeyBar(g, 17, true);
    }

    private static boolean tradingAllowed() {
        if (Config.week > 5 && state != 36) {
            return false;
        }
        return true;
    }

    private static void drawSideArrows(Graphics2 g, int y) {
        g.drawRegion(arrowImage, 0, 0, 6, 10, 0, 50 * Display2.display.getWidth() / 100
                - (50 * Display2.display.getWidth() / 100 << 1) / 3, y, 10);
        g.drawRegion(arrowImage, 6, 0, 6, 10, 0, 50 * Display2.display.getWidth() / 100
                + (50 * Display2.display.getWidth() / 100 << 1) / 3, y, 6);
    }

    private static void initStandings() {
        League.sortStandings();
        selectionVisible = true;
        visibleCount = 6;
        textColorIndex = Config.userTeamInfo.conference << 2 | Config.userTeamInfo.division;
        if (statPanels == null) {
            statPanels = new Rect[4];
            int columnWidth = fontNormal.measure(new MutableString("99")) + 2;
            int right = panels[3].right;
            int rowHeight = panels[3].height;
            int top = panels[3].top + (rowHeight << 1);
            for (int i = 0; i < 4; i++) {
                statPanels[i] = new Rect();
                statPanels[i].set(right - columnWidth - columnWidth * i, top, columnWidth, rowHeight);
            }
        }
        transitioning = false;
        redraw = true;
    }

    private static void paintSplash(Graphics2 g) {
        Bitmap tile = backgroundTile;
        int width = tile.image.getWidth();
        int height = backgroundTile.image.getHeight();
        int columns = 100 * Display2.display.getWidth() / 100 % width == 0 ? 100 * Display2.display.getWidth() / 100 / width
                : 100 * Display2.display.getWidth() / 100 / width + 1;
        int rows = 100 * Display2.display.getHeight() / 100 % height == 0 ? 100 * Display2.display.getHeight() / 100 / height
                : 100 * Display2.display.getHeight() / 100 / height + 1;
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                g.drawImage(backgroundTile, col * width, row * height, 20);
            }
        }
        if (needsRedraw) {
            g.drawImage(Assets.loadImage(logoId), 50 * Display2.display.getWidth() / 100, 50 * Display2.display.getHeight() / 100, 3);
        } else {
            g.drawImage(splashImage, 50 * Display2.display.getWidth() / 100, 50 * Display2.display.getHeight() / 100, 3);
        }
        boolean temporaryFooter = false;
        if (needsRedraw && footerImage == null) {
            temporaryFooter = true;
            popupWidth = (footerImage = Assets.loadImage(199)).image.getWidth();
            popupY = 100 * Display2.display.getHeight() / 100 - footerImage.image.getHeight()
                    - 1 * Display2.display.getHeight() / 100;
        }
        g.drawImage(footerImage, 50 * Display2.display.getWidth() / 100, popupY, 17);
        if (temporaryFooter) {
            footerImage = null;
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
    }

    private static void showResult(int textId) {
        selectedPlay = textId;
        changeState(15);
    }

    private static void startMatchLoading() {
        RosterData.slots = null;
        RosterData.loaded = false;
        Display2.sync();
        transitioning = true;
        redraw = false;
        menuReady = false;
        dirtyFlag = false;
        resetLoading();
    }

    private static void releaseMatch() {
        LevelMenu.releaseImages();
        Renderer.reset();
        Stadium.release();
        FieldView.release();
        Screen.releaseModels();
        Screen.releaseTextures();
        Screen.releaseMeshes();
        Screen.releaseCache();
        Hud.release();
        RaceEngine.clearCars();
        Display2.sync();
    }

    private static void returnToMenu() {
        releaseMatch();
        if (!Config.isSet(1)) {
            Config.setFlag(65536, false);
            Config.persistProgress();
            Config.persistGame();
            Config.persistSeason();
        }
        if (dirtyFlag) {
            Config.persistGame();
            dirtyFlag = false;
        }
        loadMenuGraphics();
        resetPanelSlide();
        menuReady = true;
    }

    private static void pickOpponent() {
        if (Config.gameMode == 2) {
            int first;
            int last = (first = Config.week << 4) + 16;
            Config.opponentTeam = League.pickOpponent(first, last, Config.userTeam);
            return;
        }
        if (Config.gameMode == 1) {
            int group = League.weekDivisions[Config.week] - 1;
            int first;
            int last = (first = group << 4) + 16;
            Config.opponentTeam = League.pickOpponent(first, last, Config.userTeam);
        }
    }

    private static void loadTeamGraphics() {
        leftColor = League.teamColors[Config.userTeam];
        rightColor = League.teamColors[Config.opponentTeam];
        sideLeftImage = tintImage(sideLeftImage = Assets.loadImage(137), leftColor, -1, false);
        sideRightImage = tintImage(sideRightImage = Assets.loadImage(137), rightColor, -1, false);
        sideLeftLower = Assets.loadImage(138);
        sideRightLower = Assets.loadImage(139);
        if (Config.homeSide == 1) {
            sideLeftLower = tintImage(sideLeftLower, leftColor, -1, false);
            sideRightLower = tintImage(sideRightLower, rightColor, -1, false);
        } else {
            sideLeftLower = tintImage(sideLeftLower, rightColor, -1, false);
            sideRightLower = tintImage(sideRightLower, leftColor, -1, false);
        }
        leftTeamImage = Assets.loadImage(teamIds[Config.userTeam]);
        rightTeamImage = Assets.loadImage(teamIds[Config.opponentTeam]);
    }

    static final boolean isValidIndex(int index) {
        if (index < 22 && index >= 0) {
            return true;
        }
        return false;
    }

    static final int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    // table-based integer square root
    static final int sqrt(int value) {
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return logTable[value >> 24] << 8;
                    }
                    return logTable[value >> 22] << 7;
                }
                if (value >= 67108864) {
                    return logTable[value >> 20] << 6;
                }
                return logTable[value >> 18] << 5;
            }
            if (value >= 1048576) {
                if (value >= 4194304) {
                    return logTable[value >> 16] << 4;
                }
                return logTable[value >> 14] << 3;
            }
            if (value >= 262144) {
                return logTable[value >> 12] << 2;
            }
            return logTable[value >> 10] << 1;
        }
        if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return logTable[value >> 8];
                }
                return logTable[value >> 6] >> 1;
            }
            if (value >= 1024) {
                return logTable[value >> 4] >> 2;
            }
            return logTable[value >> 2] >> 3;
        }
        if (value >= 0) {
            return logTable[value] >> 4;
        }
        return -1;
    }

    static final int direction(int dx, int dy, boolean unused) {
        int absX = dx;
        if (dx < 0) {
            absX = -absX;
        }
        int absY = dy;
        if (dy < 0) {
            absY = -absY;
        }
        int quadrant = 0;
        if (dy > 0) {
            quadrant++;
        }
        if (dx < 0) {
            quadrant = 3 - quadrant;
        }
        int sector;
        if (absX > absY << 1) {
            sector = 0;
        } else if (absX > absY / 2) {
            sector = 1;
        } else {
            sector = 2;
        }
        return rowValuesA[quadrant * 3 + sector];
    }

    private static void loadFavoriteLogo() {
        selectedIcon = Assets.loadImage(teamIds[Config.favoriteTeam]);
    }

    private static void resetLoading() {
        loadDone = 0;
        loadTarget = 0;
        loadStep = 0;
        loadExpected = 0;
    }

    static final void retryLoadStep() {
        loadStep--;
        loadDone--;
    }

    static final boolean nextLoadStep() {
        if (loadStep == loadDone && loadDone < loadTarget) {
            loadDone++;
            loadStep++;
            return true;
        }
        loadStep++;
        return false;
    }

    static final void loadFailed(String file, int line) {
        loadDone--;
        System.err.println(new StringBuffer().append("Loading failed").append(file).append(", line ").append(line)
                .toString());
    }

    private static void beginLoadPass() {
        if (loadStep > loadExpected) {
            loadExpected = loadStep;
        }
        loadStep = 0;
        if (loadDone == loadTarget) {
            loadTarget++;
            return;
        }
        System.err.println("Last loading update failed");
    }
}
