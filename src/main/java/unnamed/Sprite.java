package unnamed;

public final class Sprite {
    private static Rect defaultRect;
    static {
        defaultRect=new Rect();
        new Point();
    }

    Point position;
    Point origin;
    Position animationState;
    Bitmap image;
    Rect bounds;
    private Rect clipRect;

    boolean visible = true;
    boolean active = true;
    boolean dirty = false;
    /** Draw mode handed to the region draw; only 0 and 2 are painted */
    int frame;

    boolean selected = false;

    /**
     * Constructs a sprite with the given image and optional bounds rect.
     * If |bounds| is null, bounds are set to the full image dimensions at (0,0).
     * If |img| is null, a blank 10x10 image is created as a fallback.
     * The sprite is registered with the Renderer immediately on construction.
     *
     * @param img     source bitmap image, or null for blank
     * @param bounds  source rectangle within the image, or null for full image
     */
    public Sprite(Bitmap img, Rect bounds) {
        this.image = img != null ? img : Assets.createImage(10, 10);
        this.clipRect = new Rect();
        this.animationState = new Position();
        this.position = new Point();
        this.bounds = new Rect();
        this.origin = new Point();

        // Default to full image bounds if none provided
        if (bounds == null) {
            this.bounds.set(0, 0, this.image.image.getWidth(), this.image.image.getHeight());
        } else {
            this.bounds.copyFrom(bounds);
        }

        this.frame = 0;
        Renderer.register(this);
    }

    /**
     * Copies coordinate data from |bounds| into the sprite's bounds rect.
     * NOTE: this does NOT update image dimensions — it's just a rect copy.
     *
     * @param bounds   rect to copy into the sprite's internal bounds
     */
    final void setBounds(Rect bounds) {
        this.bounds.copyFrom(bounds);
    }

    /**
     * Renders this sprite into the Graphics2 context |g|.
     * Mode 0 clips and draws the image at (position - origin - bounds edge);
     * mode 2 clips and draws the bounds region with that mode as transform.
     */
    final void paint(Graphics2 g) {
        if (this.visible && this.image != null) {
            this.clipRect.set(this.position.x - this.origin.x, this.position.y - this.origin.y, this.bounds.width, this.bounds.height);
            if (this.clipRect.intersects(Renderer.viewRect)) {
                switch(this.frame) {
                    case 0:
                        g.clipTo(this.clipRect.left, this.clipRect.top, this.bounds.width, this.bounds.height);
                        g.drawImage(this.image, this.position.x - this.origin.x - this.bounds.left, this.position.y - this.origin.y - this.bounds.top, 20);
                        return;
                    case 2:
                        g.clipTo(this.position.x - (this.bounds.width - this.origin.x), this.position.y - this.origin.y, this.bounds.width, this.bounds.height);
                        g.drawRegion(this.image, this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height, this.frame, this.position.x - (this.bounds.width - this.origin.x), this.position.y - this.origin.y, 20);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    final void setImage(Bitmap newImage) {
        this.image = newImage;
    }
}
