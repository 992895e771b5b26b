package unnamed;

/** A map of images looked up by a code, with the size the images are shown at. */
abstract class ImageMapBase {
    final int width, height;

    ImageMapBase(int width, int height) {
        this.width = width;
        this.height = height;
    }

    abstract Bitmap getImage(String code);
}
