package ctag.comm;

import java.io.IOException;

/**
 * A serial port as the HotSync transport uses it: bytes in and out, the speed,
 * and closing.
 */
public abstract class BaseSerialPort {

	/**
	 * Changes the speed of a port that is already open.
	 */
	public abstract void changeBaud(int baudRate) throws IOException;

	public abstract void close() throws IOException;

	/**
	 * @return the number of bytes that can be read without waiting
	 */
	public abstract int dataAvailable() throws IOException;

	/**
	 * A byte that cannot be had is reported as an IOException, never as a special value.
	 */
	public abstract byte readByte() throws IOException;

	public abstract void writeByte(byte b) throws IOException;

	public abstract void writeData(byte[] data) throws IOException;

	/**
	 * Waits until everything written has gone out.
	 */
	public abstract void flush() throws IOException;
}
