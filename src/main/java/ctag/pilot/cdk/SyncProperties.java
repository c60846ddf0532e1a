package ctag.pilot.cdk;

/**
 * This class collects all the information about the palmpilot and its
 * connected partner databases that is collected from the conduit representations
 * on the palmpilot.
 *  These properties are set by the hosting mechanism in whatever way is suited for that.
 */

public class SyncProperties {

	/**
	 * Values for fieldSyncType; a new instance defaults to SLOW_SYNC.
	 */
	public static final int FAST_SYNC = 0;
	public static final int SLOW_SYNC = 1;
	
	int fieldSyncType = SLOW_SYNC;
	String fieldPathName = "";
	String fieldLocalName = "";
	String fieldUserName = "";
	int fieldCreatorID = 0;
	int fieldCardNo = 0;
	int fieldDbType = 0;
	int fieldAppInfoSize = 0;
	int fieldSortInfoSize = 0;
	String[] fieldRemoteNames = null;

public int getAppInfoSize() {
	return fieldAppInfoSize;
}
/**
 * Getter method.
 * @return fieldCardNo
 */
public int getCardNo() {
	return fieldCardNo;
}
/**
 * Getter method.
 * @return fieldCreatorID
 */
public int getCreatorID() {
	return fieldCreatorID;
}
/**
 * Getter method.
 * @return fieldDbType
 */
public int getDbType() {
	return fieldDbType;
}
/**
 * Getter method.
 * @return String
 */
public String getLocalName() {
	// The string fields start out empty, so this branch runs only after a setter has stored null;
	// the getter then returns an empty string instead.
	if (fieldLocalName == null)
		try {
			fieldLocalName = new String(); 
		} catch (Throwable ivjExc) {
			System.err.println("Exception creating localName property.");
		};
	return fieldLocalName;
}
/**
 * Getter method.
 * @return fieldPathName
 */
public String getPathName() {
	if (fieldPathName == null)
		try {
			fieldPathName = new String(); 
		} catch (Throwable ivjExc) {
			System.err.println("Exception creating pathName property.");
		};
	return fieldPathName;
}

/**
 * Return name of remote-database[n]
 */
	
public final String getRemoteName(int n) {
	// Throws NullPointerException if no names were set, and ArrayIndexOutOfBoundsException for
	// negative n; only indices past the end return null.
	if ( n >= fieldRemoteNames.length ) return null; 
	return fieldRemoteNames[n];
}


/**
 * Getter method.
 * @return 	String[] remoteNames
 */
public String[] getRemoteNames() {
	// Returns the stored array itself, so changes made by the caller show up here.
	return fieldRemoteNames;
}
/**
 * Getter method.
 * @return int sortInfoSize
 */
public int getSortInfoSize() {
	return fieldSortInfoSize;
}
/**
 * Getter method.
 * @return int syncType
 */
public int getSyncType() {
	return fieldSyncType;
}
/**
 * Getter method.
 * @return String userName
 */
public String getUserName() {
	if (fieldUserName == null)
		try {
			fieldUserName = new String(); 
		} catch (Throwable ivjExc) {
			System.err.println("Exception creating userName property.");
		};
	return fieldUserName;
}



/**
 * Setter method
 * @param newAppInfoSize
 */
public void setAppInfoSize(int newAppInfoSize) {
	fieldAppInfoSize = newAppInfoSize;
}
/**
 * Setter method
 * @param newCardNo
 */
public void setCardNo(int newCardNo) {
	fieldCardNo = newCardNo;
}
/**
 * Setter method
 * @param newCreatorID
 */
public void setCreatorID(int newCreatorID) {
	fieldCreatorID = newCreatorID;
}
/**
 * Setter method
 * @param newDbType
 */
public void setDbType(int newDbType) {
	fieldDbType = newDbType;
}
/**
 * Setter method
 * @param newLocalName
 */
public void setLocalName(String newLocalName) {
	fieldLocalName = newLocalName;
}
/**
 * Setter method
 * @param newPathName
 */
public void setPathName(String newPathName) {
	fieldPathName = newPathName;
}
/**
 * Setter method
 * @param newRemoteNames
 */
public void setRemoteNames(String[] newRemoteNames) {
	// The array is stored as given, not copied.
	fieldRemoteNames = newRemoteNames;
 }
/**
 * Setter method
 * @param newSortInfoSize
 */
public void setSortInfoSize(int newSortInfoSize) {
	fieldSortInfoSize = newSortInfoSize;
 }
/**
 * Setter method
 * @param newSyncType
 */
public void setSyncType(int newSyncType) {
	fieldSyncType = newSyncType;
 }
/**
 * Setter method
 * @param newUserName
 */
public void setUserName(String newUserName) {
	fieldUserName = newUserName;
}
}
