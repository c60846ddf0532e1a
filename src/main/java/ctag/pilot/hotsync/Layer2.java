/*
 * Adds PADP-level reliability on top of Layer1's SLP frames. sendPacket wraps a PADPPacket in an
 * SLP frame, sends it and waits for a matching acknowledge, resending the same frame up to
 * SEND_RETRIES times. getPacket returns the next non-tickle packet and acknowledges any data
 * packet it receives. Tickle packets are skipped on both paths, and the port must be opened with
 * portOpen before either direction is used.
 */
package ctag.pilot.hotsync;

import java.io.IOException;

/**
 * Protocol-Layer responsible for reliable transmission
 * implements PADP
 */

class Layer2 {
    private Layer1 layer1;
    static final int SEND_RETRIES = 5;

    /**
     * Layer2 constructor comment.
     */
    public Layer2() {
        super();
        this.layer1 = new Layer1();
    }

    private boolean getAcknowledge(PADPPacket sent) throws PilotDeadException {
        SLPPacket slp;

//Take Slp-Packets until one is not a TICKLE

        PADPPacket rv = new PADPPacket();
        do {
            try {
                slp = layer1.getPacket();
            } catch (TimeOutException e) {
                e.printStackTrace();
                throw new PilotDeadException("No acknoledge from pilot received!");
            }
            rv.fromBuffer(slp.getBody());
        } while (rv.isTickle());
        // An acknowledge counts only when its flags and sizeOrOffset equal those of the packet
        // sent. Otherwise both packets are dumped with debug output forced on, debug is then
        // switched off whatever it was before, and false is returned so the caller may resend.
        if ((rv.isAcknoledge() && (rv.flags == sent.flags) && (rv.sizeOrOffset == sent.sizeOrOffset))) {
            JSync.debugln("- Acknoledged! ");
            return true;
        } else {
            JSync.isDebug = true;
                JSync.debugln("Acknoledge-Packet: ");
                rv.dumpOut();
                JSync.debugln("Packet: ");
                sent.dumpOut();
                JSync.isDebug = false;
        }
        return false;
    }

    public PADPPacket getPacket() throws PilotDeadException {

        SLPPacket slp = null;
        PADPPacket padp = new PADPPacket();

//Take Slp-Packets until one is not a TICKLE

        do {
            try {
                slp = layer1.getPacket();
            } catch (TimeOutException e1) {
                throw new PilotDeadException("layer2.getPacket(): Timeout in Layer1");
            }
            JSync.debugln("layer2.getPacket():SLPPacket received!");
            padp.fromBuffer(slp.getBody());
            JSync.debugln("SLP Packet -> PADP Packet (transformed) ");
        } while (padp.isTickle());
        // Acknowledges are returned without a reply; any other packet is acknowledged using the
        // transId of the frame it arrived in.
        if (!padp.isAcknoledge()) {
            JSync.debugln("");
            JSync.debugln("Sending a Acknoledge : ");
            sendAcknowledge(padp, slp.transId);
        }
        return padp;
    }

    public void portChangeBaud(int baud) throws PilotDeadException {
        layer1.portChangeBaud(baud);
    }

    public void portClose() {
        layer1.portClose();
    }

    public void portOpen(int port, int Rate) throws IOException {
        layer1.portOpen(port, Rate);
    }

    private void sendAcknowledge(PADPPacket ackowledged, int transID) throws PilotDeadException {
        SLPPacket ack = new SLPPacket();

        ack.setBody(ackowledged.getAcknowledge().toBuffer());
        ack.transId = transID;
        // Both checksums are calculated after the body and transId are set, as the last step
        // before sending.
        ack.checkSum = ack.calcHeaderCheckSum();
        ack.crcCheckSum = ack.calcCrcCheckSum();
        layer1.sendPacket(ack);
        JSync.debugln("Acknoledge send!");
    }

    /**
     * Write all PADP packets , get Acknowledges
     */

    public void sendPacket(PADPPacket p) throws ProtocolStackException, PilotDeadException {
        JSync.debug("PADP Packet -> SLPPacket ");
        int retries = SEND_RETRIES;
        boolean acknoledged = false;
        // The transaction id advances once per packet, before the retry loop, so every resend
        // repeats the same frame.
        SLPPacket.nextTransID();
        SLPPacket sendSlp = new SLPPacket();
        sendSlp.setBody(p.toBuffer());
        sendSlp.checkSum = sendSlp.calcHeaderCheckSum();
        sendSlp.crcCheckSum = sendSlp.calcCrcCheckSum();
        JSync.debugln("(transformed)");
        
        //Send until (Acknoledge | retries = 0)

        JSync.debugln(" Sending SLP-Packet and waiting for Acknowledge!");
        // Only a mismatched acknowledge leads to a resend; a timeout in getAcknowledge throws
        // PilotDeadException straight out of this method. With 5 retries, an acknowledge on the
        // third send leaves retries at 2.
        do {
            layer1.sendPacket(sendSlp);
            acknoledged = getAcknowledge(p);
            retries--;
        } while (!acknoledged && (retries > 0));

        if (!acknoledged) {
            throw new ProtocolStackException("Layer2.sendPacket() No Acknowledge on packet!");
        }
    }

    /**
     * A tickle is sent once, with no acknowledge awaited and no new transaction id.
     */
    public void sendTickle() throws PilotDeadException {
        PADPPacket pdp = new PADPPacket();
        // Receivers skip tickles when they look for data or acks.
        pdp.type = PADPPacket.PAD_TICKLE;
        SLPPacket slpp = new SLPPacket();
        slpp.setBody(pdp.toBuffer());
        slpp.checkSum = slpp.calcHeaderCheckSum();
        slpp.crcCheckSum = slpp.calcCrcCheckSum();
        JSync.debugln("Sending PADP-Tickle.");
        layer1.sendPacket(slpp);
        return;
    }
}
