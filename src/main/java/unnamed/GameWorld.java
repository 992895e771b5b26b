package unnamed;

/**
 * The ball-spot indicator on the field (option flag 0x2000, RaceEngine.setActionTarget).
 */
final class GameWorld {
    /** Field position of the indicator: x lateral, z downfield */
    static int x;
    static int z;

    static void setPosition(int x, int z) {
        GameWorld.x = x;
        GameWorld.z = z;
    }
}
