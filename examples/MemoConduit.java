import ctag.pilot.DBInfo;
import ctag.pilot.MemoRecord;
import ctag.pilot.Record;
import ctag.pilot.cdk.Conduit;
import ctag.pilot.cdk.ConduitManager;
import ctag.pilot.hotsync.JSync;
import ctag.pilot.hotsync.SyncException;

/**
 * Example conduit for the Memo database (creator ID memo): it reads the memos through
 * JSync and fires each memo's text as a message. Compiled into the Conduits folder, it
 * is loaded by ConduitManager.readAll("Conduits").
 */
public class MemoConduit extends Conduit {

	public MemoConduit() {

		setConduitName("Memo-Conduit");
		// Packs the four characters into one int, first character in the high byte: 'm' sits in
		// bits 24–31 and 'o' in bits 0–7.
		fieldCreatorID = ('m' << 24) | ('e' << 16) | ('m' << 8) | 'o';
	}

	public int getConduitVersion() {

		return 1;
	}

	public void run(JSync jsy, DBInfo dbi) {

		try {
			byte hDB = jsy.openDB(JSync.dlpOpenRead, dbi.name);
			int count = jsy.readOpenRecordCount(hDB);
			for (int i = 0; i < count; i++) {
				Record record = new Record();
				// A record that cannot be read is skipped without a message, and the loop goes on
				// with the next index.
				if (jsy.readRecordByIndex(hDB, i, record))
					fireMessage(new MemoRecord(record, true).text);
			}
			jsy.closeDB(hDB);
		}
		catch (SyncException e) {
			// Any SyncException ends the whole run, and the error is shown as a message instead of
			// being passed on.
			fireMessage("Memo-Conduit: " + e.getMessage());
		}
	}

	/**
	 * A host's part: a ConduitManager with the conduits of the Conduits folder runs one sync.
	 */
	public static void main(String[] args) {

		JSync jsync = new JSync();
		ConduitManager cm = ConduitManager.getInstance(jsync);
		cm.readAll("Conduits");
		jsync.setSyncListener(cm);
		cm.runSync();
		// the sync dialog's hidden owner frame would keep the program alive
		System.exit(0);
	}
}
