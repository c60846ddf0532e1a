package ctag.types;

/**
 * A growable buffer of bytes in big-endian order, sized in pages of 2048 bytes.
 * The append methods return the buffer itself so calls can be chained; a set past
 * the end grows the buffer, and strings take one byte per character (ISO-8859-1).
 */
public class ByteBuffer {
    public static final int PAGE_SIZE = 2048;

    private byte[] data;
    private int length = 0;

    public ByteBuffer(int pages) {
        super();
        // A page count below 1 still gets one page; 0 pages gives 2048 bytes.
        this.data = new byte[Math.max(pages, 1) * PAGE_SIZE];
    }

    /**
     * Makes room for at least size bytes, in whole pages.
     */
    private void ensureCapacity(int size) {
        if (size > this.data.length) {
            // Rounds up to whole pages: 2049 bytes needs 4096. Only the first length bytes are
            // copied, and bytes between the old length and a later write are not cleared.
            byte[] grown = new byte[((size + PAGE_SIZE - 1) / PAGE_SIZE) * PAGE_SIZE];
            System.arraycopy(this.data, 0, grown, 0, this.length);
            this.data = grown;
        }
    }

    private void setLengthAtLeast(int size) {
        ensureCapacity(size);
        if (size > this.length) {
            this.length = size;
        }
    }

    public int getPages() {
        return this.data.length / PAGE_SIZE;
    }

    public int getLength() {
        return this.length;
    }

    /**
     * Keeps the array and its old contents; only the length goes back to 0.
     */
    public void reset() {
        this.length = 0;
    }

    // append

    public ByteBuffer appendByte(int b) {
        setByte(this.length, b);
        return this;
    }

    public ByteBuffer appendShort(int s) {
        setShort(this.length, s);
        return this;
    }

    public ByteBuffer appendTreble(int t) {
        setTreble(this.length, t);
        return this;
    }

    public ByteBuffer appendInt(int i) {
        setInt(this.length, i);
        return this;
    }

    public ByteBuffer appendData(byte[] b) {
        setData(this.length, b);
        return this;
    }

    public ByteBuffer appendBuffer(ByteBuffer b) {
        if (b != null) {
            // getData copies first, so appending a buffer to itself doubles its contents
            // correctly.
            appendData(b.getData());
        }
        return this;
    }

    /**
     * Appends s and a terminating 0 byte; null appends the 0 byte alone.
     */
    public ByteBuffer appendString(String s) {
        if (s != null) {
            appendData(toBytes(s));
        }
        // A null string gives a single 0 byte, the same as an empty string.
        return appendByte(0);
    }

    /**
     * Appends s as a field of n bytes, cut or padded with 0 bytes.
     */
    public ByteBuffer appendString(String s, int n) {
        // A string longer than n is cut with no terminator: "hello" with n=3 gives "hel". When n
        // is 0, nothing is appended.
        byte[] field = new byte[n];
        if (s != null) {
            byte[] b = toBytes(s);
            System.arraycopy(b, 0, field, 0, Math.min(b.length, n));
        }
        return appendData(field);
    }

    /**
     * Appends a date as unsigned seconds since 1904-01-01, the Pilot's epoch.
     */
    public ByteBuffer appendDate(Date d) {
        // Keeps the low 32 bits of the unsigned seconds. getDate masks them back to unsigned.
        return appendInt((int) d.getTime());
    }

    // get

    public byte getByte(int off) {
        // Getters check offsets against the array, not against length.
        return this.data[off];
    }

    public short getShort(int off) {
        // The masks stop sign extension: bytes 0x12 0xFF read as 0x12FF, not as a negative value.
        return (short) (((this.data[off] & 0xFF) << 8) | (this.data[off + 1] & 0xFF));
    }

    public int getTreble(int off) {
        // Three unsigned bytes, range 0 to 16777215.
        return ((this.data[off] & 0xFF) << 16) | ((this.data[off + 1] & 0xFF) << 8) | (this.data[off + 2] & 0xFF);
    }

    public int getInt(int off) {
        // The low half is masked and the high half's sign gives the result's sign: FF FF 00 01
        // reads as -65535.
        return (getShort(off) << 16) | (getShort(off + 2) & 0xFFFF);
    }

    /**
     * Reads the string from off up to its 0 terminator or the end of the buffer.
     */
    public String getString(int off) {
        int end = off;
        // Stops at length, so a string without a terminator is read up to the end of the data.
        while (end < this.length && this.data[end] != 0) {
            end++;
        }
        return off < end ? toString(off, end - off) : "";
    }

    /**
     * Reads the string in the fixed field of n bytes at off, up to its first 0 byte.
     */
    public String getString(int off, int n) {
        int end = off;
        // This scan is bounded by the field, not by length.
        while (end < off + n && this.data[end] != 0) {
            end++;
        }
        return toString(off, end - off);
    }

    public Date getDate(int off) {
        return new Date(getInt(off));
    }

    public byte[] getData() {
        return getData(0, this.length);
    }

    public byte[] getData(int off) {
        return getData(off, this.length - off);
    }

    public byte[] getData(int off, int n) {
        byte[] b = new byte[n];
        System.arraycopy(this.data, off, b, 0, n);
        return b;
    }

    /**
     * Returns a copy of the whole buffer.
     */
    public ByteBuffer getBuffer() {
        return getBuffer(0, this.length);
    }

    public ByteBuffer getBuffer(int off, int n) {
        // n/2048+1 pages always hold n bytes; n=2048 gives 2 pages.
        ByteBuffer b = new ByteBuffer(n / PAGE_SIZE + 1);
        b.appendData(getData(off, n));
        return b;
    }

    // set

    public ByteBuffer setByte(int off, int b) {
        setLengthAtLeast(off + 1);
        this.data[off] = (byte) b;
        return this;
    }

    public ByteBuffer setShort(int off, int s) {
        // The highest offset is written first, so the buffer grows at most once. setByte keeps the
        // low 8 bits, so setShort(0, 0x1234) writes 12 34.
        setByte(off + 1, s);
        return setByte(off, s >> 8);
    }

    public ByteBuffer setTreble(int off, int t) {
        // Writes bytes off+1 and off+2 first, then the top byte at off.
        setShort(off + 1, t);
        return setByte(off, t >> 16);
    }

    public ByteBuffer setInt(int off, int i) {
        // Writes the low half at off+2 first, then the high half at off.
        setShort(off + 2, i);
        return setShort(off, i >> 16);
    }

    public ByteBuffer setData(int off, byte[] b) {
        setLengthAtLeast(off + b.length);
        System.arraycopy(b, 0, this.data, off, b.length);
        return this;
    }

    public ByteBuffer setBuffer(int off, ByteBuffer b) {
        return setData(off, b.getData());
    }

    /**
     * Writes s and a terminating 0 byte at off.
     */
    public ByteBuffer setString(int off, String s) {
        // s must not be null here, unlike in appendString.
        byte[] b = toBytes(s);
        setData(off, b);
        return setByte(off + b.length, 0);
    }

    // editing

    /**
     * Drops the first n bytes in place.
     */
    public ByteBuffer cutFirst(int n) {
        // Dropping more than length bytes empties the buffer; the capacity stays the same.
        n = Math.min(n, this.length);
        System.arraycopy(this.data, n, this.data, 0, this.length - n);
        this.length -= n;
        return this;
    }

    /**
     * Returns the index of the first occurrence of pattern, or -1.
     */
    public int findFirst(byte[] pattern) {
        // An empty pattern matches at 0, even in an empty buffer.
        for (int i = 0; i + pattern.length <= this.length; i++) {
            int j = 0;
            while (j < pattern.length && this.data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the bytes from..to-1 to 0.
     */
    public void clearBytes(int from, int to) {
        // Neither grows the buffer nor changes length. from and to must lie inside the array.
        for (int i = from; i < to; i++) {
            this.data[i] = 0;
        }
    }

    /**
     * CRC-16 with polynomial 0x1021 and start value 0 over n bytes from off.
     */
    public short crc16(int off, int n) {
        // This is the CRC-16/XMODEM variant, with no reflection and no final XOR; "123456789"
        // gives 0x31C3.
        int crc = 0;
        for (int i = off; i < off + n; i++) {
            crc ^= (this.data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Bits above 16 build up in crc, but they never reach the low 16 bits that the
                // test and the cast use.
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }

    /**
     * Prints the buffer as hex, 16 bytes a line.
     */
    public void dumpOut() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.length; i++) {
            String hex = Integer.toHexString(this.data[i] & 0xFF);
            // Pads to two digits: 0x0A prints as "0a". println ends a final line that is shorter
            // than 16 bytes.
            sb.append(hex.length() < 2 ? "0" + hex : hex).append(((i % 16) == 15) ? "\n" : " ");
        }
        System.out.println(sb.toString());
    }

    private static byte[] toBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    private String toString(int off, int n) {
        char[] c = new char[n];
        for (int i = 0; i < n; i++) {
            // The mask maps bytes 0x80–0xFF to U+0080–U+00FF, the reverse of toBytes.
            c[i] = (char) (this.data[off + i] & 0xFF);
        }
        return new String(c);
    }
}
