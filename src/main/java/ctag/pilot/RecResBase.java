/*
 * Common state of a record or resource: its id, file offset, size and a byte buffer of raw data.
 * Subclasses fill these from the entry list after the file header through fromInfoBuffer.
 */
package ctag.pilot;

import ctag.types.ByteBuffer;

/**
 * **************************************************************************
 * Klasse : RecResBase
 * Package: ctag.pilot
 * <p/>
 * Base Class (Abstract) for Record and Resources.
 * <p/>
 * ***************************************************************************
 */
public abstract class RecResBase {
    int id;
    int offset;     //  Offset of this Record/Resource

    int size;       //  Size of this Record/Resource
    ByteBuffer buffer = new ByteBuffer(1);

    // constructors
    public RecResBase() {

    }

    /**
     * Shares the other entry's buffer object instead of copying its bytes, so changes made through
     * either one show in both.
     */
    public RecResBase(RecResBase other) {
        this.id = other.id;
        this.offset = other.offset;
        this.size = other.size;
        this.buffer = other.buffer;
    }

    /**
     * Replaces this entry's bytes with the given buffer's data from offset 0, then sets size to
     * the new length.
     */
    public void fromBuffer(ByteBuffer buffer) {
        int offset = 0;
        this.buffer.reset();
        this.buffer.appendData(buffer.getData(offset));
        this.size = this.buffer.getLength();
    }

    public abstract void fromInfoBuffer(ByteBuffer infoBuffer, int offset);

    public int getId() {
        return this.id;
    }

    public int getSize() {
        return (this.size);
    }

    public void setId(int newid) {
        this.id = newid;
    }

    public ByteBuffer toBuffer() {
        ByteBuffer newbuffer = new ByteBuffer(this.buffer.getPages());
        newbuffer.appendBuffer(this.buffer);
        return newbuffer;
    }
}
