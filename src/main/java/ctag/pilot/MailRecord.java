/*
 * Models one mail entry: the constructor unpacks a packed date, an hour, a minute, a flag byte and
 * eight strings from the record's byte buffer, and toBuffer packs the same fields back in the same
 * order. The flag byte holds addressing and priority as two-bit fields plus four single-bit
 * options, and each accessor pair reads or writes only its own bits. Parsing happens only when the
 * caller passes isExpanded; otherwise the strings stay null and the date stays zero.
 */
package ctag.pilot;

import ctag.types.ByteBuffer;

/**
 * **************************************************************************
 * Klasse : MailRecord
 * Package: ctag.pilot
 * <p/>
 * Repräsentiert einen Eintrag der DLPMailDBName Datenbank
 * eines Palm-Organizers.
 * <p/>
 * ***************************************************************************
 */
public class MailRecord extends Record {
    public PilotDate date = new PilotDate();
    public int flags;
    public String subject;
    public String from;
    public String to;
    public String cc;
    public String bcc;
    public String replyTo;
    public String sentTo;
    public String body;

    /**
     * Copies the base record and shares its buffer. When isExpanded is true it walks that buffer:
     * bytes 0-1 hold the packed date, byte 2 the hour, byte 3 the minute and byte 4 the flags.
     * Byte 5 is skipped, and the strings start at 6 in the order subject, from, to, cc, bcc,
     * replyTo, sentTo, body.
     */
    public MailRecord(Record rec, boolean isExpanded) {
        super(rec);
        if (isExpanded) {
            this.date.fromShort(this.buffer.getShort(0));
            this.date.hour = this.buffer.getByte(2);
            this.date.minute = this.buffer.getByte(3);
            this.flags = this.buffer.getByte(4);
            int offset = 6;
            int remaining = this.buffer.getLength() - 6;
            // A zero byte at the cursor means an empty field, which stays null; otherwise the
            // string is read and the cursor moves past its characters. Either way the following
            // increment steps over one terminator byte, so with subject "Hi" at offset 6 the from
            // field is read at offset 9.
            if (this.buffer.getByte(offset) != 0) {
                this.subject = this.buffer.getString(offset);
                offset += this.subject.length();
                remaining = remaining - this.subject.length();
            }
            offset++;
            remaining--;
            if (this.buffer.getByte(offset) != 0) {
                this.from = this.buffer.getString(offset);
                offset += this.from.length();
                remaining = remaining - this.from.length();
            }
            offset++;
            remaining--;
            if (this.buffer.getByte(offset) != 0) {
                this.to = this.buffer.getString(offset);
                offset += this.to.length();
                remaining = remaining - this.to.length();
            }
            offset++;
            remaining--;
            if (this.buffer.getByte(offset) != 0) {
                this.cc = this.buffer.getString(offset);
                offset += this.cc.length();
                remaining = remaining - this.cc.length();
            }
            offset++;
            remaining--;
            if (this.buffer.getByte(offset) != 0) {
                this.bcc = this.buffer.getString(offset);
                offset += this.bcc.length();
                remaining = remaining - this.bcc.length();
            }
            offset++;
            remaining--;
            if (this.buffer.getByte(offset) != 0) {
                this.replyTo = this.buffer.getString(offset);
                offset += this.replyTo.length();
                remaining = remaining - this.replyTo.length();
            }
            offset++;
            remaining--;
            if (this.buffer.getByte(offset) != 0) {
                this.sentTo = this.buffer.getString(offset);
                offset += this.sentTo.length();
                remaining = remaining - this.sentTo.length();
            }
            offset++;
            remaining--;
            if (this.buffer.getByte(offset) != 0) {
                this.body = this.buffer.getString(offset);
                offset += this.body.length();
                remaining = remaining - this.body.length();
            }
            offset++;
            remaining--;
        }
    }

    public MailRecord(ByteBuffer buffer) {
        super(buffer);
    }

    public int getAddressing() {
        // Addressing is bits 0-1; with flags 0x96 (0x80 + 0x10 + 0x04 + 0x02) this returns 2.
        return this.flags & 0x03;
    }

    public int getPriority() {
        // Priority is bits 2-3 shifted down; with flags 0x96 this returns 1.
        return (this.flags & 0x0c) >> 2;
    }

    public boolean isConfirmDelivery() {
        return (this.flags & 0x10) != 0;
    }

    public boolean isConfirmRead() {
        return (this.flags & 0x20) != 0;
    }

    public boolean isRead() {
        return (this.flags & 0x80) != 0;
    }

    public boolean isSignature() {
        return (this.flags & 0x40) != 0;
    }

    public void setAddressing(int ia) {
        // Keeps every other bit and stores only the low two bits of ia, so setAddressing(5) stores
        // 1.
        this.flags = (this.flags & ~0x03) | (ia & 0x03);
    }

    public void setConfirmDelivery(boolean b) {
        if (b) {
            this.flags |= 0x10;
        } else {
            this.flags &= ~0x10;
        }
    }

    public void setConfirmRead(boolean b) {
        if (b) {
            this.flags |= 0x20;
        } else {
            this.flags &= ~0x20;
        }
    }

    public void setPriority(int i) {
        // Only the low two bits of i are kept and shifted into bits 2-3; setPriority(3) sets 0x0c,
        // and setPriority(4) clears both bits.
        this.flags = (this.flags & ~0x0c) | ((i & 0x03) << 2);
    }

    public void setRead(boolean b) {
        if (b) {
            this.flags |= 0x80;
        } else {
            this.flags &= ~0x80;
        }
    }

    public void setSignature(boolean b) {
        if (b) {
            this.flags |= 0x40;
        } else {
            this.flags &= ~0x40;
        }
    }

    /**
     * Writes the layout the expanding constructor reads, with a zero byte at offset 5. It then
     * hands the result to Record.toBuffer, which returns it copied into a new buffer.
     */
    public ByteBuffer toBuffer() {
        ByteBuffer rec = new ByteBuffer(1);
        rec.appendShort(this.date.toShort())
                .appendByte(this.date.hour)
                .appendByte(this.date.minute)
                .appendByte(this.flags)
                .appendByte(0)
                .appendString(this.subject)
                .appendString(this.from)
                .appendString(this.to)
                .appendString(this.cc)
                .appendString(this.bcc)
                .appendString(this.replyTo)
                .appendString(this.sentTo)
                .appendString(this.body);
        return super.toBuffer(rec);
    }
}
