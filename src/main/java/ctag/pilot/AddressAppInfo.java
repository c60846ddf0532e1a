/*
 * Decodes the address book's application info: after the inherited category parse, fromBuffer
 * reads dirty bits, 22 labels, country and sort flag from the leftover bytes and derives the phone
 * labels from them.
 */
package ctag.pilot;

import ctag.types.ByteBuffer;

/** AddressAppInfo conains the AppInfo data for the AddressBook. */
public class AddressAppInfo extends AppInfo {

	String[] labels = new String[22];
	//address labels
	boolean[] labelDirty = new boolean[22];
	//address label dirty flags
	String[] phoneLabels = new String[8];
	//phone labels
	int country;
	int sortByCompany;
	
	public void fromBuffer(ctag.types.ByteBuffer b) {
		super.fromBuffer(b);
		int index = 0;
		// Bit i of this leading int marks label i as dirty.
		int flags = rest.getInt(0);
		for (int i = 0; i < 22; i++) {
			labelDirty[i] = ((flags >> i & 1) != 0);
		}
		index += 4;
		for (int i = 0; i < 22; i++) {
			labels[i] = rest.getString(index, 16);
			index += 16;
		}
		// The 22 labels of 16 bytes each end at 4 + 22 * 16 = 356.
		country = rest.getShort(index);
		index += 2;
		
		sortByCompany = rest.getByte(index);
		index += 2;
		// Phone labels are labels 3 to 7 followed by labels 19 to 21, so for example labels[20]
		// lands in phoneLabels[6].
		for (int i = 3; i < 8; i++) {
			phoneLabels[i - 3] = labels[i];
		}
		for (int i = 19; i < 22; i++) {
			phoneLabels[i - 19 + 5] = labels[i];
		}
	}
	
	public String toString() {
		return new StringBuffer("[AppInfo:").append(labels[0]).append(",").append(labels[1]).append(",").append(labels[2]).append(",").append(labels[3]).append(",").append(labels[4]).append(",").append(phoneLabels[0]).append(",").append(phoneLabels[1]).append(",").append(phoneLabels[2]).append(",").append("]").toString();
	}

}

/* vi: ft=java ai et sw=2
*/
