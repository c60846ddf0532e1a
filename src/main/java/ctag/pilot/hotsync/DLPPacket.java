/*
 * Holds one DLP command or response. The constructor derives the argument-size fields from the
 * data length. toBuffer writes id, argc, an error code only when id has bit 0x80, the argument id,
 * a one-byte or padded two-byte size and the data, and fromBuffer parses that same layout. When
 * the error code read is nonzero or argc is not positive, no argument is parsed, so argData stays
 * as it was (null on a fresh packet) and getBody can return null.
 */
package ctag.pilot.hotsync;

import ctag.types.ByteBuffer;

/**
 * holds the Parameters and Data of a DLPFunction
 */
class DLPPacket {
    protected byte id; // command ID
    protected byte argc; // #args to follow
    protected short errorCode; // if errorbit is set in 'id'
    protected byte argID; // ID of argument to follow
    protected int argSizeS; // small arg size (1B)
    protected int argSizeB; // big arg size (2B)
    protected ByteBuffer argData; // ByteBuffer which holds argument Data

    /**
     * DLPPacket constructor comment.
     */
    public DLPPacket() {
        super();
    }

    public DLPPacket(byte id, byte argc, short errorCode, byte argID, ByteBuffer argData) {
        this.id = id;
        this.argc = argc;
        // The error code is kept only when id has bit 0x80; otherwise it is forced to 0, matching
        // toBuffer, which writes it only under the same test.
        if ((this.id & 0x80) == 0x80) {
// argc and erroc are present
            this.errorCode = errorCode;
        } else {
            this.errorCode = 0;
        }
        this.argID = argID;
        if (argData != null) {
            // Lengths up to 255 fit the one-byte size. From 256 on, for example with 300 bytes,
            // argSizeB is 300 and argID gains bit 0x80, which isSmallArg and toBuffer use to
            // choose the big form.
            if (argData.getLength() < 256) {
                argSizeS = argData.getLength();
                argSizeB = 0;
            } else {
                argSizeS = 0;
                argSizeB = argData.getLength();
                this.argID |= 0x80; //? teil der ID ?
            }
        } else {
            argSizeB = 0;
            argSizeS = 0;
        }
        this.argData = argData;
    }
    public void dumpOut() {
        if (JSync.isDebug){
            JSync.debugln("DLP: ");
            JSync.debugln("len = "+this.toBuffer().getLength());
            ByteBuffer buf = this.toBuffer();
            buf.dumpOut();
        }
        JSync.debug("Bodysize set= ");
        if (this.isSmallArg()) {
            JSync.debug(argSizeS +"small");
        } else {
            JSync.debug(argSizeB +"big");
        }
                JSync.debug("; real="+(this.getBody() == null ? 0 : this.getBody().getLength()));
        JSync.debugln("");
    }

    /**
     * HotSync-Response-Packets are of a special form.
     * They have a bit differently arranged header, to save some bytes
     */

    public void fromBuffer(ByteBuffer bb) {
        int readpos = 0;

        id = bb.getByte(readpos);
        readpos++;
        argc = bb.getByte(readpos);
        readpos++;
        if ((id & 0x80) == 0x80) {
// argc and erroc are present
            errorCode = bb.getShort(readpos);
            readpos += 2;
            JSync.debugln("errorCode read "+errorCode);
        }
        // The argument is skipped on an error reply, and also when argc says no argument follows.
        if (((errorCode == 0) && (argc > 0))) {
            argID = bb.getByte(readpos);
            readpos++;
            if ((argID & 0x80) == 0) {
// small header
                argSizeS = bb.getByte(readpos) & 0xFF;
                readpos++;
                JSync.debugln("small header : bytes="+argSizeS+" readpos:"+readpos);
                argData = bb.getBuffer(readpos, argSizeS);

            } else {
                // Skips one pad byte: a big header is argID, pad, then a two-byte size, so the
                // data starts three bytes after argID.
                readpos++;
// big header
                argSizeB = bb.getShort(readpos) & 0xFFFF;
                readpos += 2;
                JSync.debugln("big header : bytes="+argSizeB);
                argData = bb.getBuffer(readpos, argSizeB);
                }
        }
        if (argData == null) JSync.debugln("argData == null!!");
    }

    public ByteBuffer getBody(){
        return argData;
    }
    
    public int getErrorCode(){
        return errorCode;
    }
    
    public boolean isEndOfSynResponse() {
        // True only when every bit of 0xAF is set in id, e.g. for 0xAF or 0xFF, but not for 0x2F.
        if ((id & 0xAF) == 0xAF) return true;
        return false;
    }    

    public boolean isSmallArg(){
     if ((argID & 0x80) == 0) return true;
     return false;
    }

    public ByteBuffer toBuffer() {
     ByteBuffer bb;

    if (!isSmallArg())
        bb = new ByteBuffer(  (argSizeB/2048)+1);
    else
           bb = new ByteBuffer(1);

        bb.appendByte(id).appendByte(argc);
        if ((id & 0x80) != 0) {
            bb.appendShort(errorCode);
        }
        bb.appendByte(argID);
        if (isSmallArg()) {
            bb.appendByte(argSizeS);
        } else
                bb.appendByte((byte)0).appendShort(argSizeB);
               
        bb.appendBuffer(argData);
        return bb;
    }
}
