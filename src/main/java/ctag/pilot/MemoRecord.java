/*
 * Holds a memo as one string read from offset 0 of the record's buffer, and rebuilds the bytes
 * from that string when it is written.
 */
package ctag.pilot;

import ctag.types.ByteBuffer;

/**
 * **************************************************************************
 * Klasse : MemoRecord
 * Package: ctag.pilot
 * <p/>
 * Repräsentiert einen Eintrag der DLPMemoDBName Datenbank
 * eines Palm-Organizers.
 * <p/>
 * ***************************************************************************
 */
public class MemoRecord extends Record {
    public String text;

    /**
     * Shares the source record's buffer and parses text from it only when isExpanded is true;
     * otherwise text stays null.
     */
    public MemoRecord(Record rec, boolean isExpanded) {
        super(rec);
        if (isExpanded) {
            this.text = this.buffer.getString(0);
        }
    }

    public void fromBuffer(ByteBuffer buffer) {
        super.fromBuffer(buffer);
        this.text = this.buffer.getString(0);
    }

    public ByteBuffer toBuffer() {
        // The bytes come from text alone, not from the stored buffer.
        ByteBuffer rec = new ByteBuffer(1);
        rec.appendString(this.text);
        return super.toBuffer(rec);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(" ; ");
        sb.append(this.text);
        return sb.toString();
    }
}
