package ctag.pilot;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/** BinaryFile gives access to binary files with useful methods to read/write
 * treble byte ints, dates and binary files to/from byte arrays.
 */
public class BinaryFile extends RandomAccessFile {
	protected String FileName;

	/** Builds a new BinaryFile object.
	 * @param file the File object representing the binary file
	 * @param mode the mode in which to open the file
	 * @see java.io.RandomAccessFile#RandomAccessFile(java.io.File, String)
	 */
	public BinaryFile(File file, String mode) throws IOException {
		this(file.getPath(), mode);
	}
	
	/** Builds a new BinaryFile object.
	 * @param file the name of the binary file
	 * @param mode the mode in which to open the file
	 * @see java.io.RandomAccessFile#RandomAccessFile(String, String)
	 */
	public BinaryFile(String file, String mode) throws IOException {
		super(file, mode);
	}
	
	/** readBytes reads a byte array from the binary file.
	 * @param b used to store the read bytes
	 * @exception IOException if the read on the file fails
	 */
	public void readBytes(byte[] b) throws IOException {
		read(b);
	}
	
	/** readDate reads a date (32 bit) from the binary database.
	 * @return the date.
	 */
	public Date readDate() throws IOException {
		// The stored value is seconds since the Java epoch, read as a signed int; a negative value
		// gives a date before 1970.
		return new Date(readInt() * 1000L);
	}
	
	/** readTreble reads a 24 bit int from the binary file.
	 * @return the int as integer (32 Bit).
	 */
	public int readTreble() throws IOException {
		// Bytes are little-endian, low byte first, e.g. 0x01 0x02 0x03 gives 0x030201. At end of
		// file read() returns -1, which makes the sum wrong.
		return read() + (read() << 8) + (read() << 16);
	}
	
	/** writeBytes writes a byte array to the binary file.
	 * @param b is the array to write
	 * @exception IOException if the write on the file fails
	 */
	public void writeBytes(byte[] b) throws IOException {
	       write(b);
	}
	
	/** writeDate writes a date to the binary file.
	 * @param d the date to write
	 * @exception IOException if the write  on the file fails
	 */
	public void writeDate(Date d) throws IOException {
		// Milliseconds are truncated to whole seconds, and a value beyond the int range wraps.
		writeInt((int) (d.getTime() / 1000));
	}
	
	/** writeTreble writes a 24 bit int to the binary file.
	 * @param i the int to write (32 Bit handled like 24)
	 * @exception IOException if the write on the file fails
	 */
	public void writeTreble(long i) throws IOException {
		write((int) i & 0xFF);
		write((int) (i >> 8) & 0xFF);
		write((int) (i >> 16) & 0xFF);
	}
}

/* vi: ft=java ai et sw=2
*/
