package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Helpers between the MIDlet, its streams and its images. */
final class StreamUtil {
    /** The running MIDlet (for Display, properties) */
    static MIDlet midlet;

    static void attach(GameMidlet m) {
        midlet = m;
    }

    /** The drawing context the view renders through */
    static Graphics2 createScreen() {
        return new Graphics2();
    }

    /** Decodes a PNG record */
    static Bitmap readBitmap(RecordStream rs) throws IOException {
        byte[] data = new byte[rs.getLength()];
        readBlock(rs, data, 0, data.length);
        Bitmap b = new Bitmap();
        b.setImage(Image.createImage(data, 0, data.length));
        return b;
    }

    /** Reads until len bytes are read or the stream ends; returns the count, or -1 at the end */
    static int readBlock(InputStream in, byte[] buf, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int n = in.read(buf, off + done, len - done);
            if (n < 0) {
                break;
            }
            done += n;
        }
        return done == 0 && len > 0 ? -1 : done;
    }

    static int skipBytes(InputStream in, int n) throws IOException {
        return (int) skipLong(in, n);
    }

    /** Skips n bytes, reading them where skip() makes no progress */
    static long skipLong(InputStream in, long n) throws IOException {
        long done = 0;
        while (done < n) {
            long k = in.skip(n - done);
            if (k <= 0) {
                if (in.read() < 0) {
                    break;
                }
                k = 1;
            }
            done += k;
        }
        return done;
    }

    /** Byte 128-255 of a one-byte text to its character (the pack's texts are ISO-8859-1) */
    static short decodeHighChar(short b) {
        return (short) (b & 0xFF);
    }

    /** A character to its byte in a one-byte text; '?' where ISO-8859-1 has none */
    static short encodeHighChar(short c) {
        return c > 255 ? (short) '?' : c;
    }
}
