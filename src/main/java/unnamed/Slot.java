package unnamed;

/**
 * One player's place in a play (res 94/95): where he lines up, who plays it, his
 * assignment flags and the AI script he runs.
 */
final class Slot {
    /** Lateral offset from the ball in 1/3 yd (96 units). */
    int column;
    /** Depth from the line of scrimmage in 1/3 yd (offence behind, defence in front). */
    int row;
    /** AI assignment script index (UnitController.applyCommand(1, n)). */
    int initialState;
    /** Roster depth slot 0..47; 100 = the team's default starter. */
    int index;
    /** Assignment bits (receiver/cover numbers, stance, QB, kick direction...). */
    int flags;

    Slot(short column, short row, byte initialState, int index, int flags) {
        this.column = column;
        this.row = row;
        this.initialState = initialState;
        this.index = index;
        this.flags = flags;
    }
}
