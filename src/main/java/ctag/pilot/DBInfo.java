/*
 * Decodes a database info record from a buffer at fixed offsets into public fields, and answers
 * flag queries about it. fromBuffer has to run before the fields hold real data. Each is-method
 * tests one bit of flags or miscFlags against the matching constant. getType turns the packed type
 * int back into four bytes.
 */
package ctag.pilot;

import ctag.types.ByteBuffer;

/** DBInfo is a Java class which matches the Pilot DBInfo struct */
public class DBInfo {
	public byte more = 0;                //db info more (1..more), 0 means last DB info
	public short flags = 0;               //database flags
	public byte miscFlags;           //misc flags
	public int type = 0;                //database type
	public int creatorID = 0;           //database creator
	public short version = 0;             //database version
	public int modnum = 0;
	public PilotDate createDate = new PilotDate();
    public PilotDate modifyDate = new PilotDate();
    public PilotDate backupDate = new PilotDate();
	public short index = 0;               //index in the card of this database
	public String name = new String();   //database name

	public static final int dlpDBFlagResource = 0x0001;
	public static final int dlpDBFlagReadOnly = 0x0002;
	public static final int dlpDBFlagAppInfoDirty = 0x0004;
	public static final int dlpDBFlagBackup = 0x0008;
	public static final int dlpDBFlagOpen = 0x8000;
	public static final int dlpDBFlagNewer = 0x0010;
	public static final int dlpDBFlagReset = 0x0020;
	public static final int dlpDBMiscFlagExcludeFromSync = 0x80;
	
	/**
	 * The three dates are read 8 bytes apart starting at offset 22, so each takes an 8-byte slot.
	 * The index short at 46 comes before the name string, which starts at 48.
	 */
	public void fromBuffer(ByteBuffer b) {
		more = b.getByte(2);
		miscFlags = b.getByte(5);
		flags = b.getShort(6);
		type = b.getInt(8);
		creatorID = b.getInt(12);
		version = b.getShort(16);
		modnum = b.getInt(18);
		createDate.fromBuffer(b, 22);
		modifyDate.fromBuffer(b, 30);
		backupDate.fromBuffer(b, 38);
		index = b.getShort(46);
		name = b.getString(48);
	}
	
	/** getType returns the four character database type. */
	public String getType() {
		// The most significant byte comes first, so a type of 0x11223344 gives the bytes 0x11,
		// 0x22, 0x33, 0x44 in that order.
		byte[] s = new byte[4];
		s[0] = (byte) (type >> 24 & 0xFF);
		s[1] = (byte) (type >> 16 & 0xFF);
		s[2] = (byte) (type >> 8 & 0xFF);
		s[3] = (byte) (type & 0xFF);
		return new String(s);
	}
	
	public boolean isAppInfoDirty() {
		if ((flags & dlpDBFlagAppInfoDirty) != 0)
			return true;
		else
			return false;
	}
	
	public boolean isBackup() {
		if ((flags & dlpDBFlagBackup) != 0)
			return true;
		else
			return false;
	}
	
	public boolean isExcludeFromSync() {
		// miscFlags is a signed byte, so a set top bit makes it negative. Widening it to int
		// extends the sign but leaves bit 7 set, so masking with 0x80 still yields 0x80.
		if ((miscFlags & dlpDBMiscFlagExcludeFromSync) == dlpDBMiscFlagExcludeFromSync)
			return true;
		else
			return false;
	}

	public boolean isNewer() {
		if ((flags & dlpDBFlagNewer) != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * flags is a signed short, so a set bit 15 makes it negative. After widening, the 0x8000 mask
	 * still isolates just that bit.
	 */
	public boolean isOpen() {
		if ((flags & dlpDBFlagOpen) != 0)
			return true;
		else
			return false;
	}
	
	public boolean isReadOnly() {
		if ((flags & dlpDBFlagReadOnly) != 0)
			return true;
		else
			return false;
	}
	
	public boolean isReset() {
		if ((flags & dlpDBFlagReset) != 0)
			return true;
		else
			return false;
	}
	
	public boolean isResource() {
		if ((flags & dlpDBFlagResource) == dlpDBFlagResource)
			return true;
		else
			return false;
	}
	
	/**
	 * type and creatorID are printed as decimal ints, not as the four-character form that getType
	 * returns.
	 */
	public String toString() {
		return new StringBuffer("[DBInfo;").append(name).append(";").append(type).append(";").append(creatorID).append(";").append(modnum).append(";").append(index).append(";").append(createDate).append(";").append(modifyDate).append(";").append(backupDate).append(";").append("]").toString();
	}
}

/* vi: ft=java ai et sw=2
*/
