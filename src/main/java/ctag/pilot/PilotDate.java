/*
 * Holds a date and time as years since 1900, a zero-based month and byte-sized day, hour, minute
 * and second. It converts to and from an eight-byte layout, a packed 16-bit date and the ctag Date
 * type. fromBuffer mirrors toBuffer, fromShort mirrors toShort, and toCtagDate adds 1900 back to
 * the year.
 */
package ctag.pilot;

import ctag.types.ByteBuffer;
import ctag.types.Date;

/**
 * **************************************************************************
 * Klasse : PilotDate
 * Package: ctag.pilot
 * <p/>
 * Datum/Zeit-Struktur für die Dateiimport-Funktionen
 * von Palm-Organizern.
 * <p/>
 * ***************************************************************************
 */
public class PilotDate {
    public int year;
    public byte month;
    public byte day;
    public byte hour;
    public byte minute;
    public byte second;
    public byte unused;

    public PilotDate() {
        this.year = 0;
        this.month = 0;
        this.day = 0;
        this.hour = 0;
        this.minute = 0;
        this.second = 0;
        this.unused = 0;
    }

    /**
     * Reads the handheld's eight-byte layout: two-byte full year, then month (1-12), day, hour,
     * minute, second and a pad byte; year and month are kept from 1900 and 0-based.
     */
    public void fromBuffer(ByteBuffer buffer, int offset) {
        this.year = buffer.getShort(offset + 0) - 1900;
        this.month = (byte) (buffer.getByte(offset + 2) - 1);
        this.day = buffer.getByte(offset + 3);
        this.hour = buffer.getByte(offset + 4);
        this.minute = buffer.getByte(offset + 5);
        this.second = buffer.getByte(offset + 6);
        this.unused = buffer.getByte(offset + 7);
    }

    /**
     * Only year, month and day change; the time fields keep their current values.
     */
    public void fromCtagDate(Date date) {
        this.year = (short) date.getYear();
        this.month = (byte) date.getMonth();
        this.day = (byte) date.getDay();
    }

    /**
     * Unpacks the year from bits 9-15, counted from 1904, the month from bits 5-8 (1-12, stored
     * 0-based) and the day from bits 0-4, then clears the time. For example, 0xC02F gives packed
     * year 96, stored as 100, month 1, stored as 0, and day 15.
     */
    public void fromShort(short dt) {
        short y = 0;
        int m = 0;
        int d = 0;
        y = (short) ((dt & 0xfe00) >> 9);
        y += 4;
        this.year = y;
        m = (int) (dt >> 5 & 0xf);
        m--;
        this.month = (byte) m;
        d = (int) (dt & 0x1f);
        this.day = (byte) d;
        this.hour = 0;
        this.minute = 0;
        this.second = 0;
    }

    /**
     * Like fromCtagDate, it leaves hour, minute and second unchanged.
     */
    public void fromTime(int time) {
        Date date = new Date(time);
        this.year = (short) date.getYear();
        this.month = (byte) date.getMonth();
        this.day = (byte) date.getDay();
    }

    /**
     * Writes the layout fromBuffer reads, with the full year and the month 1-12.
     */
    public ByteBuffer toBuffer() {
        ByteBuffer buffer = new ByteBuffer(1);
        buffer.appendShort(this.year + 1900)
                .appendByte(this.month + 1)
                .appendByte(this.day)
                .appendByte(this.hour)
                .appendByte(this.minute)
                .appendByte(this.second)
                .appendByte(this.unused);
        return buffer;
    }

    public Date toCtagDate() {
        return new Date(this.year + 1900, this.month, this.day, this.hour, this.minute, this.second);
    }

    /**
     * Inverts fromShort: year minus 4 goes to bits 9-15, month plus 1 to bits 5-8 and the day,
     * masked to five bits, to bits 0-4. Year 100, month 0 and day 15 give 0xC02F.
     */
    public short toShort() {
        short d = 0;
        short m = 0;
        short y = 0;
        d = 0;
        y = (short) (y | ((this.year - 4) << 9));
        m = this.month;
        m++;
        y |= m << 5;
        d = this.day;
        d &= 0x1f;
        y |= d;
        return y;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("Date: ");
        sb.append(this.day);
        sb.append(".");
        sb.append(this.month + 1);
        sb.append(".");
        sb.append(this.year);
        sb.append("; ");
        sb.append("Time: ");
        sb.append(this.hour);
        sb.append(":");
        sb.append(this.minute);
        sb.append(":");
        sb.append(this.second);
        sb.append("]");
        return sb.toString();
    }
}
