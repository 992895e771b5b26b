package unnamed;

/**
 * The players' sprite sheets. A page holds one side's sheets (page 0 = the user's side, 1 = the CPU's side);
 * the frame rectangles of each sheet come from resource 210 (AnimationPlayer).
 */
final class Sprites {
    /** Record id of side 0's first sheet image; side 1's follow */
    static final int SHEET_IMAGES = 161;
    /** Per sheet slot 0..17: its image number in a page, -1 = no such sheet (not in resource 210) */
    static int[] enabled = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /** Loaded pages: [side][sheet slot] */
    private static Bitmap[][] pages = new Bitmap[2][];
    /** Team each page was loaded for */
    private static int[] pageTeams = {-1, -1};

    /** Drops the pages of sides whose team has changed since they were loaded */
    static void clear() {
        for (int side = 0; side < 2; side++) {
            if (pageTeams[side] != teamOf(side)) {
                pages[side] = null;
            }
        }
    }

    /** Loads the sheets of a side unless they are loaded */
    static void loadPage(int side) {
        if (pages[side] != null) {
            return;
        }
        Bitmap[] page = new Bitmap[enabled.length];
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i] != -1) {
                page[i] = Assets.loadImage(SHEET_IMAGES + side + 2 * enabled[i]);
            }
        }
        pages[side] = page;
        pageTeams[side] = teamOf(side);
    }

    /** Sheet image of a sheet slot for a side, loading the side's page if needed */
    static Bitmap getFrame(int sheet, int side) {
        loadPage(side);
        return pages[side][sheet];
    }

    private static int teamOf(int side) {
        return side == 0 ? Config.userTeam : Config.opponentTeam;
    }
}
