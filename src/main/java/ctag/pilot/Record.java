/*
 * Represents one data record, keeping five attribute flags as booleans plus a category. It
 * converts them to and from the file's eight-byte list entry and a sync layout. getFlags and
 * setFlags translate between the booleans and the constant bit values, and both layouts go through
 * them.
 */
package ctag.pilot;

import ctag.types.ByteBuffer;

/**
 * **************************************************************************
 * Klasse : Record
 * Package: ctag.pilot
 * <p/>
 * Repräsentation eines Records einer Datei eines Palm Organizers.
 * Records unterliegen der Endbenutzerbearbeitung.
 * <p/>
 * ***************************************************************************
 */
public class Record extends RecResBase {
    public static final int dlpRecAttrDeleted = 0x80;
    public static final int dlpRecAttrDirty = 0x40;
    public static final int dlpRecAttrBusy = 0x20;
    public static final int dlpRecAttrSecret = 0x10;
    public static final int dlpRecAttrArchived = 0x08;

    public short index;
    public byte category;
    public boolean deleted;
    public boolean modified;
    public boolean busy;
    public boolean secret;
    public boolean archived;
    byte attrs;

    // constructors
    public Record() {

    }

    /**
     * Copies index, category and flags as values but shares the source's buffer object, which
     * subclasses then parse.
     */
    public Record(Record record) {
        super(record);
        this.index = record.index;
        this.category = record.category;
        setFlags(record.getFlags());
        this.buffer = record.buffer;
    }

    public Record(ByteBuffer buffer) {
        fromBuffer(buffer);
    }

    /**
     * The entry holds a four-byte data offset, one attribute byte and a three-byte id. The high
     * nibble of the attribute byte holds the flags and the low nibble the category, so 0x43 gives
     * modified and category 3. Because 0x08 falls in the category nibble, archived stays false
     * here.
     */
    public void fromInfoBuffer(ByteBuffer infoBuf, int offset) {
        this.offset = infoBuf.getInt(offset + 0);
        this.attrs = infoBuf.getByte(offset + 4);
        this.id = infoBuf.getTreble(offset + 5);
        setFlags((byte) (this.attrs & 0xf0));
        this.category = (byte) (this.attrs & 0x0f);
    }

    /**
     * Reads the id (4 bytes), index (2), unsigned size (2), the flag byte and the category byte,
     * then copies the remaining data. size comes from this header, not from the length of the
     * copied data.
     */
    public void fromSyncBuffer(ByteBuffer buffer) {
        int offset = 0;
        this.id = buffer.getInt(offset);
        offset += 4;
        this.index = buffer.getShort(offset);
        offset += 2;
        this.size = buffer.getShort(offset) & 0xffff;
        offset += 2;
        setFlags(buffer.getByte(offset));
        offset += 1;
        this.category = buffer.getByte(offset);
        offset += 1;
        this.buffer.reset();
        this.buffer.appendData(buffer.getData(offset));
    }

    public byte getFlags() {
        byte flags = 0x00;
        if (this.deleted == true) {
            flags |= dlpRecAttrDeleted;
        }
        if (this.modified == true) {
            flags |= dlpRecAttrDirty;
        }
        if (this.busy == true) {
            flags |= dlpRecAttrBusy;
        }
        if (this.secret == true) {
            flags |= dlpRecAttrSecret;
        }
        if (this.archived == true) {
            flags |= dlpRecAttrArchived;
        }
        return flags;
    }

    public int getLength() {
        return this.buffer.getLength();
    }

    public boolean isArchived() {
        return this.archived;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setFlags(byte flags) {
        // Every call overwrites all five booleans; bits outside the five constants are ignored.
        this.deleted = (flags & dlpRecAttrDeleted) == dlpRecAttrDeleted;
        this.modified = (flags & dlpRecAttrDirty) == dlpRecAttrDirty;
        this.busy = (flags & dlpRecAttrBusy) == dlpRecAttrBusy;
        this.secret = (flags & dlpRecAttrSecret) == dlpRecAttrSecret;
        this.archived = (flags & dlpRecAttrArchived) == dlpRecAttrArchived;
    }

    /**
     * Returns a new buffer, sized by rec's page count, with rec appended; subclasses call it after
     * building their own layout.
     */
    protected ByteBuffer toBuffer(ByteBuffer rec) {
        ByteBuffer newrec = new ByteBuffer(rec.getPages());
        newrec.appendBuffer(rec);
        return newrec;
    }

    /**
     * Writes the attribute byte from the flag fields and the category, as fromInfoBuffer reads it.
     */
    public ByteBuffer toInfoBuffer() {
        ByteBuffer rec = new ByteBuffer(1);
        rec.appendInt(this.offset)
                .appendByte((getFlags() & 0xf0) | (this.category & 0x0f))
                .appendTreble(this.id);
        return rec;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("Record ; ");
        sb.append(this.index);
        sb.append(" ; ");
        sb.append(this.size);
        sb.append(" ; ");
        sb.append(this.category);
        sb.append(" ; ");
        sb.append(this.deleted);
        sb.append(" ; ");
        sb.append(this.modified);
        sb.append(" ; ");
        sb.append(this.busy);
        sb.append(" ; ");
        sb.append(this.secret);
        sb.append(" ; ");
        sb.append(this.archived);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Writes the id, the full flag byte and the category ahead of rec, without the index and size
     * fields that fromSyncBuffer reads.
     */
    protected ByteBuffer toSyncBuffer(ByteBuffer rec) {
        ByteBuffer newrec = new ByteBuffer(1);
        newrec.appendInt(this.id)
                .appendByte(getFlags())
                .appendByte(this.category)
                .appendBuffer(rec);
        return newrec;
    }
}
