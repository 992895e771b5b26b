/*
 * Maps four fixed code strings to bitmaps from consecutive record pages 215 to 218; any other code
 * yields null.
 */
package unnamed;

final class CodeImageMap extends ImageMapBase {
    CodeImageMap(int width, int height) {
        super(width, height);
    }

    public final Bitmap getImage(String code) {
        Bitmap bmp = null;
        // equals is called on code, so a null code throws NullPointerException.
        if (code.equals("28902")) {
            bmp = RecordStream.getPage(215);
        }
        else if (code.equals("27282")) {
            bmp = RecordStream.getPage(216);
        }
        else if (code.equals("24171")) {
            bmp = RecordStream.getPage(217);
        }
        else if (code.equals("LOG")) {
            bmp = RecordStream.getPage(218);
        }

        return bmp;
    }
}
