/*
 * Sits above a Layer2 link and turns DLP packets into PADP packets and back, splitting outgoing
 * bodies over 1024 bytes into fragments and reassembling incoming fragments by offset. Before data
 * traffic, waitingForWakeup reads packets until a CMP wakeup arrives, and sendCmpInit answers with
 * an init packet and switches the port speed. The portIsOpen flag guards opening and closing;
 * sendPacket throws and startTickles does nothing while it is false. A TickleSender thread shares
 * the same Layer2 and is started and stopped through startTickles and stopTickles.
 */
package ctag.pilot.hotsync;

import ctag.types.ByteBuffer;

import java.io.IOException;

class Layer3 {
	private Layer2 layer2;
	private boolean portIsOpen = false;
	private TickleSender ts = null;
	/**
	 * CMP version taken from the last wakeup packet; it stays 0 until waitingForWakeup returns.
	 */
	private int commVersion = 0; 
	public Layer3(){
		layer2 = new Layer2();
	}
	/**
	 * Reads one PADP packet and throws if it holds CMP; flags other than FIRST plus LAST mean the
	 * body is only the first fragment, and its sizeOrOffset then holds the full DLP length.
	 */
	public DLPPacket getPacket() throws PilotDeadException, ProtocolStackException {
		DLPPacket dlpPkt = new DLPPacket();
		
		PADPPacket p = layer2.getPacket();
		if ( p.containsCmpPacket() ){
			JSync.debugln("PADP Packet contains a CMPPacket!");

			throw new ProtocolStackException("Receiving a CMP-Packet, but a DLP-Packet was expected!");
		}
		if ( p.flags != PADPPacket.PAD_HDR_FLAG_FIRST + PADPPacket.PAD_HDR_FLAG_LAST){
			PADPPacket curPacket;
			JSync.debugln("PADP Packet contains a DLPPacket-Fragment!");
			// more packets will follow, great ! 

			final int total = (p.sizeOrOffset + 1023) / 1024;
			// One slot per 1024-byte fragment, rounded up: a total of 2500 bytes gives
			// (2500+1023)/1024 = 3 slots, for offsets 0, 1024 and 2048.
			boolean[] steps = new boolean[total];
			for (int i= 0; i<total; i++) steps[i] = false;
			
			ByteBuffer trans = new ByteBuffer( p.sizeOrOffset / 2048 + 1);
			trans.setBuffer(0, p.getBody());
			steps[0] = true;
			// Reads middle fragments, flagged 0, until one arrives with any flag set; that packet
			// is taken as the final fragment below.
			do {
				curPacket = layer2.getPacket();
	
				if (curPacket.flags == 0 ){
					// second, normal packet
					int idx = fragmentIndex( curPacket, total);
					trans.setBuffer( curPacket.sizeOrOffset, curPacket.getBody());
					steps[idx] = true;
				}
				else {
					//last, or (impl. fault) first ?!?!
				}
			} while (curPacket.flags == 0 );
			// The final fragment is stored like the others; any slot still false after this means
			// a fragment was lost, and the check throws instead of parsing a buffer with gaps.
			int lastIdx = fragmentIndex( curPacket, total);
			trans.setBuffer( curPacket.sizeOrOffset, curPacket.getBody());
			steps[lastIdx] = true;
			for (int i= 0; i<total; i++) if (steps[i] == false) throw new ProtocolStackException("One or more DLP-Packet-Fragments not received!");

			// and now, re-set together the packet:
			dlpPkt.fromBuffer(trans);
		}
		else{
			JSync.debugln("PADP Packet contains a whole DLPPacket!");

			ByteBuffer bb = p.getBody();
			
			{
			if (bb == null) JSync.debug("BB ist null !!!"); // NO IDEA WHY ...
			dlpPkt.fromBuffer(bb);
			}
		}

		return dlpPkt;
	}
	/**
	 * Maps a byte offset to its slot by dividing by 1024, throwing if the slot lies outside 0 to
	 * total-1 so a bad offset cannot index past steps.
	 */
	private static int fragmentIndex(PADPPacket pkt, int total) throws ProtocolStackException {
		int idx = pkt.sizeOrOffset / 1024;
		if (idx < 0 || idx >= total) throw new ProtocolStackException("DLP-Packet-Fragment offset out of range!");
		return idx;
	}
	public boolean getPortIsOpen(){
		return portIsOpen;
	}
	public int getVersion(){
		return commVersion;
	}
	/**
	 * Clears the flag even when the port was never opened, so a second call does not close Layer2
	 * again.
	 */
	public void portClose(){
		if (portIsOpen) layer2.portClose(); 
		portIsOpen = false;
	}
	/**
	 * The flag is set only after Layer2 opens without throwing, so a failed open can be retried.
	 */
	public void portOpen( int port, int baud) throws IOException {
		if (!portIsOpen){
			layer2.portOpen( port, baud);
			portIsOpen = true;
		}
	}
	public void sendCmpInit(int baud) throws PilotDeadException, ProtocolStackException {
		final PADPPacket initPkt;
		CMPPacket cmpPkt = new CMPPacket();
		PADPPacket padpPkt = new PADPPacket();
		JSync.debugln("Sending CMP Init (changes baud) ...");
		initPkt = padpPkt.fromCMPPacket( cmpPkt.getInitPacket(baud) );
		// The init packet goes out before the local speed changes, so it travels at the rate in
		// use; a PilotDeadException from either step is reported as a ProtocolStackException.
		try {
			layer2.sendPacket(initPkt);
			layer2.portChangeBaud(baud);
		}
		catch (PilotDeadException exc){
			exc.printStackTrace();
			throw new ProtocolStackException("ERROR during sending CMP-Init.");
		}
		JSync.debugln("HotSync-Handshake: complete!");
	}
	public void sendPacket(DLPPacket packet) throws PilotDeadException, ProtocolStackException {
		int l;
		PADPPacket padpPkt;
		if (!portIsOpen) throw new ProtocolStackException("No connection to Pilot !!!");
		padpPkt = new PADPPacket();
		ByteBuffer bb = packet.toBuffer(); 
		// Bodies over 1024 bytes are split: the first fragment is flagged FIRST and carries the
		// total length, later ones are flagged 0 or LAST and carry their byte offset.
		if (bb.getLength() > 1024) {
			// really fragment the packet:
			JSync.debug("PADP Packet doesn\u00eft fit in one SLP Packet -> Building Fragments: ");
			l = 1024;
			int pos = 0;
			padpPkt.flags = PADPPacket.PAD_HDR_FLAG_FIRST;
			padpPkt.setBody( bb.getBuffer(pos, l));
			// Assigned after setBody, which sets sizeOrOffset to the body length; the first
			// fragment must carry the total length instead.
			padpPkt.sizeOrOffset = bb.getLength() & 0xFFFF;
			JSync.debug("*");
			layer2.sendPacket( padpPkt );
			pos += l;
			padpPkt.flags = 00;
			while ( pos < bb.getLength() ) {
				// The fragment that reaches the end is cut to the remaining bytes and flagged
				// LAST; 2500 bytes go out at offsets 0 (FIRST), 1024 (flag 0) and 2048 (LAST, 452
				// bytes).
				if (pos + l >= bb.getLength()){
					l = bb.getLength() - pos;
					padpPkt.flags = PADPPacket.PAD_HDR_FLAG_LAST;
					JSync.debug(new StringBuffer("last Fragment").append(pos).toString());
				}
				padpPkt.setBody( bb.getBuffer(pos, l));
				// Overrides the body length setBody just stored with this fragment's offset.
				padpPkt.sizeOrOffset = pos;
				pos += l;
				JSync.debug("*");
				layer2.sendPacket( padpPkt );
			}					

		}else{		
			JSync.debugln("PADP Packet fits in one SLP Packet");
			padpPkt.setBody( bb);
			layer2.sendPacket( padpPkt );
		}
		
	}
	public void startTickles(){
		// Starts a sender only while the port is open and no earlier sender is still alive, so a
		// live sender is never replaced.
		if (portIsOpen && (ts == null || !ts.isAlive())){
			ts = new TickleSender( layer2 );
			ts.start();
			JSync.debugln("After l3.stopTickles: ts.start" );
		}
	}
	public void stopTickles(){
		if ( ts != null && ts.isAlive()) {
			ts.requestStop();
			// Wait for commitment ...
			try {
				// Polls every 500 ms; the sender checks its stop flag between one-second sleeps,
				// so it ends after its current tickle send plus at most one more second.
				while (ts.isAlive()){
					Thread.currentThread().sleep(500);
				}
			} catch (InterruptedException exc1){
				// The sender may still run, so it is kept; startTickles starts no second one.
				Thread.currentThread().interrupt();
				return;
			}
			// Cleared only once the thread has ended, which lets startTickles create a new one.
			ts = null;
		}
		else return;
		JSync.debugln("After l3.stopTickles" );
	}
	public int waitingForWakeup() throws ProtocolStackException, PilotDeadException {
		CMPPacket cmpPkt = new CMPPacket();
		
		boolean loop = true;
		int errCount = 0;
		int deadCount = 0;
		JSync.debugln("Waiting for WAKEUP ...");
		// CMP packets of other types are skipped without counting; each non-CMP packet counts as
		// an error and the fifth throws, while the sixth PilotDeadException is rethrown. Neither
		// counter resets between packets.
		while( loop ){
			try {
				PADPPacket padpPkt = layer2.getPacket();
				if (padpPkt.containsCmpPacket()){
					cmpPkt.fromBuffer( padpPkt.getBody() );
					if (cmpPkt.type == CMPPacket.CMP_WAKEUP)
						loop =false;
				}else {
					errCount++;
					if (errCount >= 5){
						JSync.debugln("ERROR during waitingForWakeup().");
						throw new ProtocolStackException("5 ERRORs during waitingForWakeup().");
					}
				}
				
			} catch (PilotDeadException exc) {
				deadCount++;
				if (deadCount > 5) throw new PilotDeadException("PilotDead: 6 times during Wakeup.");
			}
		}

		commVersion = cmpPkt.commVersion;
		// The version is kept for getVersion, and masking returns the low 16 bits of the reported
		// baud rate as a non-negative value.
		return cmpPkt.baudRate & 0x0000FFFF;
	}
}
