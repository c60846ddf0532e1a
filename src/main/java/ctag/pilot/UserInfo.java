package ctag.pilot;

import ctag.types.ByteBuffer;

/**
 * This class represents an object that contains information about the user and the pilot.
 */

public class UserInfo {

	protected int userID = 0;
	protected int viewerID = 0;

	/**Last PC at which the pilot was synchronized.*/
	public int lastSyncPC = 0;
	protected PilotDate succSyncDate = new PilotDate();
	protected PilotDate lastSyncDate = new PilotDate();

	/**Name of the user.*/
	protected String userName = new String();
	protected String passWord = new String();


	/**
	*Fills this UserInfo object from a data buffer.
	* @param data a buffer of data.
	*/
	public void fromBuffer(ByteBuffer data) {

		// Fixed layout: three ints at 0, 4 and 8, dates at 12 and 20, name and password lengths at
		// 28 and 29, name text from 30.
		userID = data.getInt(0);
		viewerID = data.getInt(4);
		lastSyncPC = data.getInt(8);

		succSyncDate.fromBuffer(data, 12);
		lastSyncDate.fromBuffer(data, 20);

		// Length bytes are masked with 0xff so lengths of 128 to 255 do not turn negative.
		int UserNameLen = data.getByte(28) & 0xff;
		int passWordLen = data.getByte(29) & 0xff;

		userName = data.getString(30);
		// The password follows the name directly, so it starts at 30 plus the stored name length.
		passWord = new String(data.getData(30+UserNameLen, passWordLen));
	}


	/** Returns a databuffer.
	*/
	public ByteBuffer toBuffer() {


		// Writes the ints, lastSyncDate, a 0xff byte, the name length and the name; succSyncDate
		// and the password are not written, so this is not the inverse of fromBuffer.
		ByteBuffer newbuf = new ByteBuffer(1);
		/**DA CONTROLLARE: non sono scritti anche succSyncDate e passWord!
		La password non so neanche dove andrebbe!*/
		newbuf.appendInt(userID).appendInt(viewerID).appendInt(lastSyncPC).appendBuffer(lastSyncDate.toBuffer()).appendByte((byte)0xff).appendByte((byte)userName.length()).appendString(userName);
		return newbuf;
	}


	public String toString() {

		return new StringBuffer("[UserInfo;")
		.append(userID)
		.append(";")
		.append(viewerID)
		.append(";")
		.append(lastSyncPC)
		.append(";")
		.append(succSyncDate)
		.append(lastSyncDate)
		.append(userName)
		.append("]")
		.toString();
	}
}
