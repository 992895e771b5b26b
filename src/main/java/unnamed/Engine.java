package unnamed;

/**
 * Match-wide tables and the end of a match.
 */
final class Engine {
    /**
     * Position code (League.positionNames) of each depth-chart slot: 0-14 backs and receivers, 13-22 the line
     * (15 = centre), 23-43 defence, 44 kicker, 45 punter, 46-47 reserve kickers.
     */
    static int[] positionCodes = {
        0, 0, 1, 1, 2, 3, 3, 3, 3, 4, 4, 3, 1, 7, 7,
        5, 6, 6, 7, 7, 6, 5, 6,
        8, 8, 9, 9, 8, 9, 10, 11, 12, 10, 11, 13, 13, 13, 14, 15, 13, 14, 12, 8, 15,
        16, 17, 16, 17
    };

    /** Called every tick once the match is over: records the result once and sets Config.matchResult */
    static void endGame() {
        League.recordResult(Config.scores[0], Config.scores[1]);
    }
}
