package ctag.pilot.cdk;

import ctag.pilot.DBInfo;
import ctag.pilot.PilotFile;
import ctag.pilot.Record;
import ctag.pilot.Resource;
import ctag.pilot.hotsync.JSync;
import ctag.pilot.hotsync.SyncException;
import ctag.types.ByteBuffer;

import java.io.File;
import java.io.IOException;

/**
 * A class derived from Conduit class.
 * It provides backup functionality to the Ctag application, creating a backup in the specified directory of a record/resource database.
 */

public class BackupConduit extends Conduit {

	public BackupConduit() {

		// Default values
		setConduitName("Backup-Conduit");
		fieldCreatorID = 0;
		fieldDirectory = "backup";
		fieldPriority = 100;
		fieldSyncDirection = 0;
		fieldIntegrate = 0;
		fieldModule = "";
	}

	public boolean checkFirst() {

		// Creates the backup directory on first use; returns false only if it still is not a
		// directory afterwards.
		File entryDir = new File(getDirectory(), "");
		if (!entryDir.isDirectory())
			// Create the directory
			entryDir.mkdir();
		if (!entryDir.isDirectory())
			// something was wrong and the directory is still missing
			return false;

		return true;
	}


	public int getConduitVersion() {

		return 1;
	}


	/**
	 * Backs up the given database of the pilot into a file in the backup directory.
	 * @param jsy a JSync object
	 * @param dbi a DBInfo object
	 */

	public void run(JSync jsy, DBInfo dbi) {

		// -1 means no database was opened, so the error path knows whether closeDB is needed.
		byte hDB = -1;
		PilotFile dbfile = null;

		if (jsy == null || dbi == null)
			return;

		if (!checkFirst())
			return;
		try {
			// Open backup-conduit

			jsy.openConduit(getConduitName());

			// Build the filename (dbi.isResource == PRC or PDB)
			File backupFile = new File(getDirectory(),
								dbi.name +
								(dbi.isResource() ? ".prc" : ".pdb"));
			// Compares canonical paths so a database name holding path separators or ".." cannot
			// place the file outside the backup directory.
			File backupDir = new File(getDirectory(), "").getCanonicalFile();
			if (!backupDir.equals(backupFile.getCanonicalFile().getParentFile()))
				throw new IOException("Invalid database name: " + dbi.name);

			// Open database
			hDB = jsy.openDB(JSync.dlpOpenRead, dbi.name);
			// Create pdbFile on disk
			dbfile = new PilotFile(backupFile, "rw");

			// Add AppInfoBlock to pdbFile
			ByteBuffer appBlock = new ByteBuffer(4);
			// The app block is optional; it is attached only when the read succeeds.
			if (jsy.readAppBlock(hDB, 0, 0xffff, appBlock))
				dbfile.setAppBlock(appBlock);

			// Add record or resource info to pdbFile
			dbfile.setDbInfo(dbi);

			// Read all records from database in pilot
			int nevents = jsy.readOpenRecordCount(hDB);

			// Fake success (if there are no records)
			boolean res = true;

			// Stops at the first failed read, which fails the backup; res starts true so an empty
			// database still writes a file.
			for (int i = 0; i < nevents && res; i++) {

				if (dbi.isResource()) {

					Resource resource = new Resource();
					res = jsy.readResourceByIndex(hDB, i, resource);
					if (res)
						// Append
						dbfile.append(resource);
				}
				else {

					Record record = new Record();
					res = jsy.readRecordByIndex(hDB, i, record);
					if (res)
						// Append
						dbfile.append(record);
				}

			}

			if (!res)
				throw new IOException(dbi.name + ": record not read");

			// Save the pdbFile
			dbfile.write();
			dbfile.close();

			jsy.closeDB(hDB);
		}
		catch(Exception e) {
			e.printStackTrace();
			fireMessage(dbi.name + " not backed up, ERROR !!!!!!!");

			// On failure the database is still closed and nothing is written, so the backup of an
			// earlier sync stays as it was; close errors are ignored.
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
