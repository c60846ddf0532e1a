/*
 * Holds the ROM version, locale and name returned by a system info request, read from fixed
 * offsets by fromBuffer.
 */
package ctag.pilot;

import ctag.types.ByteBuffer;

/**
 * **************************************************************************
 * Klasse : SysInfo
 * Package: ctag.pilot
 * <p/>
 * Repräsentiert den Rueckgabewert des CMD_READSYSINFO-Befehls.
 * <p/>
 * *****************************************************************************
 */
public class SysInfo {
    public long romVersion;
    public long locale;
    public String name;

    // Constructors
    public SysInfo() {
        this.romVersion = 0;
        this.locale = 0;
        this.name = null;
    }

    public SysInfo(SysInfo a) {
        this.romVersion = a.romVersion;
        this.locale = a.locale;
        // The copy needs a non-null name, since new String(null) throws a NullPointerException.
        this.name = new String(a.name);
    }

    /**
     * The ROM version is the int at offset 0 and the locale the int at offset 4. The short at
     * offset 9 is read and discarded, and the name starts at offset 10.
     */
    public void fromBuffer(ByteBuffer buffer) {
        int offset = 0;
        this.romVersion = buffer.getInt(offset + 0);
        this.locale = buffer.getInt(offset + 4);
        buffer.getShort(offset + 9);
        this.name = buffer.getString(offset + 10);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("SysInfo;");
        sb.append(this.romVersion);
        sb.append(";");
        sb.append(this.locale);
        sb.append(";");
        sb.append(this.name);
        sb.append("]");
        return sb.toString();
    }
}
