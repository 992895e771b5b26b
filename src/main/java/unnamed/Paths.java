package unnamed;

/**
 * Tables 32-33 of resource 212; the 147 paths after them are the animation scripts (AnimationPlayer.scripts).
 */
final class Paths {
    static int[] pathStarts;
    static int[] pathLengths;
}
