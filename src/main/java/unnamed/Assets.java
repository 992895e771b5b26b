package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Access to the game's resources: images, data streams and texts of the resource pack (RecordStream),
 * and the saved records of the phone's record store. Also holds shared scratch objects.
 */
final class Assets {
    /** Record of the pack that holds the text bank: u16 count, count x u16 end offset, the bytes */
    static final int TEXT_RECORD = 219;

    private static byte[] textBytes;
    private static int[] textEnds;
    private static MutableString[] texts;

    /** A word separator */
    static final MutableString blank = new MutableString(" ");
    static MutableString scratchText = new MutableString(64);
    static MutableString textBuffer = new MutableString(64);
    static Rect textBounds = new Rect();
    static Rect cellRect = new Rect();
    static Rect strip = new Rect();
    static Rect workRect = new Rect();
    static Position tempPosition = new Position();
    static Point scratchPoint = new Point();
    static byte[] scratchBuffer = new byte[128];
    static Bitmap backgroundTile;
    /** The sheet of player animation frames in use */
    static Bitmap image;

    static Bitmap loadImage(int id) {
        return RecordStream.getPage(id);
    }

    /** A stream over record id; reset() goes back to its mark, or to the record start */
    static DataInputStream openStream(int id) throws IOException {
        return new DataInputStream(new RecordStream(id));
    }

    static int getSize(int id) throws IOException {
        return new RecordStream(id).getLength();
    }

    /** len bytes of record id from off, or all from off when len is 0 */
    static byte[] loadBytes(int id, int off, int len) {
        byte[] all = RecordStream.getPageBytes(id);
        byte[] part = new byte[len == 0 ? all.length - off : len];
        System.arraycopy(all, off, part, 0, part.length);
        return part;
    }

    /** Reads len one-byte characters into buf, ending them with a 0 */
    static void readBlock(DataInputStream in, byte[] buf, int len, boolean twoByte) throws IOException {
        in.readFully(buf, 0, len);
        buf[len] = 0;
    }

    /** Copies palette record id (raw RGB triplets) into buf at off */
    static void loadPalette(int id, byte[] buf, int off) {
        byte[] pal = RecordStream.getPageBytes(id);
        System.arraycopy(pal, 0, buf, off, pal.length);
    }

    /** Loads PNG record id with its palette replaced by the RGB triplets of pal from off */
    static Bitmap loadTintedImage(int id, byte[] pal, int off) {
        byte[] png = RecordStream.getPageBytes(id);
        int at = 8;
        while (!(png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E')) {
            at += 12 + readInt(png, at);
        }
        int len = readInt(png, at);
        System.arraycopy(pal, off, png, at + 8, len);
        int crc = crc32(png, at + 4, len + 4);
        for (int i = 0; i < 4; i++) {
            png[at + 8 + len + i] = (byte) (crc >> (24 - 8 * i));
        }
        Bitmap b = new Bitmap();
        b.setImage(Image.createImage(png, 0, png.length));
        return b;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    private static int crc32(byte[] b, int off, int len) {
        int crc = -1;
        for (int i = off; i < off + len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return ~crc;
    }

    static Bitmap cropImage(Bitmap src, int x, int y, int w, int h) {
        Bitmap b = new Bitmap();
        b.setImage(Image.createImage(src.image, x, y, w, h, 0));
        return b;
    }

    /** A blank mutable image to draw on */
    static Bitmap createImage(int w, int h) {
        Bitmap b = new Bitmap();
        b.setImage(Image.createImage(w, h));
        return b;
    }

    /** An immutable copy of the image as it is now */
    static Bitmap copyImage(Bitmap src) {
        Bitmap b = new Bitmap();
        b.setImage(Image.createImage(src.image));
        return b;
    }

    /** Text id (read-only, shared) */
    static MutableString getText(int id) {
        if (texts == null) {
            byte[] bank = RecordStream.getPageBytes(TEXT_RECORD);
            int count = (bank[0] & 0xFF) << 8 | bank[1] & 0xFF;
            texts = new MutableString[count];
            textEnds = new int[count];
            textBytes = bank;
            for (int i = 0; i < count; i++) {
                textEnds[i] = 2 + 2 * count + ((bank[2 + 2 * i] & 0xFF) << 8 | bank[3 + 2 * i] & 0xFF);
            }
        }
        if (texts[id] == null) {
            MutableString t = texts[id] = new MutableString();
            t.chars = textBytes;
            t.flags = 1;
            t.offset = id == 0 ? 2 + 2 * texts.length : textEnds[id - 1];
            t.length = (short) (textEnds[id] - t.offset);
        }
        return texts[id];
    }

    /** Makes sure the text bank that holds text id is loaded */
    static void prepareText(int id) {
        getText(id);
    }

    static MutableString getTextCopy(int id) {
        return getText(id).copy();
    }

    /** Replaces the contents of buf with text id */
    static void loadTextInto(int id, MutableString buf) {
        buf.setLength(0);
        buf.append(getText(id));
    }

    static void appendTextTo(int id, MutableString buf) {
        buf.append(getText(id));
    }

    /** The name of saved record id in the record store */
    private static String storeName(int id) {
        return "rec" + id;
    }

    /** True when saved record id exists */
    static boolean checkSetting(int id) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(storeName(id))) {
                return true;
            }
        }
        return false;
    }

    /** Reads saved record id into buf at off; false when it was never saved */
    static boolean loadRecord(int id, byte[] buf, int off) {
        if (!checkSetting(id)) {
            return false;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(id), false);
            store.getRecord(1, buf, off);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Saves len bytes of data from off as record id */
    static void saveRecord(int id, byte[] data, int off, int len) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(id), true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, off, len);
            } else {
                store.setRecord(1, data, off, len);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
