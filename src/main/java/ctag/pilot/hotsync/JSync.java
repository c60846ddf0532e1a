package ctag.pilot.hotsync;

import ctag.config.Settings;
import ctag.pilot.AppInfo;
import ctag.pilot.CardInfo;
import ctag.pilot.DBInfo;
import ctag.pilot.PilotDate;
import ctag.pilot.Record;
import ctag.pilot.Resource;
import ctag.pilot.SysInfo;
import ctag.pilot.UserInfo;
import ctag.types.ByteBuffer;

import java.io.IOException;
import java.util.Vector;

/**
 * Drives a DLP session with the pilot over the serial port: hotSyncBegin opens it, the read and
 * write calls require it to be active, and hotSyncEnd closes it. Most calls record the pilot error
 * code in lastError and return false, null or -1 when it is nonzero; transport failures become
 * SyncException.
 */
public class JSync {
	public static boolean isDebug = true ;
	// mode for readDBList()
	public static final byte dlpDBListRAM = (byte) 0x80 ;
	public static final byte dlpDBListROM = (byte) 0x40 ;
	// return codes for endOfSync ()
	public static final int dlpEndCodeNormal = 0x00 ;
	public static final int dlpEndCodeOutOfMemory = 0x01 ;
	public static final int dlpEndCodeUserCan = 0x02 ;
	public static final int dlpEndCodeOther = 0x03 ;
	// opening database modes
	public static final byte dlpOpenRead      = (byte) 0x80;
	public static final byte dlpOpenWrite     = (byte) 0x40;
	public static final byte dlpOpenExclusive = (byte) 0x20;
	public static final byte dlpOpenSecret    = (byte) 0x10;
	public static final byte dlpOpenReadWrite = (byte) 0xC0;
	// attribute-values for records
	public static final int dlpRecAttrDeleted  = 0x80; 
	public static final int dlpRecAttrDirty    = 0x40; 
	public static final int dlpRecAttrBusy     = 0x20; 
	public static final int dlpRecAttrSecret   = 0x10; 
	public static final int dlpRecAttrArchived = 0x08; 


	/**
	 * Index is the DLP error code as stored in lastError; the order must match those codes.
	 */
	static String[] errorlist = {"No error", "General System error",
		"Illegal Function", "Out of memory", "Invalid parameter","Not found",
		"None Open", "Already Open", "Too many Open", "Already Exists",
		"Cannot Open", "Record deleted", "Record busy",
		"Operation not supported", "-Unused-", "Read only", "Not enough space",
		"Limit exceeded", "Sync cancelled", "Bad arg wrapper", "Argument missing",
		"Bad argument size"} ;
	private static final int INITIAL_BAUDRATE = 9600 ;
	
	
	private int cardNo = 0 ;
	private Layer3 protocolStack = null ;
	private int portNo = 0 ;
	private SyncEventListener fieldListener = null ;
	private boolean activeHotSync = false ;
	private boolean userBreak = false ;
	private boolean suspendHS = false  ;
	private boolean suspendable = false ;
	/**
	 * Error code of the last completed command; 0 means success.
	 */
	public int lastError = 0 ;
	private long timer = 0 ;

	private SysInfo ctagSysInfo = null ; 
	
	public JSync() {
		portNo = Settings.getSerialPort() ;
		protocolStack = new Layer3(); 
	}
	
	public JSync(SyncEventListener listener) {
		fieldListener = listener ;
		portNo = Settings.getSerialPort() ;
		protocolStack = new Layer3(); 
	}
	
	/**
	 * Adds an entry to the sync log on the pilot.
	 * 
	 * @param message Text of the log entry
	 * @return true if successful
	 * @throws SyncException
	 */
	public boolean addSyncLogEntry(String message) throws SyncException {
		// Unlike most commands this does not check for an active session, so calling it before
		// hotSyncBegin fails only at transport level.
		ByteBuffer appData = new ByteBuffer(1).appendString(message) ;
		DLPPacket packet = new DLPPacket((byte)0x2A,
			(byte)0x01, (short)0, (byte)0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("addSyncLogEntry()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}
	
	/**
	 * Every pilot command except a few (addSyncLogEntry, cleanUpDatabase, getSysDateTime,
	 * endOfSync) calls this first and throws when no HotSync session is active.
	 */
	private void checkOpen() throws SyncException {
		if (!activeHotSync)
			throw new SyncException("JSync: HS not aktiv.") ;
		return ;
	}
	
	/**
	 * Removes all deleted and all archived records
	 * from all databases on the pilot
	 * @param cardNo
	 * @return true if successful
	 * @throws SyncException
	 */
	public boolean cleanUpDatabase(int cardNo) throws SyncException {
		ByteBuffer appData = new ByteBuffer(1).appendByte(cardNo) ;
		DLPPacket packet = new DLPPacket((byte)0x26,
			(byte)0x01, (short)0, (byte)0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("cleanUpDatabase()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}


	/**
	 * Closes an open database.
	 * 
	 * @param dbHandle Database handle as received from openDB()
	 * @return true if successful
	 * 
	 * @throws SyncException
	 */
	public boolean closeDB(byte dbHandle) throws SyncException {
		checkOpen() ;
		fireMessage("Close Database ") ;
		ByteBuffer appData = new ByteBuffer(1).appendByte(dbHandle) ;
		DLPPacket packet = new DLPPacket((byte)0x19,
			(byte)0x01, (short)0, (byte)0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("closeDB()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}


	/**
	 * Creates the database and returns the new database handle.
	 * 
	 * @param creator Creator ID
	 * @param type Type
	 * @param flags Flags for the db
	 * @param version Version
	 * @param name Name of database
	 * @return local database handle
	 * @throws SyncException
	 */
	public byte createDB(int creator, int type, short flags,
		short version, String name) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendInt(creator).appendInt(type).appendByte(cardNo)
				.appendByte(0).appendShort(flags).appendShort(version)
				.appendString(name);
		DLPPacket packet = new DLPPacket((byte) 0x18,
				(byte) 0x01, (short) 0x00, (byte)0x20, appData);
		DLPPacket result = null ;
		byte dbHdl = 0 ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			// A handle is read from the reply only on success, so 0 is returned on any pilot
			// error.
			if (result.getErrorCode() == 0) {
				dbHdl = result.getBody().getByte(0) ;
			}
			lastError = result.getErrorCode() ;
			fireError("createDB()") ;
			return dbHdl ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}
	
	/**
	 * Creates a new database from the arguments of a <code>DBInfo</code> object.
	 * 
	 * @param dbi DBInfo containing all the necessary informations for creating a DB
	 * @return local DBHandle
	 * 
	 * @throws SyncException
	 */
	public byte createDB(DBInfo dbi) throws SyncException {
		return createDB(dbi.creatorID, dbi.type, dbi.flags, dbi.version, dbi.name) ;
	}

	/**
	 * Prints a debug message when debuging is turned on.
	 * @param s Message to be printed.
	 */
	public static final void debug(String s) {
		if (isDebug)
			System.out.print(s) ;
	}

	/**
	 * Prints a debug message when debuging is turned on.
	 * @param s Message to be printed.
	 */
	public static final void debugln(String s) {
		if (isDebug)
			System.out.println(s) ;
	}

	public int deleteDB(String name) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte((byte) cardNo).appendByte((byte) 0).appendString(name) ;
		DLPPacket packet = new DLPPacket((byte) 0x1A,
			(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			// Error 5 ("Not found" in errorlist) is not reported, so deleting a database that does
			// not exist gives no message; the method returns 0 in every case.
			if (lastError != 5)
				fireError("deleteDB()") ;			
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
		return 0 ;
	}
	
	/**
	 * Deletes the record with the given recordID from the database which
	 * has the databasehandle <code>dbHandle</code> .<br>
	 * The pilot deletes the one record either way; <code>cleanUpDatabase</code>
	 * purges deleted records.
	 * 
	 * @param dbHandle Handle of the database
	 * @param recordID ID of the record to be deleted
	 * @param purge Delete method; the protocol's only flag (0x80) deletes every record of
	 * the database, so it is not sent
	 * @return true if successful
	 * 
	 * @throws SyncException
	 */
	public boolean deleteRecord(int dbHandle, int recordID, boolean purge) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		// The mode byte stays zero: 0x80 there deletes all records, not one.
		int mode = 0x00 ;
		appData.appendByte(dbHandle).appendByte(mode).appendInt(recordID) ;
		DLPPacket packet = new DLPPacket((byte) 0x22,
			(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("deleteRecord()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}
	
	private void endOfSync(int endCode) throws SyncException {
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendShort((short)0) ;
		DLPPacket packet = new DLPPacket((byte) 0x2F,
			(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		try {
			// Only the request is sent; the reply is read separately by endOfSyncResponse.
			protocolStack.sendPacket(packet) ;
		} catch (ProtocolStackException e) {
			e.printStackTrace();
			throw new SyncException("ERROR: EOS not acknoledged!") ;
		} catch (PilotDeadException e) {
			e.printStackTrace();
			handlePilotDead() ;
			throw new SyncException("ERROR: Pilot is quiet !!!") ;
		}
	}
	
	
	private void endOfSyncResponse() throws SyncException {
		DLPPacket result = null  ;
		try {
			result = protocolStack.getPacket() ;
			// Any other reply ends the session state without closing the port.
			if (!result.isEndOfSynResponse()) {
				fireMessage("No END_OF_SYN_RESPONSE received.") ;
				activeHotSync = false ;
				throw new SyncException("ERROR: No END_OF_SYN_RESPONSE received.") ;
			}
		} catch (PilotDeadException e) {
			e.printStackTrace();
			handlePilotDead() ;
			throw new SyncException("ERROR in JSync: ") ;
		} catch (ProtocolStackException e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}
		
	public boolean findDBInfo(int cardNo, String name,
		long type, long creator, DBInfo dbinfo) throws SyncException {
		// Values below 4096 are taken as the index the search starts from; larger values skip the
		// search and return false.
		if (cardNo < 4096) {
			// the first argument is used as the start index of the search
			int startIndex = cardNo ;
			int index = startIndex ;
			do {
				this.readDBList(dlpDBListRAM, index, dbinfo) ;
				// A zero type or creator matches any value; only the name is always compared, so
				// name must not be null.
				if (name.equals(dbinfo.name)
					&& ((type != 0) ? dbinfo.type == type : true)
					&& ((creator != 0) ? dbinfo.creatorID == creator : true) )
					return true ;
				// Resume after the index the pilot last reported, not the requested one, so gaps
				// in the list are jumped over in one step.
				index = dbinfo.index + 1 ;
			} while (dbinfo.more != 0)  ;
			// The ROM list is searched from the same start index after the RAM list had no match.
			index = startIndex ;
			do {
				this.readDBList(dlpDBListROM,index,dbinfo) ;
				if( name.equals(dbinfo.name)
					&& (type != 0 ?  dbinfo.type == type : true)
					&& (creator != 0 ?  dbinfo.creatorID == creator : true) )
					return true ;
				index = dbinfo.index + 1 ;
			} while (dbinfo.more != 0)  ;
		}
		return false ;
	}

	/**
	 * lastError indexes errorlist directly, so it must be set before this call and lie within the
	 * list's range.
	 */
	private void fireError(String action) {
		if (lastError != 0)
			fireMessage(action + " : Jsync ERROR " + lastError + " - "
				+ errorlist[lastError]) ;
	}

	private void fireMessage(String message) {
		if (fieldListener != null)
			fieldListener.processMessage(message) ;
	}
		
	public int getCardNo() {
		return cardNo ;
	}
	
	/**
	 * Returns a Vector containing <code>DBInfo</code> objects 
	 * for every database on the pilot.
	 * 
	 * @param dbListFlags RAM or ROM
	 * @return a Vector which includes <code>DBInfo</code> objects
	 * 
	 * @throws SyncException
	 */
	public Vector getDBList(int dbListFlags) throws SyncException {
		Vector dbList = new Vector(10, 5) ;
		int start = 0 ;
		DBInfo info = null ;
		// A new DBInfo is used each round because the Vector keeps references to the objects
		// added.
		do {
			info = new DBInfo() ;
			this.readDBList(dbListFlags, start,info) ;
			// Every entry read is added, including one from a failed read, whose fields stay at
			// their defaults.
			dbList.addElement(info) ;
			// The next request starts after the index the pilot returned, so the pilot decides the
			// step size.
			start = info.index + 1 ;
		} while (info.more != 0)  ;
		return dbList ;
	}
	
	/**
	 * Returns a sysDateTime of type <code>PilotDate</code> if successful
	 * from the pilot or <code>null</code> otherwise.
	 * 
	 * @return sysDateTime of type <code>PilotDate</code> or <code>null</code>
	 * @throws SyncException
	 */
	public PilotDate getSysDateTime() throws SyncException {
		PilotDate pDate = null ;
		DLPPacket request = new DLPPacket ((byte) 0x13,
			(byte) 0x01, (short) 0, (byte) 0x20, null) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(request) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("getSysDateTime()") ;
			if (result.getErrorCode() == 0) {
				pDate = new PilotDate() ;
				pDate.fromBuffer(result.getBody(), 0) ;
			}
			return pDate ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	public int getVersion() {
		return protocolStack.getVersion() ;
	}
	
	public String getVersionAsString() {
		int v = protocolStack.getVersion() ;
		int digit2 = (v % 1000) / 100 ;
		int digit3 = (v % 100) / 10 ;
		int digit4 = v % 10 ;
		return "" + (v / 1000) + "." + digit2 + "." + digit3 + "." + digit4 ;
	}

	private void handlePilotDead() {
		activeHotSync = false ;
		// As in fireMessage, there may be no listener.
		if (fieldListener != null)
			fieldListener.processAbort() ;
	}
	
	public void hotSyncBegin() throws SyncException {
		if (activeHotSync)
			throw new SyncException("JSync: HS already running.") ;
		// Set before the port is opened so that a second call fails at once; every failure path
		// below sets it back to false.
		activeHotSync = true ;
		int baudRate = INITIAL_BAUDRATE  ;
		if (!protocolStack.getPortIsOpen()) {
			try {
				fireMessage("Opening serial port...") ;
				protocolStack.portOpen (this.portNo, baudRate) ;
			} catch (IOException e) {
				fireMessage("ERROR opening serial port !!") ;
				e.printStackTrace();
				activeHotSync = false ;
				throw new SyncException("ERROR opening serial port !!") ;
			}
		} else {
			fireMessage("Serial port already opened.") ;
		}
		fireMessage("Doing handshake...") ;
		fireMessage("PRESS HOTSYNC BUTTON ON YOUR PILOT." ) ;
		int cmpVersion ;
		try {
			// Blocks until the pilot sends its wakeup; the returned CMP version must be passed
			// unchanged to sendCmpInit.
			cmpVersion = protocolStack.waitingForWakeup() ;
		} catch (PilotDeadException e) {
			handlePilotDead() ;
			fireMessage("You don\u00eft pressed the HotSync-Button. WHY ????????") ;
			throw new SyncException("ERROR in JSync: no WakeUp-Packet received.") ;
		} catch (ProtocolStackException e1) {
			fireMessage("Pilot is sending something else????") ;
			activeHotSync = false ;
			throw new SyncException("ERROR in JSync: no WakeUp-Packet received.") ;
		}
		fireMessage("GOT WAKEUP !!!") ;
		try {
			protocolStack.sendCmpInit(cmpVersion);
		} catch (PilotDeadException e1) {
			handlePilotDead() ;
			fireMessage("Pilot is very quiet !!!") ;
			throw new SyncException("ERROR in JSync: no WakeUp-Packet received.") ;
		}catch (ProtocolStackException e2) {
			fireMessage("ERROR during sendCmpInit().") ;
			activeHotSync = false  ;
			throw new SyncException("ERROR in JSync: CMP-Init not send correctly.") ;
		}

		fireMessage("Connection to pilot established.") ;
		try {
			// Short pause after the CMP handshake before the version is read and DLP traffic
			// starts; an interrupt only cuts the pause short.
			Thread.sleep(100) ;
		} catch (InterruptedException e) {
		} ;
		fireMessage("Pilot version " + getVersionAsString() + " found !" );
		// The start time for the duration reported by hotSyncEnd.
		timer = System.currentTimeMillis() ;
	}

	public void hotSyncContinue() throws SyncException {
		if (!activeHotSync) {
			fireMessage("HS not aktiv.") ;
			throw new SyncException("HS not aktiv.") ;
		}
		// Calling this when not suspended is harmless and returns without changing state.
		if (!suspendHS) {
			fireMessage("HS not suspended.") ;
			return ;	
		}
		fireMessage("Continueing HOTSYNC ...") ;
		// Tickles must stop before normal request and reply traffic resumes.
		protocolStack.stopTickles() ;
		suspendHS = false ;
	}

	
	public void hotSyncEnd() throws SyncException {
		if (!activeHotSync) {
			fireMessage("HotSync not active.") ;
			return ;			
		}
		// From here on timer holds the elapsed milliseconds, not a start time.
		timer = System.currentTimeMillis() -  timer ;
		fireMessage("Estimated Time in ms: " + timer) ;
		fireMessage("Trying to disconnect from pilot...") ;
		int errorCode = dlpEndCodeNormal ;
		fireMessage("Sending END_OF_SYN ...") ;
		try {
			// The end code is not used in the packet, which always sends zero.
			endOfSync (errorCode) ;
		} catch (SyncException e) {
			fireMessage("") ;
			throw new SyncException("ERROR in JSync: during EOS_SEND") ;
		}
		fireMessage("Waiting for END_OF_SYN_RESPONSE ...") ;
		try {
			endOfSyncResponse() ;
		} catch (SyncException e1) {
			throw new SyncException("ERROR in JSync: during EOS_RES") ;
		}
		fireMessage("Pilot disconnected.") ;
		fireMessage("Trying to close serial port...") ;
		// The port is closed only after the pilot confirms END_OF_SYN; on either error above it
		// stays open and the sync stays active.
		protocolStack.portClose() ;
		fireMessage("Succesfully disconnect from pilot.") ;
		activeHotSync = false  ;
		// activeHotSync is already false at this point, so a later hotSyncBegin can start again.
		if (fieldListener != null)
			fieldListener.processEnd() ;
	}
	
	
	public void hotSyncSuspend() throws SyncException {
		if (!activeHotSync) {
			fireMessage("HS not aktiv.") ;
			throw new SyncException("HS not aktiv.") ;
		}
		// A second suspend is ignored, so tickles are not started twice.
		if (suspendHS) {
			fireMessage("HS alrerady suspended.") ;
			return ;	
		}
		fireMessage("Suspending HOTSYNC ...") ;
		suspendHS = true ;
		// Tickles keep the link alive while the sync is suspended; hotSyncContinue stops them
		// again.
		protocolStack.startTickles() ;
	}
	
	public void openConduit(String conduitName) throws SyncException {
		checkOpen() ;
		fireMessage("Opening Conduit: " + conduitName) ;
		DLPPacket packet = new DLPPacket((byte)0x2E, 
			(byte)0x01, (short)0, (byte)0, null) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("openConduit()") ;
			return ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}
	
	/**
	 * Opens a database specified by <code>dbname</code>. The mode of
	 * opening is specified with <code>(byte)mode</code>.
	 * 
	 * @param mode Mode ( r, w, exclusive or secret).
	 * @param dbName Name of database an the pilot.
	 * @return byte with new db handle or 0 on error
	 */
	public byte openDB(int mode, String dbName) throws SyncException {
		checkOpen() ;
		byte dbHandle = 0 ;
		fireMessage("Open Database: " + dbName) ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(cardNo).appendByte(mode).appendString(dbName) ;
		DLPPacket packet = new DLPPacket((byte)0x17,
			(byte)0x01, (short)0, (byte)0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			// A returned handle of 0 means the open failed; lastError holds the reason.
			if (result.getErrorCode() == 0) {
				dbHandle = result.getBody().getByte(0) ;
			}
			lastError = result.getErrorCode() ;
			fireError("openDB()") ;
			return dbHandle ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	/**
	 * Reads <code>rsize</code> bytes of the appBlock at position <code>start</code>
	 * into buffer <code>rbuffer</code>. Returns true on success and false
	 * otherwise.
	 * 
	 * @param dbHandle
	 * @param start
	 * @param rsize
	 * @param rbuffer
	 * @return boolean
	 */
	public boolean readAppBlock(int dbHandle, int start, int rsize,
			ByteBuffer rbuffer) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle).appendByte((byte)0)
			.appendShort(start).appendShort(rsize) ;
		DLPPacket packet = new DLPPacket((byte) 0x1B,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				rbuffer.setBuffer(0, result.getBody()) ;
				// The first two bytes of the reply body are a length field; they are cut so
				// rbuffer holds only the block data.
				rbuffer.cutFirst(2) ; // cut lenght
			}
			lastError = result.getErrorCode() ;
			fireError("readAppBlock()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}


	/**
	 * Fills the <code>appInfo</code> object with data from 
	 * the database with the <code>dbHandle</code> , which 
	 * should be opened previously.<br>
	 * Returns true on success and false otherwise.
	 * 
	 * @param dbHandle of database
	 * @param appInfo of type <code>AppInfo</code> 
	 * which should be filled with the data from pilot
	 * @return boolean
	 */
	public boolean readAppInfo(int dbHandle, AppInfo appInfo) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle).appendByte(0)
			.appendShort(0x00).appendShort(65535) ;
		DLPPacket packet = new DLPPacket((byte) 0x1B,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				// As in readAppBlock, the two leading length bytes are not part of the block.
				appInfo.fromBuffer(result.getBody().cutFirst(2)) ;
			}
			lastError = result.getErrorCode() ;
			fireError("readAppInfo()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}
/**
 * Returns an instance of <code>CardInfo</code> which contains
 * Information from the pilot about the available memory.
 * 
 * @param cardNo
 * @return CardInfo (an object which contains informations of available memory)
 */
	public CardInfo readCardInfo(int cardNo) throws SyncException {
		checkOpen() ;
		CardInfo cardInfo = null ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte((byte)cardNo).appendByte((byte)0) ;
		DLPPacket packet = new DLPPacket((byte) 0x15 ,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				cardInfo = new CardInfo() ;
				cardInfo.fromBuffer(result.getBody()) ;
			}
			lastError = result.getErrorCode() ;
			fireError("readCardInfo()") ;
			return cardInfo ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	/**
	 * Fills the <code>dbInfo</code> object with data from 
	 * the database with the given <code>range</code> .<br>
	 * Returns true on success and false otherwise.
	 * 
	 * @param mode RAM or ROM
	 * @param range Database description range
	 * @param dbInfo of type <code>DBInfo</code> 
	 * which should be filled with the data from pilot
	 * @return boolean true if successful
	 */
	public boolean readDBList(int mode, int range, DBInfo dbInfo)
		throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(mode).appendByte((byte)cardNo)
			.appendShort((short)(range & 0xFFF)) ;
		DLPPacket packet = new DLPPacket((byte) 0x16,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				dbInfo.fromBuffer(result.getBody()) ;
			}
			lastError = result.getErrorCode() ;
			fireError("readDBList()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	/**
	 * The record the <code>record</code> object 
	 * is filled with the next
	 * modified record of the database represented
	 * by <code>dbHandle</code> .<br>
	 * Returns true on success and false otherwise.
	 * 
	 * @param dbHandle
	 * @param record of type <code>Record</code>
	 * @return boolean returns true on success
	 */
	public boolean readNextModifiedRecord(int dbHandle, Record record) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle) ;
		DLPPacket packet = new DLPPacket((byte) 0x1F,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				record.fromSyncBuffer(result.getBody()) ;
			}
			lastError = result.getErrorCode() ;
			
			// Error 5 ("Not found") is the usual end of the modified-record run, so it is not
			// reported, though it still makes the method return false.
			if (result.getErrorCode() != 5)
				fireError("readNextModifiedRecord ()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	/**
	 * Returns the number of open (not deleted) records
	 * in the databse wioth <code>dbHandle</code>
	 * 
	 * @param dbHandle database handle
	 * @return number of open records or -1 in case of an error
	 */
	public int readOpenRecordCount(int dbHandle) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle) ;
		DLPPacket packet = new DLPPacket((byte) 0x2B,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		int recordCount = -1 ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				// The count goes out as an unsigned 16-bit value, so a raw short of -1 reads as
				// 65535 and not as the -1 error value.
				recordCount = result.getBody().getShort(0)&0xFFFF ;
			}
			lastError = result.getErrorCode() ;
			fireError("readOpenRecordCount()") ;
			return recordCount ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	/**
	 * Returns true on success and fills the <code>record</code> object
	 * with the record of the database which has the databasehandle
	 * <code>dbHandle</code> and the given <code>uniqueID</code> .<br>
	 * Returns true on success and false otherwise.
	 * 
	 * @param dbHandle Database handle of database to be examined
	 * @param uniqueID ID of the record
	 * @param record Record to be filled 
	 * @return boolean true if successful
	 */
	public boolean readRecordByID(int dbHandle, int uniqueID, Record record) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle).appendByte(0).appendInt(uniqueID)
			.appendShort(0).appendShort(65535) ;
		DLPPacket packet = new DLPPacket((byte) 0x20,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				record.fromSyncBuffer(result.getBody()) ;
			}
			lastError = result.getErrorCode() ;
			fireError("readRecordByID()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	public boolean readRecordByIndex(int dbHandle, int index, Record record) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle).appendByte(0).appendShort(index)
			.appendShort(0).appendShort(65535) ;
		DLPPacket packet = new DLPPacket((byte) 0x20,
				(byte)1, (short) 0, (byte) 0x21, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				record.fromSyncBuffer(result.getBody()) ;
			}
			lastError = result.getErrorCode() ;
			// Error 5 ("Not found") is expected past the last index and is not reported.
			if (lastError != 5)
				fireError("readRecordByIndex()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	/**
	 * Returns the resource from the database with
	 * the handle <code>dbHandle</code> at the given index
	 * <code>idx</code> . The results will be returned in the
	 * <code>Resource</code> object <code>resource</code> .
	 * <p>
	 * Returns true on success and false otherwise.
	 * 
	 * @param dbHandle Handle of database
	 * @param idx Index of the resource
	 * @param resource Resource object to be filled with the found resource.
	 * @return boolean true on success and false otherwise
	 */
	public boolean readResourceByIndex(int dbHandle, int idx, 
										Resource resource) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle).appendByte(0).appendShort(idx)
			.appendShort(0).appendShort(65535) ;
		DLPPacket packet = new DLPPacket((byte) 0x23,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				resource.fromSyncBuffer(result.getBody()) ;
			}
			lastError = result.getErrorCode() ;
			fireError("readResourceByIndex()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	
	public boolean readSortBlock(int dbHandle, int start, int rsize,
			ByteBuffer rbuffer) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle).appendByte((byte)0)
			.appendShort(start).appendShort(rsize) ;
		DLPPacket packet = new DLPPacket((byte) 0x1D,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				rbuffer.setBuffer(0, result.getBody()) ;
				// Same layout as the app block reply: the two leading length bytes are dropped.
				rbuffer.cutFirst(2) ; // cut lenght
			}
			lastError = result.getErrorCode() ;
			fireError("readSortBlock()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	/**
	 * Returns a new SysInfo object with the data from the pilot.
	 * @return SysInfo object
	 */
	public SysInfo readSysInfo() throws SyncException {
		checkOpen() ;
		SysInfo sysInfo = null ;
		fireMessage("Reading Sysinfo") ;
		try {
			DLPPacket packet = new DLPPacket((byte) 0x12,
					(byte) 0x01, (short) 0x00, (byte) 0x20, null) ;
			protocolStack.sendPacket(packet) ;
			DLPPacket result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				sysInfo = new SysInfo() ;
				sysInfo.fromBuffer(result.getBody()) ;
			}
			lastError = result.getErrorCode() ;
			fireError("readSysInfo()") ;
			return sysInfo ;
		} catch (PilotDeadException e) {
			e.printStackTrace();
			handlePilotDead() ;
			throw new SyncException("ERROR in JSync: ") ;
		} catch (ProtocolStackException e2) {
			e2.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}	
	}

	/**
	 * Fills the <code>UserInfo</code> object <code>userInfo</code> with
	 * the user informations from the pilot.<br>
	 * returns true if succeed
	 * 
	 * @param userInfo UserInfo object to be filled.
	 * @return boolean (true if succeed)
	 */
	public boolean readUserInfo(UserInfo userInfo) throws SyncException {
		checkOpen() ;
		fireMessage("Reading Userinfo") ;
		DLPPacket packet = new DLPPacket((byte) 0x10,
				(byte) 0x01, (short) 0x00, (byte) 0x00, null) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			if (result.getErrorCode() == 0) {
				// A new object made here is not visible to the caller, who only gets the boolean
				// result.
				if (userInfo == null)
					userInfo = new UserInfo() ;
				userInfo.fromBuffer(result.getBody()) ;
			}
			lastError = result.getErrorCode() ;
			fireError("readUserInfo()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (PilotDeadException e) {
			e.printStackTrace();
			handlePilotDead() ;
			throw new SyncException("ERROR in JSync: ") ;
		} catch (ProtocolStackException e2) {
			e2.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}	
	}


	public boolean resetDBIndex(int dbHandle) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle) ;
		DLPPacket packet = new DLPPacket((byte) 0x30,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("resetDBIndex()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}


	/**
	 * Resets the field <code>lastSyncPC</code> to 0.
	 * @return boolean if succeed
	 */
	public boolean resetLastSyncPC(int cardNr) throws SyncException {
		checkOpen() ;
		// The user info is read first and written back with only lastSyncPC changed, so other
		// fields are kept; cardNr is not used.
		UserInfo userInfo = new UserInfo() ;
		if ( readUserInfo(userInfo) ) {
			userInfo.lastSyncPC = 0x00 ;	
			return writeUserInfo(userInfo) ;
		} else {
			return false ;
		}
	}



	public boolean resetSyncFlags(int dbHandle) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle) ;
		DLPPacket packet = new DLPPacket((byte) 0x27,
				(byte) 0x01, (short) 0x00, (byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("resetSyncFlags()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}


	/**
	 * No reply is read; the pilot is expected to reset after the sync rather than answer.
	 */
	public void resetSystem() throws SyncException {
		if (!activeHotSync)
			throw new SyncException("JSync: HS not aktiv.") ;
		DLPPacket packet = new DLPPacket((byte) 0x29,
				(byte) 0x01, (short) 0x00, (byte) 0x00, null) ;
		try {
			protocolStack.sendPacket(packet) ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}


	public void setCardNo(int cardNo) {
		this.cardNo = cardNo ;	
	}
	
	public void setSyncListener(SyncEventListener listener) {
		this.fieldListener = listener ;
	}



	/**
	 * pDate is used before the try block, so a null date throws NullPointerException and not
	 * SyncException.
	 */
	public boolean setSysDateTime(PilotDate pDate) throws SyncException {
		checkOpen() ;
		DLPPacket packet = new DLPPacket((byte) 0x14,
				(byte) 0x01, (short) 0x00, (byte) 0x20, pDate.toBuffer()) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("setSysDateTime()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}




	/**
	 * Writes the appBlock of the database identified by <code>dbHandle</code> .
	 * 
	 * @param dbHandle
	 * @param buffer
	 * @return true if successful
	 * @throws SyncException
	 */
	public boolean writeAppBlock(int dbHandle, ByteBuffer buffer) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		// A 16-bit length precedes the block data, so blocks over 65535 bytes cannot be described.
		appData.appendByte(dbHandle).appendByte(0)
			.appendShort(buffer.getLength()).appendBuffer(buffer) ;
		DLPPacket packet = new DLPPacket (
			(byte) 0x1C, (byte) 0x01, (short) 0x00,
			(byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("writeAppBlock/Info()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	/**
	 * Writes the <code>appInfo</code> as appBlock of the database.
	 * @param dbHandle
	 * @param appInfo
	 * @return true if successful
	 * @throws SyncException
	 */
	public boolean writeAppInfo(int dbHandle, AppInfo appInfo) throws SyncException {
		return writeAppBlock(dbHandle, appInfo.toBuffer()) ;
	}

	
	/**
	 * Writes a record represented by a <code>Record</code> object 
	 * into a database identified and opened by <code>dbHandle</code> .<br>
	 * @param dbHandle
	 * @param record
	 * @return ID of the written record or -1 in case of an error
	 * @throws SyncException
	 */
	public int writeRecord(int dbHandle, Record record) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		// The record ID, flags and category go before the record data; the body of the record
		// comes from record.toBuffer().
		appData.appendByte(dbHandle).appendByte(0).appendInt(record.getId())
			.appendByte(record.getFlags()).appendByte(record.category).
			appendBuffer(record.toBuffer()) ;
		DLPPacket packet = new DLPPacket (
			(byte) 0x21, (byte) 0x01, (short) 0x00,
			(byte) 0x20, appData) ;
		DLPPacket result = null ;
		int id = -1  ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			// The new record ID is taken from the first four bytes of the reply; on error -1 is
			// returned.
			if (result.getErrorCode() == 0)
				id = result.getBody().getInt(0) ; 
			lastError = result.getErrorCode() ;
			fireError("writeRecord()") ;
			return id ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}
	
	public boolean writeResource (int dbHandle, Resource resource) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		appData.appendByte(dbHandle).appendByte(0).appendInt(resource.getType())
			.appendShort(resource.getId()).appendShort(resource.getSize()).
			appendBuffer(resource.toBuffer()) ;
		DLPPacket packet = new DLPPacket (
			(byte) 0x24, (byte) 0x01, (short) 0x00,
			(byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("writeResource()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	/**
	 * Writes the sortBlock of the database identified by <code>dbHandle</code> .
	 * @param dbHandle
	 * @param buffer
	 * @return true if successful
	 * @throws SyncException
	 */
	public boolean writeSortBlock(int dbHandle, ByteBuffer buffer) throws SyncException {
		checkOpen() ;
		ByteBuffer appData = new ByteBuffer(1) ;
		// Same layout as writeAppBlock: handle, a zero byte, 16-bit length, data.
		appData.appendByte(dbHandle).appendByte(0)
			.appendShort(buffer.getLength()).appendBuffer(buffer) ;
		DLPPacket packet = new DLPPacket (
			(byte) 0x1E, (byte) 0x01, (short) 0x00,
			(byte) 0x20, appData) ;
		DLPPacket result = null ;
		try {
			protocolStack.sendPacket(packet) ;
			result = protocolStack.getPacket() ;
			lastError = result.getErrorCode() ;
			fireError("writeSortBlock()") ;
			if (result.getErrorCode() == 0)
				return true ;
			else
				return false ;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
		}
	}

	/**
	 * Writes the user informations to the pilot.
	 * @param userInfo
	 * @return true if successful
	 * @throws SyncException
	 */
	public boolean writeUserInfo(UserInfo userInfo) throws SyncException {
		checkOpen() ;
		DLPPacket packet = new DLPPacket (
				(byte) 0x11, (byte) 0x01, (short) 0x00,
				(byte) 0x20, userInfo.toBuffer()) ;
			DLPPacket result = null ;
			try {
				protocolStack.sendPacket(packet) ;
				result = protocolStack.getPacket() ;
				lastError = result.getErrorCode() ;
				fireError("writeUserInfo()") ;
				if (result.getErrorCode() == 0)
					return true ;
				else
					return false ;
			} catch (Exception e) {
			e.printStackTrace();
			throw new SyncException("ERROR in JSync: ") ;
			}
		}

}
