package ctag.pilot.cdk;

import ctag.pilot.DBInfo;
import ctag.pilot.UserInfo;
import ctag.pilot.hotsync.JSync;
import ctag.pilot.hotsync.SyncEventListener;
import ctag.pilot.hotsync.SyncException;
import ctag.pilot.hotsync.UserBreakException;

import java.awt.Frame;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**This class manages a set of synchronization-Conduits.
 * An instance is usually obtained through getInstance(JSync).
 */

public class ConduitManager extends Thread implements SyncEventListener, SyncSuspendListener {

	Hashtable installedConduits = new Hashtable();
	boolean fieldDoBackup                  = true;
	boolean fieldDoInstall                 = true;
	volatile boolean fieldSyncOK           = false;
	Conduit fieldBackupConduit             = null;
	Conduit fieldInstallConduit            = null;
	JSync   syncObj                        = null;
	volatile SyncDialog hsDlg              = null;
	private boolean userBreak              = false;
	private volatile boolean suspendHS     = false;  // ConduitManager sets it
	private volatile boolean suspendable   = false;
	private boolean pilotForcesAbort       = false;
	private boolean dlgIsShown             = false;


	/**This method adds an already instantiated Conduit.
	* @param c The Conduit object.
	*/
	public void addConduit(Conduit c) {

		// Conduits are keyed by creatorID as a string; a second conduit with the same ID replaces
		// the first.
		installedConduits.put(String.valueOf(c.getCreatorID()), c);
	}


	/**This method returns the specific Conduit which provides backup functionality.
	*/

	public Conduit getBackupConduit() {

		return fieldBackupConduit;
	}


	/**This method returns a Conduit with a specific creatorID.
	* @param cid The creatorID.
	*/
	public Conduit getConduit(int cid) {

		return (Conduit) installedConduits.get(String.valueOf(cid));
	}

	/**This method returns the specific Conduit which provides installation functionality.
	*/
	public Conduit getInstallConduit() {

		return fieldInstallConduit;
	}

	/**This is the method used to obtain an instance of a ConduitManager. The Parameter is the object used to allow communication with the Environment. It can be a simple para-env interaction or it can a more a complex client-server interaction.
	 * @param jsy the JSync object connector.
	 */

	public static ConduitManager getInstance(JSync jsy) {

		// Each call builds a new manager with the default backup and install conduits; it is not a
		// shared singleton.
		final ConduitManager conduitManager = new ConduitManager();
		conduitManager.setDoBackup(true);
		conduitManager.setDoInstall(true);
		conduitManager.setBackupConduit(new BackupConduit());
		conduitManager.setInstallConduit(new InstallConduit());
		conduitManager.syncObj = jsy;

		return conduitManager;
	}


	/**This is the method used to obtain an instance of a ConduitManager with the possibility to specify backupMode and installMode as parameters. The first parameter is an JSync object used to allow communication between the Environment. It can be a simple Para-Env interaction or it can a more a complex client-server interaction.
	 * @param jsy the JSync object connector
	 * @param doBackup if true backups are done
	 * @param doinstall if true install is done
	* @see SyncProperties
	 */

	public static ConduitManager getInstance(JSync jsy, boolean doBackup, boolean doinstall) {

		final ConduitManager conduitManager = ConduitManager.getInstance(jsy);
		conduitManager.setDoBackup(doBackup);
		conduitManager.setDoInstall(doinstall);

		return conduitManager;
	}


    public SyncDialog getSyncDialog() {

		// Created lazily on first use; run() waits until this exists, so something must call it
		// first.
		if (hsDlg == null)
			hsDlg = new SyncDialog(new Frame(), this);
		return hsDlg;
	}


	/**Returns whether the backupConduit will be run.*/
	public boolean isDoBackup() {

		return fieldDoBackup;
	}

	/**Returns whether the installConduit will be run.*/
	public boolean isDoInstall() {

		return fieldDoInstall;
	}

	/**Returns whether the sync has ended with the pilot as it should.*/
	public boolean isSyncOK() {

		return fieldSyncOK;
	}

	public void killSyncDialog() {

		// dlgIsShown keeps dispose from running twice when both end and abort are reported.
		if (dlgIsShown) {
			dlgIsShown = false;
			getSyncDialog().dispose();
		}
	}


	/**This method loads all Conduits from the "Conduits" directory and prints their names.
	* @param args Arguments for the execution of the method.
	*/
	public static void main(String args[]) {

		try {

			ConduitManager cm = new ConduitManager();
			cm.readAll("Conduits");
			Enumeration e = cm.installedConduits.elements();
			while (e.hasMoreElements()) {
				Conduit c = (Conduit) e.nextElement();
				System.out.println(c.getConduitName());

			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**This method is called when a communication ERROR raises.
	*/
	public void processAbort() {

    	// Set before the dialog closes so the next syncSuspendable call throws UserBreakException.
    	pilotForcesAbort = true;
		processMyMessage("processAbort(): JSync says HS is aborted!");
        killSyncDialog();
	}


	/**This method is called when a communication process terminates.
	*/
	public void processEnd() {

		fieldSyncOK = true;
		processMyMessage("processEnd(): JSync says HS is complete!");
        killSyncDialog();
	}


	/**This method is called when a message have to be displayed.
	* @param msg The string containing the message.
	*/
	public void processMessage(String msg) {

		getSyncDialog().setNewText("   JSync: " + msg);
	}

	/**This method is used to notify messages that comes from the ConduitManager itself.
	* @param msg The string containing the message.
	*/
	private void processMyMessage(String msg) {

		getSyncDialog().setNewText("CM: " + msg);
	}


	/**This method reads all the Conduits implemented by the user.
	* @param path String containing the path where the method should obtain the Conduits.
	*/
	public synchronized void readAll(String path) {

		// list() returns null when the path is not a readable directory; no conduits are loaded
		// then.
		String fileList[] = (new java.io.File(path)).list();
		ClassLoader cl = new ConduitLoader();

		// Replaces, not merges, any conduits added earlier.
		installedConduits = new Hashtable();
		for (int i = 0; fileList != null && i < fileList.length; i++) {
			if (fileList[i].endsWith("Conduit.class")) {
				try {

					// Only files ending in "Conduit.class" are tried; a failing class is printed
					// and skipped so the rest still load.
					Object obj = cl.loadClass(path + File.separator + fileList[i]).newInstance();
					if (obj instanceof Conduit)
						installedConduits.put(String.valueOf(((Conduit) obj).getCreatorID()), obj);
				}
				catch(Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**This method is used to run the real synchronization work.
	*/

	public void run() {

		// Wait until the dialog exists
		while (hsDlg == null) {
			try {
				sleep(10);
			}
			catch (InterruptedException e) {
			}
		}
		// The wait above polls every 10 ms until runSync has created the dialog.
		processMyMessage("Using the following conduits :");
		Enumeration installed = installedConduits.elements();
		while (installed.hasMoreElements()) {
			processMyMessage(((Conduit) installed.nextElement()).getConduitName());
		}

		// Begin the HotSync
		try {
			syncObj.hotSyncBegin();
		}
		catch(SyncException ge) {
			ge.printStackTrace();
			return;
		}

		try {
			processMyMessage("Reading UserrInfo...");
			//Ottengo informazioni sull'utente
			UserInfo ui = new UserInfo();
			syncObj.readUserInfo(ui);

			//Open database-list from connected pilot

			syncObj.openConduit("");

			processMyMessage("Reading Databases...");

			// Databases without a matching conduit, and CitiesDB and VendorsDB always, go to the
			// backup list instead.
			Vector dbiList = syncObj.getDBList(JSync.dlpDBListRAM);
			Vector backupList = new Vector();

			if (dbiList != null) {
			try {

				Enumeration e = dbiList.elements();

				while (e.hasMoreElements()) {

					DBInfo dbi = (DBInfo) e.nextElement();

					// set your conduit suspendable, i.e. a "Calling-In" mode conduit
					// which makes use of the JSync synchronization API
					syncSuspendable();

					// Databases flagged as excluded are neither synced nor backed up.
					if (dbi.isExcludeFromSync()) {
						continue;
					} // -> next App!

					// look for adequate conduit
					Conduit conduit = getConduit(dbi.creatorID);
					if (conduit != null && !dbi.name.equals("CitiesDB") && !dbi.name.equals("VendorsDB")) { // run conduit
						conduit.addSyncEventListener(this);
						conduit.run(syncObj, dbi);
					} else { // no conduit exists: put in backup list
						backupList.addElement(dbi);
					} //next db on pilot!
				}

				// Backup some apps
				if (isDoBackup()) {
					processMyMessage("Now doing backups...");
					Conduit conduit = getBackupConduit();
					conduit.addSyncEventListener(this);
					e = backupList.elements();
					while (e.hasMoreElements()) {
						DBInfo dbi = (DBInfo) e.nextElement();
						syncSuspendable();
						conduit.run(syncObj, dbi);
					}
				}

				// Install some apps
				if (isDoInstall()) {
					processMyMessage("Now installing...");
					Conduit conduit = getInstallConduit();
					conduit.addSyncEventListener(this);
					syncSuspendable();
					conduit.run(syncObj, null);
				}

			} catch (UserBreakException gue) { // break here!
				// A user break returns without hotSyncEnd; syncAbort ends the hotsync itself.
				System.out.println("run() ended");
				return;
			}
			}
		}
		catch(SyncException ge) {
			ge.printStackTrace();
			return;
		}

		{
		processMyMessage("ConduitManager.run() -end");
		} // end HOTSYNC

		// End the HotSync
		try {
			syncObj.hotSyncEnd();
		}
		catch(SyncException ge) {
			ge.printStackTrace();
		}

	} // .run() -end

	/**This method is called to run the synchronization task.
	*/
	public void runSync() {

		// The thread starts before the dialog is shown; run() waits on hsDlg for this reason.
		this.start();
	    dlgIsShown = true;
		getSyncDialog().show();
	}


	/**Sets the fixed backup Conduit.
	* @param c The Conduit implementing the backup functionality. The backup Conduit overrides any previously set BackupConduit.
	*/
	public void setBackupConduit(Conduit c) {

		fieldBackupConduit = c;
	}


	/**Sets whether the backupConduit will be run or not.
	* @param repl If <CODE>repl</CODE> is true, the backupConduit is being run.
	*/
	public void setDoBackup(boolean repl) {

		fieldDoBackup = repl;
	}


	/**Sets whether the installConduit will be run or not.
	* @param flag If <CODE>flag</CODE> is true, the installConduit is being run.
	*/
	public void setDoInstall(boolean flag) {

		fieldDoInstall = flag;
	}

	/**Sets the fixed install Conduit.
	* @param c The Conduit implementing the install functionality. The install Conduit overrides any previously set InstallConduit.
	*/
	public void setInstallConduit(Conduit c) {

		fieldInstallConduit = c;
	}


	/**Aborts the hotsync process.
	*/
	public boolean syncAbort() {

		processMyMessage("Aborting HOTSYNC ...");

		// Cleared suspendHS lets a waiting syncSuspendable stop waiting; userBreak then makes it
		// throw.
		userBreak = true;
		suspendHS = false;

		try {
			syncObj.hotSyncContinue();
		}
		catch(SyncException ge) {
			System.out.println("Exception in hotSyncContinue()");
			return false;
		}

		try {
			syncObj.hotSyncEnd();
		}
		catch(SyncException ge) {
			System.out.println("Exception in hotSyncEnd()");
			return false;
		}

		return true;
	}


	/**Continues the suspended hotsync process.
	*/
	public boolean syncContinue() {

		try {

			syncObj.hotSyncContinue();
			userBreak = false;
			suspendHS = false;

		}
		catch(SyncException ge) {

			userBreak = false;
			suspendHS = false;
			return false;
		}

		return true;
	}


	/**Suspends the synchro process. But only if the
	 * conduit is suspendable (in calling-in modus)
	 */
	public boolean syncSuspend() {

		userBreak = false;
		suspendHS = true;

		try {

			// Polls every 500 ms until the worker reaches a suspendable point, giving up after
			// five tries, about 2500 ms.
			for (int i=0; ; i++) {

				if (suspendable)
					break;
				Thread.currentThread().sleep(500);
				if (i >= 4) { // max 2500 ms
		    		suspendHS = false;
					return false;
				}
			}
		}
		catch (InterruptedException ste) {
		}

		try {

			syncObj.hotSyncSuspend();
		}
		catch (SyncException e) {

			suspendHS = false;
			processMyMessage("Hotsync.suspend() exception.");
			return false;
		}

		return true;
	}


	/**Called in a suspendable synchro
	*/
	synchronized private void syncSuspendable() throws UserBreakException {

		// Set while this method runs, its wait included, which is the window syncSuspend waits for.
		suspendable = true;

		// While a suspension is pending, and after an abort from the pilot, waits in one-second
		// steps until syncContinue or syncAbort releases it, then goes on or breaks out.
		if (pilotForcesAbort || suspendHS) {
			try {
				// Suspended, or pilot forces abort
				// wait for suspendHS = false
				// and then go on, or throw UserBreakException
				for (;;) {
					if (suspendHS == false) {
						break;
					}
					Thread.currentThread().sleep(1000);
				}
			}
			catch (InterruptedException ste) {
			}
		}

		// suspendable is cleared on both paths so syncSuspend does not see a stale true.
		if (userBreak || pilotForcesAbort) {
			suspendable = false;
			throw new UserBreakException("");
		}

		suspendable = false;

	}

}
