package unnamed;

/**
 * Match flags RaceEngine keeps apart from its own state.
 */
final class Scoring {
    /** No play-clock run-off after the play (RaceEngine.extendLimit) */
    static boolean locked;
    /** Per-match flags, cleared when a match starts */
    static boolean scoreFlagA;
    static boolean scoreFlagB;
    static boolean scoreFlagC;
}
