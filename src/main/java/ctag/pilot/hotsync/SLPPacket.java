/*
 * Frames a body for the serial link: toBuffer writes three preamble bytes, a 7-byte header, the
 * body and a 16-bit CRC, while headerFromBuffer and bodyAndCrcFromBuffer decode the same layout in
 * two steps. A static counter shared by all instances supplies transaction ids, and static fields
 * keep the ports seen in the first decoded header.
 */
package ctag.pilot.hotsync;

import ctag.types.ByteBuffer;

class SLPPacket {

	byte destPort;
    byte srcPort;
    // type of Serial-Link-Protocol Packet: System, DLP, or Loopback test Packet
    byte type;
    short bodySize;
    int transId;
    byte checkSum;
    ByteBuffer bodyPacket = null;
    short crcCheckSum = 0;
    public final static int HEADER_SIZEINBYTES = 10;
   
    public final static byte PREAMBLE1 = (byte)0xBE;
    public final static byte PREAMBLE2 = (byte)0xEF;
    public final static byte PREAMBLE3 = (byte)0xED;
    public final static byte[] PREAMBLE = { PREAMBLE1, PREAMBLE2, PREAMBLE3 };

    public final static byte SLP_PKT_TYPE_SYSTEM   = (byte)0;
    public final static byte SLP_PKT_TYPE_PAD = (byte)2;
    public final static byte SLP_PKT_TYPE_LOOPBACKTEST = (byte)3;


	/**
	 * Shared by every packet; the constructor copies its current value, so callers advance it with
	 * nextTransID.
	 */
	private static int cTransId = 1;
	
	private static byte stDestPort = 3;
	private static byte stSrcPort = 3;
	private static boolean stPortIsSet = false;
	
	public SLPPacket(){
		destPort = 3;
		srcPort = 3;
		type = SLP_PKT_TYPE_PAD;
		bodySize = 0;
		transId = cTransId;
		checkSum = 0;
	}
	
	/**
	 * Needs bodySize from headerFromBuffer first; the CRC is read from the two bytes right after
	 * the body.
	 */
	public void bodyAndCrcFromBuffer( ByteBuffer bb, int idx ){
		bodyPacket = bb.getBuffer( idx, getBodySize());
		crcCheckSum = bb.getShort( idx + getBodySize());
	}

	/**
	 * Serializes the whole packet and runs crc16 over everything but the last two bytes, so the
	 * stored crcCheckSum never affects the result.
	 */
	public short calcCrcCheckSum(){
		ByteBuffer bb2 = toBuffer();
		return bb2.crc16( 0, bb2.getLength() - 2); 
	}

	/**
	 * Sums a fixed constant with the destination, source and type bytes, both bytes of bodySize
	 * and the low byte of transId, keeping only the low 8 bits.
	 */
	public byte calcHeaderCheckSum(){
		return (byte)(666 + 
			(this.destPort & 0x00FF) 
			 + (this.srcPort & 0x00FF)
			 + (this.type & 0x00FF)
			 + (this.bodySize & 0x00FF)
			 + (this.bodySize >> 8 & 0x00FF)
			 + (this.transId & 0x00FF ));
	}
	
	public void dumpOut() {
		if ( JSync.isDebug ){
	    	JSync.debugln("SLP: ");
	    	ByteBuffer bb = toBuffer();
	    	bb.dumpOut();
		}
    }

    public ByteBuffer getBody(){
    	return bodyPacket;
    }

    /**
     * Masks the signed short so lengths up to 65535 come back positive; a 40000-byte body stored
     * by setBody as -25536 reads back as 40000.
     */
    public int getBodySize(){
    	return bodySize & 0x0000FFFF;
    }
    
	/**
	 * idx points at the first preamble byte, so the header fields start three bytes in.
	 */
	public void headerFromBuffer( ByteBuffer bb, int idx ){
		int offs = idx;
		destPort 	= bb.getByte( offs + 3);
		srcPort 	= bb.getByte( offs + 4);
		type 		= bb.getByte( offs + 5);
		bodySize 	= bb.getShort( offs + 6);
		transId		= bb.getByte( offs + 8) & 0x000000FF;
		checkSum	= bb.getByte( offs + 9);
		
		if (!stPortIsSet) {
			stDestPort = destPort;
			stSrcPort = srcPort;
			stPortIsSet = true;
		}
	}
	
	public boolean isLoopBack(){
		if ((getBodySize() == 0) || (type == SLP_PKT_TYPE_LOOPBACKTEST)) return true;
		else return false;
	}
	
	public static void nextTransID(){
		cTransId++;
		// Keeps ids in 1 to 254: after 254 the counter wraps to 1, never reaching 0.
		if ( cTransId >= 255) {
			cTransId = 1;
		}
	}
	
	public void setBody(ByteBuffer bb){
		bodyPacket = bb;
		bodySize = (short)bb.getLength();
    }

	public ByteBuffer toBuffer(){
    	ByteBuffer bb = new ByteBuffer(1);
    	bb.appendData(PREAMBLE);
    	bb.appendByte(destPort).
    	   appendByte(srcPort).
    	   appendByte(type).
    	   appendShort(bodySize).
    	   appendByte(transId).
    	   appendByte(checkSum).
    	   appendBuffer(bodyPacket).
    	   appendShort(crcCheckSum);
    	
    	return bb;
    }
}
