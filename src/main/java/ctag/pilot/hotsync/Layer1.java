package ctag.pilot.hotsync;

import ctag.comm.BaseSerialPort;
import ctag.comm.SimpleSerialPort;
import ctag.comm.SimpleSerialPortx;
import ctag.config.Settings;
import ctag.types.ByteBuffer;

import java.io.IOException;

/**
 * Transport-layer of serial communication (SLP-Packages)
 */

class Layer1 {
    BaseSerialPort com_port;
    ByteBuffer byteB;

    public Layer1() {
        super();
        byteB = new ByteBuffer(2);
    }

    /**
     * Reads and cuts SLP packets from the port until a valid one arrives.
     * Possibility for Timeouts !
     */

    public SLPPacket getPacket() throws TimeOutException {
        // Loops until a packet passes both header and CRC checks and is not a loopback; only
        // portRead can leave the loop, by timing out.
        int startpos = -1;
        SLPPacket slp = null;

        //Read and cut Packets, until a good one was received

        JSync.debug("Reading new SLP " + byteB.getLength());

        while (slp == null) {

            //Reads in available data, or waits until program timeout. may throw TimeOutExeception

            portRead(10);
            JSync.debug("->" + byteB.getLength() + " ... ");

            //Search to Header-Start and erase

            if ((startpos = byteB.findFirst(SLPPacket.PREAMBLE)) == -1) {
                JSync.debugln("No PREAMBLE found!");
                //cut our buffer to Size=2 ->  [-32,80] valid rest pattern of main header if there's no PREAMBLE
                if (byteB.getLength() > 2)
                    byteB = byteB.cutFirst(byteB.getLength() - 2);
                // continue and wait for more
                continue;
            }

            //fill buffer to  cut fin first zero-bytes (optional?)

            byteB = byteB.cutFirst(startpos);
            // The preamble bytes are zeroed after the cut; the header checksum is computed over
            // the buffer in this state.
            byteB.clearBytes(0, 3);

            // read the rest Header of packet

            JSync.debug("Header ");
            // A body of n bytes then needs the header, n and 2 bytes in total, counting the CRC.
            portRead(SLPPacket.HEADER_SIZEINBYTES);
            JSync.debug(" ... ");
            slp = new SLPPacket();
            slp.headerFromBuffer(byteB, 0);

            //Check Header-CheckSum, if its errouneus discard whole packet

            if (slp.calcHeaderCheckSum() != slp.checkSum) {
                //Header Checksum not zero -> clear header and continue
                slp = null;
                // A bad header leaves the buffer unchanged, so the next pass searches it again
                // from its start.
                continue;
            }
            // read package body
            JSync.debug("Body ");
            portRead(SLPPacket.HEADER_SIZEINBYTES + slp.getBodySize() + 2); // byte for body and 2-byte CRC
            JSync.debug(" ... ");
            slp.bodyAndCrcFromBuffer(byteB, SLPPacket.HEADER_SIZEINBYTES); // crc is inside! dont care here 
            JSync.debugln("complete!");
            if (slp.calcCrcCheckSum() != slp.crcCheckSum) {
                slp.dumpOut();
                slp = null;
                JSync.debugln("Wrong CRC!");
                continue;
            }
            // Only a packet that passed both checks is removed from the buffer; bytes after it
            // stay for the next call.
            byteB = byteB.cutFirst(SLPPacket.HEADER_SIZEINBYTES + slp.getBodySize() + 2);

            //LoopBack - Packet? -> Ignore
            if (slp.isLoopBack()) {
                JSync.debugln("LoopBack -> Ignoring !!");
                slp = null;
            }
        }

        //return a good slp
        JSync.debug("Received ");
        slp.dumpOut();
        return slp;
    }

    /**
     * Sorgt fuer die Umschaltung der
     * Baud-Rate beider parteien
     */

    public void portChangeBaud(int baudRate) throws PilotDeadException {
        try {
            com_port.changeBaud(baudRate);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PilotDeadException("portChangeBaud.");
        }
    }

    /**
     * Close communication - port.
     */

    public void portClose() {
        try {
            com_port.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set port to use
     */

    public void portOpen(int port, int baudRate) throws IOException {
        // Serial port type 0 picks SimpleSerialPort; any other value picks the alternate
        // implementation.
        if (Settings.getSerialPortType() == 0)
            com_port = new SimpleSerialPort(port, baudRate);
        else
            com_port = new SimpleSerialPortx(port, baudRate);
        if (com_port == null)
            throw new IOException("null");
    }

    /**
     * Read-out the pending Bytes.
     * Wait maximum of 10 seconds for the given number of bytes to arrive
     * wait 25 ms, retry 400 times = 10 s
     * Possible Timeout !
     */

    private void portRead(int byteCount) throws TimeOutException {
        // byteCount is a total for the buffer, including bytes left from earlier reads, not a
        // count of new bytes.
        int bytesRead = byteB.getLength();
        int timeout = 400;
        while ((timeout > 0) && (bytesRead < byteCount)) {
            try {
                if (com_port.dataAvailable() > 0) {
                    while (com_port.dataAvailable() > 0) {
                        byteB.appendByte(com_port.readByte());
                        bytesRead++;
                    }
                } else {
                    // Only idle polls use up the budget: 400 × 25 ms = 10 s without data, so a
                    // slow but steady stream never times out.
                    timeout--;
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Exception e) {
                // Port read errors are printed and use up the timeout as idle polls do, so a port
                // that keeps failing times out.
                e.printStackTrace();
                timeout--;
            }
        }
        if (bytesRead < byteCount)
            throw new TimeOutException("[Layer1.portRead()]Not enough data from Buffer!");
    }

    /**
     * Send single byte
     */

    private void portWrite(byte b) throws PilotDeadException {
        try {
            com_port.writeByte(b);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PilotDeadException("portWrite.");
        }
    }

    /**
     * Send ByteBuffer
     */

    private void portWrite(ByteBuffer bb) throws PilotDeadException {
        try {
            com_port.writeData(bb.getData());
            com_port.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PilotDeadException("portWrite.");
        }
    }

    /**
     * sendPacket
     */

    public void sendPacket(SLPPacket slp) throws PilotDeadException {
        JSync.debug("Send ");
        slp.dumpOut();
        portWrite(slp.toBuffer());

    }
}
