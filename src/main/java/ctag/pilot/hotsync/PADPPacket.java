/*
 * Models a PADP packet: a 4-byte header of type, flags and a 16-bit size or offset, followed by an
 * optional body. fromBuffer decodes received bytes and toBuffer encodes them in the same order,
 * while fromCMPPacket, getAbortPacket and getAcknowledge build whole-packet, abort and reply
 * packets. Layer3 reads and sets the FIRST and LAST flags and sizeOrOffset to split and rejoin
 * long bodies.
 */
package ctag.pilot.hotsync;

import ctag.types.ByteBuffer;

class PADPPacket {
    
    // some Port-Data transaction type like PAD_Data, PAD_Ack etc.
	byte type = PAD_DATA;
	
	// some other Port-Data flag like for example PAD_Hdr_Flag_Last
	byte flags = PAD_HDR_FLAG_FIRST + PAD_HDR_FLAG_LAST;
	
	// offset of Port-Data-Packet
	public int sizeOrOffset = 0;
    public final static int HEADER_SIZEINBYTES = 4;
    
	public final static byte PAD_DATA = (byte) 0x01;       // packet carries data
    public final static byte PAD_ACK  = (byte) 0x02;      // packet is an ACK
    public final static byte PAD_TICKLE = (byte) 0x04;    // packet is a tickle
    public final static byte PAD_ABORT = (byte) 0x08;     // abort the transfer
    
    public final static byte PAD_HDR_FLAG_FIRST = (byte) 0x80;
    public final static byte PAD_HDR_FLAG_LAST = (byte) 0x40;
    
    ByteBuffer bodyPacket = null;
    
    
    
    public boolean containsCmpPacket(){
    	if ( bodyPacket == null ){
    		return false;
    	} 
    	else {
			// The first body byte, read unsigned, below 0x10 marks a CMP packet; a null body, as
			// on an acknowledge, never does.
			if ( (bodyPacket.getByte(0) & 0x00FF ) < 0x0010 ){
				return true;
			}
			else {
				return false;
			}
    	}
    }

    public void dumpOut() {
    	if ( JSync.isDebug ){
	    	JSync.debugln("PADP: ");
	
	    	ByteBuffer bb = toBuffer();
	    	bb.dumpOut();
    	}
    }
    
    public void fromBuffer( ByteBuffer bb ){
    	type 	= bb.getByte( 0);
    	flags 	= bb.getByte( 1);
    	// Masked so sizes and offsets from 32768 to 65535 stay positive.
    	sizeOrOffset 	= bb.getShort( 2) & 0x00FFFF;
    	// Acknowledge packets are decoded header-only and keep a null body.
    	if ( !this.isAcknoledge()) {
    		bodyPacket = bb.getBuffer( HEADER_SIZEINBYTES, bb.getLength() - HEADER_SIZEINBYTES); 
    	}
    	else {
    		bodyPacket = null;
    	}
    }

    public PADPPacket fromCMPPacket( CMPPacket cppkt){
		type = PAD_DATA;
		flags = (byte)(PAD_HDR_FLAG_FIRST + PAD_HDR_FLAG_LAST);
		sizeOrOffset = 10;
		bodyPacket = cppkt.toBuffer();
		return this;
    }
    
    public static PADPPacket getAbortPacket(){
    	PADPPacket padpPkt = new PADPPacket();
    	padpPkt.type = PAD_ABORT;
    	padpPkt.flags = (byte)(PAD_HDR_FLAG_FIRST + PAD_HDR_FLAG_LAST);
    	padpPkt.sizeOrOffset = 10;
    	return padpPkt;
    }

    /**
     * The reply echoes this packet's flags and sizeOrOffset and carries no body.
     */
    public PADPPacket getAcknowledge(){
    	PADPPacket padpPkt = new PADPPacket();
    	padpPkt.type = PAD_ACK;
    	padpPkt.flags = flags;
    	padpPkt.sizeOrOffset = sizeOrOffset;
    	padpPkt.bodyPacket = null;
    	return padpPkt;
    }
    
    public ByteBuffer getBody(){
    	return bodyPacket;
    }
    public boolean isAcknoledge(){
    	if (type == PAD_ACK) return true; else return false;
    }
    public boolean isTickle(){
    	if (type == PAD_TICKLE) return true;
    	else return false;
    }
    /**
     * Also replaces sizeOrOffset with the body length, so a caller that needs an offset or total
     * must assign it afterwards.
     */
    public void setBody(ByteBuffer bb){
    	 bodyPacket = bb;
    	 sizeOrOffset = bb.getLength();
    }
    public ByteBuffer toBuffer(){
	    	ByteBuffer bb = new ByteBuffer(1);
	    	bb.appendByte(type).
	    	   appendByte(flags).
	    	   appendShort(sizeOrOffset);
	    	// A null body is left out, giving a 4-byte packet.
	    	if (bodyPacket != null) bb.appendBuffer(bodyPacket);
	    	return bb; 
    }
}
