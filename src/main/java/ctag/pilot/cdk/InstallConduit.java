package ctag.pilot.cdk;

import ctag.pilot.DBInfo;
import ctag.pilot.PilotFile;
import ctag.pilot.Record;
import ctag.pilot.Resource;
import ctag.pilot.hotsync.JSync;
import ctag.pilot.hotsync.SyncException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A class derived from Conduit class.
 * It provides installation functionality to the Ctag application, installing on the pilot the record/resource databases found in the install directory.
 */

public class InstallConduit extends Conduit {

	public InstallConduit() {

		// Default values
		setConduitName("Install-Conduit");
		fieldCreatorID = 0;
		fieldDirectory = "install";
		fieldPriority = 100;
		fieldSyncDirection = 0;
		fieldIntegrate = 0;
		fieldModule = "";
	}


	public int getConduitVersion() {

		return 1;
	}

	/**
	 * Installs every database file of the install directory on the pilot and deletes each file once all of it is written.
	 * @param jsy a JSync object
	 * @param dbi a DBInfo object
	 */

	public void run(JSync jsy, DBInfo dbi) {

		// -1 means no database is open; both are reset per file, so the error path closes only
		// what this file opened.
		byte hDB = -1;
		PilotFile dbfile = null;

		if (jsy == null) {
            return;
		}

		// Check if install directory exists
		File entryDir = new File(getDirectory(), "");
		// Creates the install directory on first use and does nothing if that fails.
		if (!entryDir.isDirectory()) {
			entryDir.mkdir(); // Create the directory
		}
		if (!entryDir.isDirectory()) { // something was wrong and the directory is still missing
			return;
		}

		// Install files in directory
		String fl[];
		fl = entryDir.list();
		for (int i = 0; i < fl.length; i++) {

			hDB = -1;
			dbfile = null;
			try {

				// Each file is handled in its own try, so one bad file does not stop the others.
				jsy.openConduit(getConduitName());

				// Get on disk DB info (PDB file)
				File backupFile = new File(getDirectory(), fl[i]);
				dbfile = new PilotFile(backupFile, "rw");
				dbfile.read();
				DBInfo dbi_onDisk = dbfile.getDbInfo();
				boolean written = true;

				if (true) {

					// Delete database
					jsy.deleteDB(dbi_onDisk.name);
					// Create database
					hDB = jsy.createDB(dbi_onDisk);
					boolean created = true;
					if (created == false) {
						fireMessage(dbi_onDisk.name + " not created, ERROR !!!!!!!");
					}

					// Write AppInfoBlock
					written = jsy.writeAppBlock(hDB, dbfile.getAppBlock());
					// A failed app block write leaves written false, which also skips every
					// record.
					if (!written) { // the records are skipped as well
						fireMessage(dbi_onDisk.name + " no appblock written, ERROR !!!!!!!");
					}

					// Write records
					int recwritten = 0;
					// Stops at the first failed record; recwritten counts those written before it.
					for (Enumeration e = dbfile.getRecords().elements(); written && e.hasMoreElements();) {

						if (dbi_onDisk.isResource()) {
							Resource resource = (Resource) e.nextElement();
							written = jsy.writeResource(hDB, resource);
						}
						else {
							Record record = (Record) e.nextElement();
							// writeRecord signals failure with -1.
							if (jsy.writeRecord(hDB, record) != -1) {
								written = true;
							}
							else {
								written = false;
							}
						}

						if (written) {
							recwritten++;
						}
					}

					if (!written) {
						fireMessage(dbi_onDisk.name + " not written, ERROR !!!!!!!" + recwritten);
					}
				}

				// Close PDB-file
				dbfile.close();

				// Close database
				jsy.closeDB(hDB);

				// Delete PDB-file, only once all of it is on the pilot
				if (written)
					backupFile.delete();
			}
			catch (Exception e) {
				e.printStackTrace();
				if (hDB != -1) {
					try {
						jsy.closeDB(hDB);
					}
					catch (SyncException exc) {
					}
				}
				// Close PDB-file
				if (dbfile != null) {
					try {
						dbfile.close();
					}
					catch (IOException exc) {
					}
				}
			}

		}
	}

}
