package unnamed;

/** A point on the field in world units (288 = 1 yard): x lateral, y height, z downfield. */
public final class Position {
    int x, y, z;
}
