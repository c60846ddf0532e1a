/*
 * Models the connection-setup packet exchanged before a sync. getInitPacket and getAbortPacket
 * build outgoing packets. toBuffer lays a packet out as type, flags, four version digits and a
 * baud-rate int at offset 6, and fromBuffer reads that same layout back into the fields.
 */
package ctag.pilot.hotsync;

import ctag.types.ByteBuffer;

/**
 * Protocol Layer3 -Package
 */

class CMPPacket {
    byte type;// Packet Type
    byte flags;// Flags
    int commVersion;// Communications Version (bcd)
    int baudRate;// Baud Rate

    // Konstanten
    public static final byte CMP_WAKEUP = (byte) 1; // Type-Konstanten
    public static final byte CMP_INIT = (byte) 2;
    public static final byte CMP_ABORT = (byte) 3;

    /**
     * CMPPacket constructor comment.
     */
    public CMPPacket() {
        super();
    }

    /**
     * Diagnostic output
     */

    public void dumpOut() {
        if (JSync.isDebug) {
            JSync.debugln("CMP: ");
            ByteBuffer buf = this.toBuffer();
            buf.dumpOut();
        }
    }

    public void fromBuffer(ByteBuffer bb)  {
        type = bb.getByte(0);
        flags = bb.getByte(1);
        // The four bytes are read as decimal digits, so bytes 1, 1, 0, 0 give 1*1000 + 1*100 =
        // 1100.
        commVersion = bb.getByte(2) * 1000 + bb.getByte(3) * 100 + bb.getByte(4) * 10 + bb.getByte(5);
        baudRate = bb.getInt(6);
    }

    /**
     * creates a CMP abort packet
     */

    public static CMPPacket getAbortPacket() {
        CMPPacket rv = new CMPPacket();
        rv.type = CMP_ABORT;
        rv.flags = (byte) 0x80;
        rv.commVersion = 0;
        rv.baudRate = 0;
        return rv;
    }

    /**
     * Erzeuge ein Packet fuer jeweiligen Baudrate
     */

    public static CMPPacket getInitPacket(int theBaudRate) {
        CMPPacket rv = new CMPPacket();
        rv.type = CMP_INIT;
        rv.flags = 0;
        rv.commVersion = 0;
        rv.baudRate = theBaudRate;
        // Flag 0x80 is set only for a rate other than 9600 or 0; for example, 57600 gives flags
        // 0x80, while 9600 leaves flags at 0.
        if (theBaudRate != 9600 && theBaudRate != 0) {
            rv.flags = (byte) 0x80;// Change Baud-Rate
        }
        return rv;
    }

    public ByteBuffer toBuffer() {
        ByteBuffer bb = new ByteBuffer(1);
        bb.setByte(0, type);
        bb.setByte(1, flags);
        // Bytes 2 to 5 are the fixed digits 1, 1, 0, 0, whatever commVersion holds.
        bb.setByte(2, (byte) 1);
        bb.setByte(3, (byte) 1);
        bb.setByte(4, (byte) 0);
        bb.setByte(5, (byte) 0);
        bb.setInt(6, baudRate);
        return bb;
    }
}
