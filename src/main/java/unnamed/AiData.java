package unnamed;

/**
 * Table 15 of resource 212 (signed bytes), loaded at boot by GameFlow.
 */
final class AiData {
    static int[] weights;
}
