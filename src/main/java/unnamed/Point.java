package unnamed;

/** A 2D point in screen pixels (sprite positions and hotspots). */
public final class Point {
    int x, y;

    Point() {
    }

    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Sets the point (absolute) or offsets it (relative) */
    final void move(int x, int y, boolean absolute) {
        if (absolute) {
            this.x = x;
            this.y = y;
        } else {
            this.x += x;
            this.y += y;
        }
    }
}
