package unnamed;

/**
 * What ends with a period: RaceEngine.applyPendingState calls reset() on entering the period break (state 7).
 */
final class Session {
    /** Clears the play-time state a period break ends: slow motion, the play-clock run-off, the two-minute warning */
    static void reset() {
        RaceEngine.clearTimeout();
        RaceEngine.resetBoost();
        RaceEngine.restartFlag = false;
    }
}
