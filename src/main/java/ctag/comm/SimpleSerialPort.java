/*
 * Opens a numbered serial port through jSerialComm and adapts it to BaseSerialPort. The
 * constructor builds the operating system's port name, sets 8 data bits, no parity, 1 stop bit,
 * the flow control and the timeouts, and then opens the port. The read and write methods turn the
 * library's short counts and false results into IOException. Subclasses choose the flow control
 * through the protected constructor.
 */
package ctag.comm;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

/**
 * Serial port number port (/dev/ttyS&lt;port&gt;, COM&lt;port+1&gt; on Windows)
 * at 8 data bits, no parity and 1 stop bit, through jSerialComm.
 */
public class SimpleSerialPort extends BaseSerialPort {
	private SerialPort port;
	/**
	 * Reused as the one-byte target of every readByte call, so reading allocates nothing.
	 */
	private byte[] one = new byte[1];

	public SimpleSerialPort(int port, int baudRate) throws IOException {
		// Flow control is off here; SimpleSerialPortx passes RTS/CTS instead.
		this(port, baudRate, SerialPort.FLOW_CONTROL_DISABLED);
	}

	protected SimpleSerialPort(int portNo, int baudRate, int flowControl) throws IOException {
		// Port number 0 becomes COM1 on Windows and /dev/ttyS0 elsewhere, so Windows names are
		// shifted up by one.
		String name = System.getProperty("os.name").startsWith("Windows")
			? "COM" + (portNo + 1) : "/dev/ttyS" + portNo;
		try {
			port = SerialPort.getCommPort(name);
		} catch (Exception e) {
			throw new IOException("No serial port " + name + ": " + e.getMessage());
		}
		port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		port.setFlowControl(flowControl);
		// A read waits at most 1000 ms, so readByte throws IOException when no byte arrives within
		// a second. A write timeout of 0 lets a write block until it is done.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 1000, 0);
		if (!port.openPort())
			throw new IOException("Cannot open serial port " + name);
	}

	public void changeBaud(int baudRate) throws IOException {
		if (!port.setBaudRate(baudRate))
			throw new IOException("Cannot set " + baudRate + " baud");
	}

	/**
	 * closePort discards what the other end has not taken yet, so the last bytes written
	 * get a moment to leave first.
	 */
	public void close() throws IOException {
		flush();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		if (!port.closePort())
			throw new IOException("Cannot close serial port");
	}

	public int dataAvailable() throws IOException {
		int n = port.bytesAvailable();
		// The library reports a negative count when the port cannot be read, for example when it
		// is not open.
		if (n < 0)
			throw new IOException("Serial port not readable");
		return n;
	}

	public byte readByte() throws IOException {
		if (port.readBytes(one, 1) != 1)
			throw new IOException("No byte from serial port");
		return one[0];
	}

	public void writeByte(byte b) throws IOException {
		writeData(new byte[] {b});
	}

	public void writeData(byte[] data) throws IOException {
		if (port.writeBytes(data, data.length) != data.length)
			throw new IOException("Serial port write failed");
	}

	public void flush() throws IOException {
		// Polls every 5 ms until the driver's output queue is empty; the wait has no upper bound.
		while (port.bytesAwaitingWrite() > 0) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}
}
