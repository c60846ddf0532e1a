package ctag.pilot;

import ctag.types.ByteBuffer;

/** CardInfo represents the most basic memory card info data structure.
 */
public class CardInfo {
	
	protected byte more; //card info more, 0 means this is the last card info
	protected byte cardNo; //card number (index)
	protected short version;
	protected PilotDate creationTime;
	protected int romSize;  //ROM size (bytes)
	protected int ramSize;  //RAM size (bytes)
	protected int ramFree;  //RAM free (Bytes)
	protected String name;
	protected String manufacturer;
	
	/** The basic constructor for CardInfo which holds all emtpy values. */
	public CardInfo() {
		more = 0;
		cardNo = 0;
		version = 0;
		creationTime = new PilotDate();
		romSize = 0;
		ramSize = 0;
		ramFree = 0;
		name = new String();
		manufacturer = new String();
	}
	
	/** Builds a new CardInfo from a CardInfo data block.
	 * @param the buffer containing the data block.
	 */
	public void fromBuffer(ByteBuffer b) {
			more = 0;
			cardNo = b.getByte(4 + 1);
			version = b.getShort(4 + 2);
			creationTime.fromBuffer(b, 4 + 4);
			romSize = b.getInt(4 + 12);
			ramSize = b.getInt(4 + 16);
			ramFree = b.getInt(4 + 20);
			byte nl = b.getByte(4 + 24);
			// The lengths are signed bytes, so a length over 127 comes out negative.
			name = new String(b.getData(4 + 26, nl));
			byte ml = b.getByte(4 + 25);
			manufacturer = new String(b.getData(4 + 26 + nl, ml));
		}
	
	/** prints information about the CardInfo
	 * @return All the CardInfo as one string.
	 */
	public String toString() {
		return new StringBuffer("[CardInfo;")
			.append(creationTime).append(";")
			.append(name).append(";")
			.append(manufacturer).append(";")
			.append(cardNo).append(";")
			.append(version).append(";")
			.append(romSize).append(";")
			.append(ramSize).append(";")
			.append(ramFree).append("]")
			.toString();
	}
}

/* vi: ft=java ai et sw=2
*/
