package ctag.pilot;

import ctag.types.ByteBuffer;

/** CategoryAppInfo contains the category data stored at the start of almost any
 *  AppInfo data block.
 */
public class CategoryAppInfo {
	/** the array of what was renamed  */
	public boolean[] renamed = new boolean[16];
	/** the array of category names */
	public String[] names = new String[16];
	/** the array of category IDs */
	public byte[] IDs = new byte[16];
	/** the last unique ID which was used  */
	public byte lastUniqueID;
	
	
	/** Builds a new CategoryAppInfo. */
	public CategoryAppInfo() {
		for (int i = 0; i < 16; i++) {
			names[i] = "";
			renamed[i] = false;
			IDs[i] = 0;
		}
	}
	
	/** fromBuffer builds a new CategoryAppInfo with informations from a buffer.
	 * @param b the buffer as ByteBuffer which contains the informations
	 * @return the offset of the next byte in the buffer which wasn't processed,
	 * thus can be used by the calling object to continue
	 */
	public int fromBuffer(ByteBuffer b) {
		// The block starts with the 16-bit renamed mask.
		int index = 0;
		short fl = b.getShort(index);
		for (int i = 0; i < 16; i++) {
			// Bit i of the mask sets renamed[i]. For bit 15 the test still works, because the
			// short and the int mask are both negative.
			renamed[i] = ((fl & (1 << i)) == (1 << i));
		}
		index += 2;
		for (int i = 0; i < 16; i++) {
			names[i] = b.getString(index, 16);
			index += 16;
	    }
		// This replaces the array, so IDs holds whatever getData returns rather than a new array
		// of 16.
		IDs = b.getData(index, 16);
		index += 16;
		lastUniqueID = b.getByte(index);
		// Skips lastUniqueID and three pad bytes, which keeps the block length 4-byte aligned.
		index += 4;
	    return index;
	}
	
	/** getLength gets the length of the category AppInfo as bytes.
	 * The length is always the same because of the fixed layout.
	 * @return the length as integer
	 */
	public int getLength() {
		// Totals 278 bytes, the length fromBuffer reads and toBuffer writes.
		return 2 + 16 + 16 * 16 + 4;
	}
	    
	/** toBuffer generates a ByteBuffer which contains the CategoryAppInfo data.
	 * @return a ByteBuffer which contains the informations
	 */
	public ByteBuffer toBuffer() {
		ByteBuffer b = new ByteBuffer(1);
		short fl = 0;
		for (int i = 0; i < 16; i++)
			if (renamed[i])
				fl |= 1 << i;
		b.appendShort(fl);
		for (int i = 0; i < 16; i++)
			b.appendString(names[i], 16);
		b.appendData(IDs);
		b.appendByte(lastUniqueID);
		// Three zero bytes pad the block after lastUniqueID, matching the 4 bytes fromBuffer
		// skips.
		b.appendTreble(0);
		return b;
	}
	
	/** toString generates a String which contians the informations.
	 * @return a String containing informations about the first few categories
	 */
	public String toString() {
		return new StringBuffer("[CategoryAppInfo: ").append(names[0]).append(" ; ").append(names[1]).append(" ; ").append(names[2]).append(" ; ").append(names[3]).append(" ; ").append(lastUniqueID).append("]").toString();
	}

}



/* vi: ft=java ai et sw=2
*/
