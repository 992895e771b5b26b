package unnamed;

/** Running lane choice for a ball carrier who has to give ground. */
final class Steering {
    private static int[] crowd = new int[8];

    /** Direction 0..7 for the ball carrier: as close to his goal direction as the crowd of
     *  opponents within 5 yd and the sidelines allow. */
    static int pickDirection() {
        Unit carrier = RaceEngine.getSelectedCar();
        int ahead = carrier.goalSign() < 0 ? 0 : 4;
        carrier.countNearby(crowd, false, 2073600);
        int best = ahead;
        int bestCost = Integer.MAX_VALUE;
        for (int d = 0; d < 8; d++) {
            int turn = (d - ahead) & 7;
            if (turn > 4) {
                turn = 8 - turn;
            }
            int cost = turn * turn * 4 + crowd[d] * 16 + (crowd[(d + 1) & 7] + crowd[(d + 7) & 7]) * 8;
            int dx = GameFlow.rowValuesB[d];
            if (dx > 0 && carrier.position.x > 6240 || dx < 0 && carrier.position.x < -6240) {
                cost += 48;
            }
            if (cost < bestCost) {
                bestCost = cost;
                best = d;
            }
        }
        return best;
    }
}
