package ctag.pilot;

import ctag.types.ByteBuffer;

/** AdressRecord represents a single address.
from the libpisock description:
 * An address is stored as a series of strings, and are thus stored
 * as a "dlp-style sparse array", where a subset of the complete array
 * may be stored by concatenating the entries with a null in between.
 * For example, if line 1 and line 5 were both null, the string would
 * be line[1] + "\0" + line[5] + '\0'.  The index flag indicates which
 * lines were stored.
 * phoneLabelId: this array contains the list of phone labels.  This
 * is expected to be of length 5, so that the low order
 * nibble of byte 0 is the label for the entry listed as
 * phone1.
 * showPhoneId: contains the item number (1 to 5) to display as 'the'
 * phone number (used for and actions in list views).
 * entries contains the text of each field.
 */
public class AddressRecord extends Record {
	public int showPhoneId = 0;
	public int[] phoneLabelId = new int[5];
	public String[] entries = new String[19];
	
	public AddressRecord(Record r, boolean parse) {
		super(r);
		if (parse) {
			int index = 0;
			// Byte 1 holds showPhoneId in its high nibble and the label of phone 5 in its low
			// nibble; bytes 2 and 3 hold the remaining labels, two per byte.
			showPhoneId = ((buffer.getByte(index + 1) >> 4) & 15);
			phoneLabelId[4] = (buffer.getByte(index + 1) & 15);
			phoneLabelId[3] = ((buffer.getByte(index + 2) >> 4) & 15);
			phoneLabelId[2] = (buffer.getByte(index + 2) & 15);
			phoneLabelId[1] = ((buffer.getByte(index + 3) >> 4) & 15);
			phoneLabelId[0] = (buffer.getByte(index + 3) & 15);

			int flags = buffer.getInt(index + 4);
			// Skips the 4-byte label word, the 4-byte flags and one pad byte, so the strings start
			// at offset 9.
			index += 9;
			for (int i = 0; i < 19; i++) {
				if ((flags & (1 << i)) != 0) {
					// Only fields whose flag bit is set are stored, each null-terminated, so unset
					// fields take no bytes.
					entries[i] = buffer.getString(index);
					index += entries[i].length() + 1;
				} else
					entries[i] = null;
			}
		}
	}
	
	public void fromBuffer(ByteBuffer b) {
		super.fromBuffer(b);
	}
	
	/**
	 * The layout is a 4-byte label word, a 4-byte flags placeholder, one pad byte, then each
	 * non-empty entry as a string.
	 */
	public ByteBuffer toBuffer() {
		ByteBuffer b = new ByteBuffer(1);
		int flags = 0;
		// Packs five 4-bit labels and showPhoneId into one int, e.g. labels 1,2,3,4,5 with
		// showPhoneId 0 give 0x054321.
		b.appendInt((phoneLabelId[0] << 0) | (phoneLabelId[1] << 4) | (phoneLabelId[2] << 8) | (phoneLabelId[3] << 12) | (phoneLabelId[4] << 16) | (showPhoneId << 20));
		b.appendInt(flags);
		b.appendByte(0);
		for (int i = 0; i < 19; i++) {
			// Empty strings are dropped like nulls, so they come back as null after a round trip.
			if (entries[i] != null && !entries[i].equals("")) {
				flags |= 1 << i;
				b.appendString(entries[i]);
			}
		}
		// The flags are only known after the loop, so the placeholder at offset 4 is overwritten
		// here.
		b.setInt(4, flags);
		return super.toBuffer(b);
	}
	
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("[AddressRecord: ");
		for (int i = 0; i < 19; i++) {
			s.append(entries[i]);
			s.append(",");
		} 
		s.append("]");
		return s.toString();
	}
}

/* vi: ft=java ai et sw=2
*/
