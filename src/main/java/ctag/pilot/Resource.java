package ctag.pilot;

import ctag.types.ByteBuffer;

/**
 * **************************************************************************
 * Klasse : Resource
 * Package: ctag.pilot
 * <p/>
 * Repräsentation von Resourcen einer Datei eines Palm Organizers.
 * Resourcen sind nur System-Betreiberrelevant. Sie enthalten z.B.
 * Programmcode.
 * <p/>
 * ***************************************************************************
 */
public class Resource extends RecResBase {
    int type;

    /**
     * Ten-byte entry: four-byte type, two-byte id, four-byte offset.
     */
    public void fromInfoBuffer(ByteBuffer infoBuffer, int offset) {
        this.type = infoBuffer.getInt(offset + 0);
        this.id = infoBuffer.getShort(offset + 4) & 0xffff;
        this.offset = infoBuffer.getInt(offset + 6);
    }

    public void fromSyncBuffer(ByteBuffer buffer) {
        int offset = 0;
        this.type = buffer.getInt(offset);
        offset += 4;
        this.id = buffer.getShort(offset) & 0xffff;
        // Advances four bytes past a two-byte id, so two bytes are skipped before the size.
        offset += 4;
        this.size = buffer.getShort(offset) & 0xffff;
        offset += 2;
        this.buffer.reset();
        this.buffer.appendData(buffer.getData(offset));
    }

    /**
     * Get the Type of this resource.
     *
     * @return Type of this resource
     */
    public int getType() {
        return this.type;
    }

    /**
     * Must stay ten bytes to match PI_RESOURCE_ENT_SIZE.
     */
    public ByteBuffer toInfoBuffer() {
        ByteBuffer rec = new ByteBuffer(1);
        rec.appendInt(this.type)
                .appendShort(this.id)
                .appendInt(this.offset);
        return rec;
    }
}
