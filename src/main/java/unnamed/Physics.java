package unnamed;

/**
 * Flight tables of resource 212 (tables 19-23, 27-31), loaded at boot by GameFlow.
 */
final class Physics {
    static int[] curveX;
    static int[] curveY;
    static int[] arcTable;
    static int[] bounceTable;
    static int[] spinTable;
    static int[] heightTable;
    static int[] distanceTable;
    static int[] velocityTable;
    static int[] dragTable;
    static int[] windTable;
}
