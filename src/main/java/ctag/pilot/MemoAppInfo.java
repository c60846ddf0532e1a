package ctag.pilot;

import ctag.types.ByteBuffer;

/**
 * **************************************************************************
 * Klasse : MemoAppInfo
 * Package: ctag.pilot
 * <p/>
 * Datenhalten für die Informationen über die DLPMemoDBName
 * Datenbank eines Palm-Organizers. Repräsentiert einen AppInfo-Datenblock.
 * <p/>
 * ***************************************************************************
 */
public class MemoAppInfo extends AppInfo {
    public void fromBuffer(ByteBuffer buffer) {
        super.fromBuffer(buffer);
    }

    /**
     * Reads byte 2 of the block that follows the common AppInfo fields.
     */
    public int getSortByAlpha() {
        return this.rest.getByte(2);
    }

    public void setSortByAlpha(int i) {
        // Only the low byte of i is stored.
        this.rest.setByte(2, (byte) (i & 0xff));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("MemoAppInfo;");
        sb.append(this.cai.toString());
        sb.append(" ; ");
        sb.append(this.getSortByAlpha());
        sb.append("]");
        return sb.toString();
    }
}
