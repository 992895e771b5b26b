/*
 * Reads one record out of packed resource files as an InputStream, located through an "/index"
 * resource loaded on first use. The index gives page ids and offsets and each record's start
 * offset; locatePage turns a record id into page index, start and length, and the constructor
 * opens "/df<page>_<level>" and skips to the start. Reads are capped at the record length. close
 * parks the underlying stream in a single static cache so the next record in the same file at a
 * later offset continues from it instead of reopening.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class RecordStream extends InputStream {
    private static final byte[] PLT = {0x50, 0x4C, 0x54, 0x45};                // "PLTE"

    private static boolean initialized = false;
    private static int[] pageIds;
    private static int[][] pageOffsets;
    private static boolean[][] pageFlags;
    private static int[] pageSizes;
    private static int[][] pageRefs;
    private static int pageCount;
    private static int offsetSize;
    private static int levelCount;
    private static int recordCount;

    private InputStream stream;
    private int readCount = 0, markCount = 0;
    private int startOffset, length, recordIndex, level;
    private String resourceName;

    private static InputStream cachedStream = null;
    private static int cachedRecord = -1, cachedOffset = -1, cachedLevel = -1;

    /**
     * Reads byteCount bytes least significant first; bytes 0x34 0x12 with count 2 give 0x1234. At
     * end of stream read returns -1, which the mask turns into 0xFF.
     */
    private static int readLittleEndian(InputStream is, int byteCount) throws IOException {
        int accumulator = 0, shift = 0;
        while (shift < (byteCount << 3)) {
            accumulator |= (is.read() & 0xFF) << shift;
            shift += 8;
        }
        return accumulator;
    }

    /**
     * Layout: a header byte, 2-byte page count, 1-byte offset width, 1-byte level count; per page
     * a 2-byte id, levelCount+1 offsets and one skipped offset; then a 2-byte record count and per
     * record a flag mask, a start offset and one offset per set flag.
     */
    private static void loadIndex() {
        InputStream is;
        is = GameMidlet.instance.getClass().getResourceAsStream("/index");
        try {
            readLittleEndian(is, 1); // skip header byte
            pageCount = readLittleEndian(is, 2);
            offsetSize = readLittleEndian(is, 1);
            levelCount = readLittleEndian(is, 1);
            pageIds = new int[pageCount];
            pageOffsets = new int[pageCount][levelCount + 1];
            for (int i = 0; i < pageCount; i++) {
                pageIds[i] = readLittleEndian(is, 2);
                for (int lvl = 0; lvl < levelCount + 1; lvl++)
                    pageOffsets[i][lvl] = readLittleEndian(is, offsetSize);
                readLittleEndian(is, offsetSize); // skip unused slot
            }
            recordCount = readLittleEndian(is, 2);
            // Rounds up, so 9 levels need 2 flag bytes.
            int flagBytes = levelCount / 8;
            if (levelCount % 8 > 0) flagBytes++;
            pageFlags = new boolean[recordCount][levelCount];
            pageSizes = new int[recordCount];
            pageRefs = new int[recordCount][];
            for (int i = 0; i < recordCount; i++) {
                int flags = readLittleEndian(is, flagBytes);
                int entryCount = 0;
                for (int lvl = 0; lvl < levelCount; lvl++) {
                    pageFlags[i][lvl] = (flags & 1 << lvl) != 0;
                    if (pageFlags[i][lvl]) entryCount++;
                }
                pageSizes[i] = readLittleEndian(is, offsetSize);
                pageRefs[i] = new int[entryCount];
                int idx = 0;
                for (int lvl = 0; lvl < levelCount; lvl++)
                    if (pageFlags[i][lvl])
                        pageRefs[i][idx++] = readLittleEndian(is, offsetSize);
            }
        } catch (IOException e) {
        }
        // Set even after an IOException, so loading is not retried.
        initialized = true;
    }

    // Returns {page index, start offset, length, level} for a record
    private static int[] locatePage(int recordId) {
        // Page is the first i>0 whose id is at least recordId while the previous id is below it,
        // else 0; with ids {0,10,20}, record 15 maps to page 2. Length ends at the page's first
        // offset when the id equals the page id, otherwise at the next record's start, and is 0
        // for the last record.
        int pageStart = pageSizes[recordId];
        int pageIndex = 0;
        for (int i = 0; i < pageCount; i++) {
            if (pageIds[i] >= recordId && i > 0 && pageIds[i - 1] < recordId) {
                pageIndex = i;
                break;
            }
        }
        int pageLength = 0;
        if (recordId == pageIds[pageIndex]) {
            pageLength = pageOffsets[pageIndex][0] - pageStart;
        } else if (++recordId < recordCount) {
            pageLength = pageSizes[recordId] - pageStart;
        }
        return new int[]{pageIndex, pageStart, pageLength, 0};
    }

    public static byte[] getPageBytes(int recordId) {
        try {
            RecordStream rs = new RecordStream(recordId);
            byte[] data = new byte[rs.length];
            rs.read(data);
            rs.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap getPage(int recordId) {
        try {
            RecordStream rs = new RecordStream(recordId);
            Bitmap bmp = StreamUtil.readBitmap(rs);
            rs.close();
            return bmp;
        } catch (Throwable e) {
            return null;
        }
    }

    public RecordStream(int recordId) throws IOException {
        if (!initialized) loadIndex();
        int[] page = locatePage(recordId);
        recordIndex = page[0];
        startOffset = page[1];
        length = page[2];
        level = page[3];
        resourceName = new StringBuffer().append("/df").append(recordIndex).append("_").append(level).toString();
        // A cached stream can only move forward, so it is reused only for the same file and level
        // at or before the start; taking it clears the cache so two instances never share it.
        if (cachedStream != null && recordIndex == cachedRecord && cachedLevel == level && cachedOffset <= startOffset) {
            stream = cachedStream;
            cachedStream = null;
            StreamUtil.skipBytes(stream, startOffset - cachedOffset);
        } else {
            stream = GameMidlet.instance.getClass().getResourceAsStream(resourceName);
            if (startOffset > 0) StreamUtil.skipBytes(stream, startOffset);
        }
        readCount = 0;
    }

    public final void close() throws IOException {
        // Closes the previously cached stream unless it is this one, then caches this stream with
        // its absolute position startOffset + readCount.
        if (cachedStream != null && cachedStream != stream)
            cachedStream.close();
        cachedStream = stream;
        cachedRecord = recordIndex;
        cachedOffset = startOffset + readCount;
        cachedLevel = level;
    }

    public final int read() throws IOException {
        if (readCount >= length) return -1;
        readCount++;
        return stream.read();
    }

    public final int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        if (readCount >= length) return -1;
        // Clamps to the record end: length 100, readCount 90, len 32 reads 10.
        if (readCount + len > length) len = length - readCount;
        int read = StreamUtil.readBlock(stream, buf, off, len);
        if (read != -1) readCount += read;
        return read;
    }

    public final int getLength() {
        return length;
    }

    public final int available() {
        return length - readCount;
    }

    public final long skip(long n) throws IOException {
        long skipped = StreamUtil.skipLong(stream, n);
        // Counting skipped bytes keeps available and the read limits in step.
        if (skipped > 0) readCount = (int) (readCount + skipped);
        return skipped;
    }

    public final boolean markSupported() {
        return true;
    }

    public final void mark(int readLimit) {
        markCount = readCount;
    }

    /** Goes back to the mark, or to the record start when nothing was marked */
    public final void reset() throws IOException {
        // Reopens the resource instead of rewinding, then skips startOffset plus markCount bytes
        // from the file start.
        stream = GameMidlet.instance.getClass().getResourceAsStream(resourceName);
        StreamUtil.skipBytes(stream, startOffset + markCount);
        readCount = markCount;
    }
}
