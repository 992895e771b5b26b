/*
 * Boots the game once for all tests and reads resources by id through Assets: an image at its
 * decoded size, a palette loaded into a 256-byte table and applied to a tinted image, texts from
 * the shared bank, and a stream's mark and reset.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The generated pack read back through RecordStream and Assets, as the game reads it. */
public class ResourcePackTest {
    @BeforeClass
    public static void boot() {
        GameHarness.start();
    }

    @Test
    public void imageDecodesAtItsSize() {
        Bitmap tiles = Assets.loadImage(198);
        assertEquals(105, tiles.image.getWidth());
        assertEquals(63, tiles.image.getHeight());
    }

    @Test
    public void paletteSwapRecolours() {
        byte[] palette = new byte[256];
        Assets.loadPalette(153, palette, 0);
        // The palette from 153 fills the table; the tinted image's top-left pixel must come out as
        // 0x00FFFF once its alpha is masked off.
        Bitmap second = Assets.loadTintedImage(154, palette, 15);
        int[] pixel = new int[1];
        second.getPixels(pixel, 1, 0, 0, 1, 1);
        assertEquals(0x00FFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void textsShareTheBank() {
        assertEquals("Play now", Assets.getText(33).toString());
        MutableString buf = new MutableString(40);
        Assets.loadTextInto(33, buf);
        // A shared text copied into a MutableString can be extended with the blank and a number
        // without changing getText's result.
        buf.append(Assets.blank).appendInt(7);
        assertEquals("Play now 7", buf.toString());
    }

    @Test
    public void streamResetReturnsToMarkOrStart() throws Exception {
        DataInputStream in = Assets.openStream(212);
        int first = in.readShort();
        // reset without a mark returns to the start of the stream; after mark(64) it returns to
        // the mark instead.
        in.reset();
        assertEquals(first, in.readShort());
        in.mark(64);
        int next = in.readUnsignedByte();
        in.readShort();
        in.reset();
        assertEquals(next, in.readUnsignedByte());
    }
}
