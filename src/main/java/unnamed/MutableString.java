package unnamed;

public final class MutableString {
    /** Raw character storage; layout depends on flags encoding bit */
    byte[] chars;

    /** Byte offset into chars where this string's data begins */
    int    offset;

    /**
     * Number of logical characters in this string.
     * In byte-per-char mode this equals the number of bytes;
     * in two-byte mode it is half the byte count.
     */
    short  length;

    /**
     * Bitfield controlling encoding and mutability:
     *   bit 7 (0x80) – set means this string is mutable (can be modified)
     *   bits 0-6     – encoding mode: 0 = two bytes per char, any other = one byte per char
     */
    byte   flags;

    /**
     * Scratch buffer used by appendInt() to render integers into
     * digit characters without heap allocation on every call.
     */
    private byte[] digitBuffer;

    /**
     * Copies len logical characters from src[srcOff] into dst[dstOff].
     * If both ends share the same encoding, or the source is one-byte and
     * the destination is not two-byte, the copy is a direct arraycopy.
     * Otherwise each source byte is widened to a two-byte char (values
     * above 127 are passed through StreamUtil.decodeHighChar) and written
     * in big-endian order into dst.
     *
     * @param src      source byte array
     * @param srcOff   byte offset in src where the first character starts
     * @param dst      destination byte array
     * @param dstOff   byte offset in dst where writing begins
     * @param len      number of logical characters to copy
     * @param srcMode  encoding mode of src (0 = two bytes/char)
     * @param dstMode  encoding mode of dst (0 = two bytes/char)
     * @return         number of bytes written to dst
     */
    private static int copyChars(byte[] src, int srcOff, byte[] dst, int dstOff, short len, int srcMode, int dstMode) {
        int byteCount = dstMode == 0 ? len << 1 : len;

        if (srcMode == dstMode || (srcMode == 1 && dstMode != 0)) {
            // Fast path: same encoding or compatible promotion — direct block copy
            System.arraycopy(src, srcOff, dst, dstOff, byteCount);
        } else {
            // Slow path: encode each one-byte-per-char source character as a two-byte char
            for (int i = srcOff; i < srcOff + len; i++) {
                short c = (short)(src[i] & 0xFF);
                if (c > 127) {
                    c = StreamUtil.decodeHighChar(c);
                }
                dst[dstOff++] = (byte)(c >> 8);
                dst[dstOff++] = (byte)c;
            }
        }

        return byteCount;
    }

    /** Creates an empty MutableString with default encoding and flags. */
    public MutableString() {
    }

    /**
     * Creates a MutableString from an ASCII String using one-byte-per-char
     * encoding. The result is not mutable.
     *
     * @param source   the ASCII string to copy in
     */
    public MutableString(String source) {
        this.flags = (byte)1;
        this.offset = 0;
        this.length = (short)source.length();
        this.chars = new byte[this.length];

        for(int i = 0; i < this.length; ++i) {
            this.chars[i] = (byte)source.charAt(i);
            source.charAt(i);
        }

    }

    /**
     * Creates a mutable MutableString with the given capacity using two-byte
     * encoding. The backing array is allocated but length remains zero.
     *
     * @param capacity  number of characters to pre-allocate space for
     */
    public MutableString(int capacity) {
        this.flags = (byte)-128;
        this.chars = new byte[capacity << 1];
        this.offset = 0;
        this.length = 0;
    }

    /**
     * Returns true if this string is mutable (bit 7 of flags is set).
     * All mutating methods are no-ops when this returns false.
     */
    private boolean isMutable() {
        return (this.flags & -128) != 0;
    }

    /**
     * Appends all characters from another MutableString into this one.
     * The append happens only if both use the same encoding, the other
     * string is one-byte (mode 1), or this string is two-byte (mode 0).
     * Otherwise nothing is appended.
     *
     * @param other   the string to append
     * @return        this string after appending (for chaining)
     */
    public final MutableString append(MutableString other) {
        if (!this.isMutable()) {
            return this;
        }

        byte dstMode = (byte)(this.flags & 127);
        byte srcMode = (byte)(other.flags & 127);

        // accept the append only if encodings match, the source is one-byte, or this string is two-byte
        if (srcMode != dstMode && srcMode != 1 && dstMode != 0) {
            return this;
        }

        int startOffset = this.offset;
        int byteIndent = dstMode == 0 ? this.length << 1 : this.length;
        copyChars(other.chars, other.offset, this.chars, startOffset + byteIndent, other.length, srcMode, dstMode);
        this.length += other.length;
        return this;
    }

    /**
     * Appends characters from a Java String into this string.
     * Each character is set individually via setChar to handle encoding.
     *
     * @param source   the ASCII string to append
     * @return         this string after appending (for chaining)
     */
    public final MutableString append(String source) {
        if (!this.isMutable()) {
            return this;
        }

        short startLength = this.length;
        this.length += (short) source.length();

        for(int i = 0; i < source.length(); ++i) {
            this.setChar(startLength + i, source.charAt(i));
        }

        return this;
    }

    /**
     * Appends the decimal representation of an integer to this string,
     * including a leading '-' for negative values. Uses a private scratch
     * buffer to avoid heap allocation on every call.
     *
     * @param value    the integer to render
     * @return         this string after appending (for chaining)
     */
    public final MutableString appendInt(int value) {
        if (!this.isMutable()) {
            return this;
        }

        if (this.digitBuffer == null) {
            this.digitBuffer = new byte[11];
        }

        int writePos = 10;
        long remainder = value;

        if (value < 0) {
            remainder = -remainder;
        }

        // Fill digitBuffer from back to front, tracking the leftmost non-zero digit
        for(int i = 10; i >= 0; --i) {
            this.digitBuffer[i] = (byte)(remainder % 10L | 48L);
            remainder /= 10L;
            if (this.digitBuffer[i] != 48) {
                writePos = i;
            }
        }

        if (value < 0) {
            writePos--;
            this.digitBuffer[writePos] = 45; // '-'
        }

        short digitCount = (short)( 11 - writePos);
        byte dstMode = (byte)(this.flags & 127);
        byte srcMode = (byte)1;
        int startOffset = this.offset;
        int byteIndent = dstMode == 0 ? this.length << 1 : this.length;
        copyChars(this.digitBuffer, writePos, this.chars, startOffset + byteIndent, digitCount, srcMode, dstMode);
        this.length += digitCount;
        return this;
    }

    /**
     * Sets the character at the given index to the specified char.
     * If the encoding is one-byte-per-char and the char value exceeds 127,
     * it is converted via StreamUtil.encodeHighChar before storage.
     *
     * @param index   position of the character to replace
     * @param c       new character value
     */
    public final void setChar(int index, char c) {
        if (!this.isMutable()) {
            return;
        }

        byte mode = (byte)(this.flags & 127);
        short code = (short)c;
        if (code > 127 && mode != 0) {
            code = StreamUtil.encodeHighChar(code);
        }

        int bytePos = this.offset + (mode == 0 ? index << 1 : index);
        if (mode == 0) {
            this.chars[bytePos++] = (byte)(code >> 8);
        }

        this.chars[bytePos] = (byte)code;
    }

    /**
     * Returns the Java char at the given index.
     * If the encoding is one-byte-per-char and the raw byte is above 127,
     * decodeHighChar expands it to a full char.
     *
     * @param index   character position to read
     * @return        the logical char at that position
     */
    public final char charAt(int index) {
        short raw = this.rawAt(index);
        if (raw > 127 && (this.flags & 127) != 0) {
            return (char)StreamUtil.decodeHighChar(raw);
        }
        return (char)raw;
    }

    /**
     * Returns the raw short value at the given character index without
     * any high-char decoding. Used for comparisons where the original
     * encoded value is needed.
     *
     * @param index   character position to read
     * @return        the raw encoded value as a short
     */
    final short rawAt(int index) {
        if ((this.flags & 127) == 0) {
            int byteIndent = this.offset + (index << 1);
            return (short)(((this.chars[byteIndent] & 255) << 8) | (this.chars[byteIndent + 1] & 255));
        } else {
            return (short)(this.chars[this.offset + index] & 255);
        }
    }

    /**
     * Converts this MutableString to a Java String by appending each
     * character via charAt.
     *
     * @return  a Java String with the same content
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer(this.length);

        for(int i = 0; i < this.length; ++i) {
            sb.append(this.charAt(i));
        }

        return sb.toString();
    }

    /**
     * Returns a new MutableString with the same characters, built by
     * joining this string with an empty one. The copy is not mutable.
     *
     * @return  a new MutableString result of the join operation
     */
    public final MutableString copy() {
        MutableString other = new MutableString("");
        byte srcMode = (byte)(this.flags & 127);
        byte dstMode = (byte)(other.flags & 127);
        MutableString result = new MutableString();
        result.length = (short)(this.length + other.length);
        result.offset = 0;
        if (srcMode != dstMode && dstMode != 1) {
            result.flags = 0;
        } else {
            result.flags = srcMode;
        }

        result.chars = new byte[result.flags == 0 ? result.length << 1 : result.length];
        int firstLen = copyChars(this.chars, this.offset, result.chars, 0, this.length, srcMode, result.flags);
        copyChars(other.chars, other.offset, result.chars, firstLen, other.length, dstMode, result.flags);
        return result;
    }

    /**
     * Returns the number of logical characters in this string.
     *
     * @return  character count
     */
    public final int getLength() {
        return this.length;
    }

    /**
     * Returns the raw encoding mode: 0 = two bytes per char,
     * 1 = one byte per char. Stripped of the mutability bit.
     *
     * @return  encoding mode (0 or 1)
     */
    public final int getEncoding() {
        return this.flags & 127;
    }

    /**
     * Creates a new MutableString that is a view into a sub-range of this
     * string. The new string shares the backing array (no copy) and keeps
     * the same encoding mode. The offset is adjusted by two bytes per
     * char in two-byte mode, or 1 in one-byte mode.
     *
     * @param beginIdx  inclusive start character index
     * @param endIdx    exclusive end character index
     * @return          a new MutableString view of the requested range
     */
    public final MutableString substring(int beginIdx, int endIdx) {
        MutableString subString;
        (subString = new MutableString()).flags = (byte)(this.flags & 127);
        int multiplier = subString.flags == 0 ? 2 : 1;
        subString.length = (short)(endIdx - beginIdx);
        subString.offset = this.offset + beginIdx * multiplier;
        subString.chars = this.chars;
        return subString;
    }

    public final void setLength(int i) {
        if (!this.isMutable()) {
            return;
        }
        this.length = (short)i;
    }

    /**
     * Compares this string to another lexicographically using raw character
     * values. Returns a negative number, zero, or positive number if this
     * string sorts before, equal to, or after other, consistent with the
     * comparable contract used by Java String.compareTo.
     *
     * @param other   the string to compare against
     * @return        difference at the first mismatching position, or
     *                length difference if all shared characters are equal
     */
    public final int compareTo(MutableString other) {
        // loop up to the shorter of the two lengths
        for(int i = 0; i < (this.length < other.length ? this.length : other.length); ++i) {
            if (this.rawAt(i) != other.rawAt(i)) {
                return this.rawAt(i) - other.rawAt(i);
            }
        }

        // all shared characters matched; the shorter string sorts first
        return this.length != other.length ? this.length - other.length : 0;
    }
}
