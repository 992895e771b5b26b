package unnamed;

/**
 * Screen layout of the match: the score strip runs along the bottom of the screen, over the field (the play-calling
 * cards are centred in the part above the strip).
 */
final class Layout {
    /** Height of the score strip at the bottom of the screen: two text rows (quarter, clock, scores / down and distance) */
    static int headerHeight = 22;
}
