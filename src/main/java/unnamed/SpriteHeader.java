/*
 * Reads a fixed-layout sprite header from a DataInputStream in field order: big-endian shorts for
 * id, version and length, bytes for flags and mode, then fifteen signed bytes for cell size,
 * origin, count, two x offsets, two y offsets, two widths and four frame indexes, 23 bytes in all.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class SpriteHeader {
    short headerId, headerVersion;
    byte headerFlags;
    short headerLength;
    byte headerMode;
    int widthCells, heightCells, originX, originY;
    int spriteCount;
    int[] xOffsets;
    int[] yOffsets;
    int[] widths;
    int[] frameIndexes;
    int delay, loopStart, loopEnd;
    MutableString paletteA, paletteB;

    public SpriteHeader(DataInputStream dataInputStream) throws IOException {
        this.xOffsets = new int[2];
        this.yOffsets = new int[2];
        this.widths = new int[2];
        this.frameIndexes = new int[4];
        this.headerId = dataInputStream.readShort();
        this.headerVersion = dataInputStream.readShort();
        this.headerFlags = dataInputStream.readByte();
        this.headerLength = dataInputStream.readShort();
        this.headerMode = dataInputStream.readByte();
        // readByte is signed, so a stored 0xC8 comes back as -56; these values range from -128 to
        // 127.
        this.widthCells = dataInputStream.readByte();
        this.heightCells = dataInputStream.readByte();
        this.originX = dataInputStream.readByte();
        this.originY = dataInputStream.readByte();
        this.spriteCount = dataInputStream.readByte();
        this.xOffsets[0] = dataInputStream.readByte();
        this.xOffsets[1] = dataInputStream.readByte();
        this.yOffsets[0] = dataInputStream.readByte();
        this.yOffsets[1] = dataInputStream.readByte();
        this.widths[0] = dataInputStream.readByte();
        this.widths[1] = dataInputStream.readByte();
        this.frameIndexes[0] = dataInputStream.readByte();
        this.frameIndexes[1] = dataInputStream.readByte();
        this.frameIndexes[2] = dataInputStream.readByte();
        this.frameIndexes[3] = dataInputStream.readByte();
    }
}
