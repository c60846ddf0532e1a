package ctag.pilot;

import ctag.types.ByteBuffer;

/**
 * **************************************************************************
 * Klasse : ToDoAppInfo
 * Package: ctag.pilot
 * <p/>
 * Datenhalter für die Informationen über die DLPToDoDBName
 * Datenbank eines Palm-Organizers. Repräsentiert einen AppInfo-Datenblock.
 * <p/>
 * ***************************************************************************
 */
public class ToDoAppInfo extends AppInfo {
    public void fromBuffer(ByteBuffer buffer) {
        super.fromBuffer(buffer);
    }

    public int getSortByPriority() {
        // Byte 2 of the block after the common AppInfo fields holds the priority sort setting.
        return this.rest.getByte(2);
    }

    public void setSortByPriority(int i) {
        // Only the low byte of i is kept.
        this.rest.setByte(2, (byte) (i & 0xff));
    }
}
