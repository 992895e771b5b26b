package unnamed;

public final class Rect {
    int top, left, bottom, right;   // Coordinate edges
    int height, width;              // Size fields

    /** Constructs an empty zero rectangle */
    public Rect() {
        this.clear();
    }

    /**
     * Sets the left and top edges and the two size fields at once,
     * then recomputes bottom (top + width) and right (left + height).
     *
     * @param x  left edge
     * @param y  top edge
     * @param w  stored as 'width'
     * @param h  stored as 'height'
     */
    final void set(int x, int y, int w, int h) {
        this.top = y;
        this.left = x;
        this.width = w;
        this.height = h;
        this.bottom = this.top + this.height;
        this.right = this.left + this.width;
    }

    /**
     * Copies coordinates and dimensions from another Rect.
     * Preserves the original field mapping (left/top from other's left/top).
     *
     * @param other   rectangle whose values should be copied
     */
    final void copyFrom(Rect other) {
        this.set(other.left, other.top, other.width, other.height);
    }

    /**
     * Moves the rectangle either to an absolute position (left,top) or by
     * a relative offset (left,top) and recomputes bottom/right.
     *
     * @param left       new left edge or relative X offset
     * @param top        new top edge or relative Y offset
     * @param absolute   true if coordinates are absolute, false if relative
     */
    final void move(int left, int top, boolean absolute) {
        if (absolute) {
            this.top = top;
            this.left = left;
        } else {
            this.top += top;
            this.left += left;
        }

        this.bottom = this.top + this.height;
        this.right = this.left + this.width;
    }

    /**
     * Returns true if this rectangle overlaps with |other|, edges included:
     * right >= other.left AND left <= other.right AND bottom >= other.top
     * AND top <= other.bottom.
     *
     * @param other   rectangle to test against
     * @return        true if the two rectangles share any area
     */
    final boolean intersects(Rect other) {
        if (this.right >= other.left && this.left <= other.right && this.bottom >= other.top && this.top <= other.bottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clips this rectangle to the intersection with |other|, modifying
     * this rectangle in-place. If they do not intersect, returns false
     * without modifying anything.
     *
     * @param other   rectangle to clip against
     * @return        true if intersection was non-empty, false otherwise
     */
    final boolean intersect(Rect other) {
        if (!this.intersects(other)) {
            return false;
        } else {
            // Shrink each edge to the more restrictive (inward) value
            this.top = this.top > other.top ? this.top : other.top;
            this.left = this.left > other.left ? this.left : other.left;
            this.bottom = this.bottom < other.bottom ? this.bottom : other.bottom;
            this.right = this.right < other.right ? this.right : other.right;
            this.width = this.right - this.left;
            this.height = this.bottom - this.top;
            return true;
        }
    }

    /** Resets all coordinates and dimensions to zero */
    final void clear() {
        this.width = 0;
        this.height = 0;
        this.bottom = 0;
        this.right = 0;
        this.left = 0;
        this.top = 0;
    }

    /** Returns true if both width and height are zero */
    boolean isEmpty() {
        return this.width == 0 && this.height == 0;
    }

    /**
     * Applies this rectangle as the clip region on |g| via
     * Graphics2.clipTo(left, top, width, height).
     *
     * @param g   graphics context to clip
     */
    final void applyClip(Graphics2 g) {
        g.clipTo(this.left, this.top, this.width, this.height);
    }

    /**
     * Reads the current clip bounds from |g| and stores them into this
     * rectangle via set(). Uses getClipX(), getClipY(), getClipWidth()
     * and getClipHeight() from the underlying LCDUI Graphics.
     *
     * @param g  graphics context to read the clip from
     */
    final void readClip(Graphics2 g) {
        this.set(g.graphics.getClipX(), g.graphics.getClipY(), g.graphics.getClipWidth(), g.graphics.getClipHeight());
    }
}
