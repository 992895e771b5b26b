package unnamed;

/**
 * Who plays where: for each of the 32 teams 48 depth-chart slots, then the free-agent pool, each slot three
 * shorts (player id in its source team's table, source team 0..31 or 32 = free agents, original slot), and each
 * team's wildcard starter (the depth slot 0..12 the "WLD" row points at).
 */
final class RosterData {
    static short[] slots;
    static byte[] starters;
    static int freeAgentCount;
    /** False while the slots are dropped (during a match) or must be read again */
    static boolean loaded;

    /** The default rosters: every player in his own team's slot, the pool in its order */
    static void reset() {
        slots = new short[4608 + 3 * freeAgentCount];
        starters = new byte[32];
        for (short team = 0; team < 32; team++) {
            for (short slot = 0; slot < 48; slot++) {
                slots[team * 144 + slot * 3] = slot;
                slots[team * 144 + slot * 3 + 1] = team;
                slots[team * 144 + slot * 3 + 2] = slot;
            }
            starters[team] = League.defaultStarters[team];
        }
        for (short agent = 0; agent < freeAgentCount; agent++) {
            slots[4608 + agent * 3] = agent;
            slots[4608 + agent * 3 + 1] = 32;
            slots[4608 + agent * 3 + 2] = agent;
        }
    }
}
