package ctag.pilot.cdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ctag.pilot.CardInfo;
import ctag.pilot.MemoAppInfo;
import ctag.pilot.MemoRecord;
import ctag.pilot.PilotDate;
import ctag.pilot.PilotFile;
import ctag.pilot.Record;
import ctag.pilot.SysInfo;
import ctag.pilot.UserInfo;
import ctag.pilot.hotsync.JSync;
import ctag.pilot.hotsync.SyncEventListener;
import ctag.pilot.hotsync.SyncException;
import ctag.types.ByteBuffer;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HotSync against the handheld stand-in over the virtual cradle, joined as ExpressSync.startSync joins it. */
public class SyncTest {
    private Cradle cradle;

    @Before
    public void setUp() throws Exception {
        cradle = new Cradle();
    }

    @After
    public void tearDown() throws Exception {
        cradle.close();
    }

    /**
     * The listener must be set before runSync. pressHotSyncWhenAsked presses the button on another
     * thread once the log shows PRESS HOTSYNC, because runSync blocks until the session ends.
     */
    private void sync(boolean backup, boolean install) throws Exception {
        JSync jsync = new JSync();
        ConduitManager cm = ConduitManager.getInstance(jsync, backup, install);
        jsync.setSyncListener(cm);
        cradle.pressHotSyncWhenAsked();
        cm.runSync();
        assertEquals(0, cradle.waitForPilot());
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * The file is read in full and closed, and the tests then take records, blocks and DBInfo from
     * the returned object.
     */
    private static PilotFile read(File f) throws Exception {
        PilotFile pf = new PilotFile(f, "r");
        pf.read();
        pf.close();
        return pf;
    }

    @Test(timeout = 120000)
    public void backupWritesEveryDatabase() throws Exception {
        cradle.withSamples();
        sync(true, false);
        String[] names = cradle.memory.list();
        for (int i = 0; i < names.length; i++)
            assertArrayEquals(names[i], bytes(new File(cradle.memory, names[i])), bytes(new File("backup", names[i])));
        PilotFile memos = read(new File("backup", "MemoDB.pdb"));
        MemoAppInfo appInfo = new MemoAppInfo();
        appInfo.fromBuffer(memos.getAppBlock());
        // Backup contents are also parsed: category 2 is named Personal, record 1 is in category
        // 2, record 3 is larger than 1024 bytes, and the creation date is 14.3.101.
        assertEquals("Personal", appInfo.getCategoryAppInfo().names[2]);
        assertEquals(2, memos.getRecord(1).category);
        assertTrue(memos.getRecord(3).getSize() > 1024);
        assertEquals("[Date: 14.3.101; Time: 0:0:0]", memos.getDbInfo().createDate.toString());
    }

    @Test(timeout = 120000)
    public void installMovesADatabaseOntoTheHandheld() throws Exception {
        new File("install").mkdir();
        byte[][] records = {"one".getBytes(), "two".getBytes()};
        // writeDatabase assigns categories i % 3, so the second record, "two", has category 1,
        // which is checked once it is on the handheld.
        Cradle.writeDatabase(new File("install", "New.pdb"), "NewDB", records);
        sync(false, true);
        // A successful install removes the file from install.
        assertFalse(new File("install", "New.pdb").exists());
        PilotFile onHandheld = read(new File(cradle.memory, "NewDB.pdb"));
        assertEquals(2, onHandheld.getNumOfRecords());
        assertArrayEquals("two".getBytes(), onHandheld.getRecord(1).toBuffer().getData());
        assertEquals(1, onHandheld.getRecord(1).category);
    }

    @Test(timeout = 120000)
    public void anInstallThatDoesNotFitKeepsItsFile() throws Exception {
        // the handheld's 4 MB of memory are nearly full
        Cradle.writeDatabase(new File(cradle.memory, "Full.pdb"), "Full", new byte[][] {new byte[4 * 1024 * 1024 - 200]});
        new File("install").mkdir();
        Cradle.writeDatabase(new File("install", "New.pdb"), "NewDB", new byte[][] {new byte[300]});
        sync(false, true);
        // A failed install keeps its file in install and logs an error for the database name.
        assertTrue(new File("install", "New.pdb").exists());
        assertTrue(Cradle.log().contains("NewDB not written, ERROR"));
    }

    @Test(timeout = 120000)
    public void anUnpluggedCableEndsTheSyncAndKeepsTheEarlierBackup() throws Exception {
        // 200 records of 500 bytes, about 100,000 bytes, make the backup last long enough for the
        // cable to be pulled while it runs.
        byte[][] records = new byte[200][];
        for (int i = 0; i < records.length; i++)
            records[i] = new byte[500];
        Cradle.writeDatabase(new File(cradle.memory, "Many.pdb"), "Many", records);
        new File("backup").mkdir();
        // The earlier backup holds one record; its bytes must be unchanged after the interrupted
        // sync.
        Cradle.writeDatabase(new File("backup", "Many.pdb"), "Many", new byte[][] {"earlier".getBytes()});
        byte[] earlier = bytes(new File("backup", "Many.pdb"));
        // This watcher polls the log and destroys the virtual cradle one second after the backup
        // conduit opens.
        new Thread() {
            public void run() {
                try {
                    while (!Cradle.log().contains("Opening Conduit: Backup-Conduit"))
                        Thread.sleep(50);
                    Thread.sleep(1000); // amid the records
                    cradle.unplug();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        JSync jsync = new JSync();
        ConduitManager cm = ConduitManager.getInstance(jsync, true, false);
        jsync.setSyncListener(cm);
        cradle.pressHotSyncWhenAsked();
        cm.runSync();
        assertArrayEquals(earlier, bytes(new File("backup", "Many.pdb")));
        assertTrue(Cradle.log().contains("Many not backed up, ERROR"));
    }

    /** JSync as a library, with no listener: the button is pressed before anything asks for it. */
    private JSync beginWithoutAListener() throws Exception {
        cradle.pressHotSync();
        JSync jsync = new JSync();
        jsync.hotSyncBegin();
        return jsync;
    }

    @Test(timeout = 120000)
    public void aSessionWithoutAListener() throws Exception {
        beginWithoutAListener().hotSyncEnd();
        assertEquals(0, cradle.waitForPilot());
    }

    @Test(timeout = 120000)
    public void anUnpluggedCableIsASyncExceptionWithoutAListener() throws Exception {
        JSync jsync = beginWithoutAListener();
        // Without a listener, the broken link has to come back from hotSyncEnd as a SyncException.
        cradle.unplug();
        try {
            jsync.hotSyncEnd();
            fail("no SyncException");
        } catch (SyncException expected) {
        }
    }

    private void aRecordGoesBothWays(int downSize, int upSize) throws Exception {
        byte[] down = new byte[downSize], up = new byte[upSize];
        // The arrays are otherwise zero, so a nonzero last byte shows a record that was cut short
        // or shifted.
        down[downSize - 1] = 1;
        up[upSize - 1] = 2;
        // a record after it shows that its size moved the offsets right
        Cradle.writeDatabase(new File(cradle.memory, "Down.pdb"), "Down", new byte[][] {down, {3}});
        new File("install").mkdir();
        Cradle.writeDatabase(new File("install", "Up.pdb"), "Up", new byte[][] {up, {4}});
        sync(true, true);
        PilotFile backedUp = read(new File("backup", "Down.pdb")), installed = read(new File(cradle.memory, "Up.pdb"));
        assertArrayEquals(down, backedUp.getRecord(0).toBuffer().getData());
        assertArrayEquals(new byte[] {3}, backedUp.getRecord(1).toBuffer().getData());
        assertArrayEquals(up, installed.getRecord(0).toBuffer().getData());
        assertArrayEquals(new byte[] {4}, installed.getRecord(1).toBuffer().getData());
    }

    /**
     * The sizes sit on either side of the 2048-byte message size named below, one in each
     * direction.
     */
    @Test(timeout = 120000)
    public void aDlpMessageOfExactly2048BytesGoesBothWays() throws Exception {
        // a record of 2030 bytes makes a 2048-byte reply, one of 2034 bytes a 2048-byte request
        aRecordGoesBothWays(2030, 2034);
    }

    @Test(timeout = 120000)
    public void aRecordOfMoreThan32767BytesGoesBothWays() throws Exception {
        // Both sizes exceed 32767, the largest value a signed 16-bit length can hold.
        aRecordGoesBothWays(33000, 40000);
    }

    /** The JSync calls that no conduit of the project makes, in one session. */
    @Test(timeout = 120000)
    public void jsyncCallsOfOneSession() throws Exception {
        cradle.withSamples();
        // This listener presses the button itself when asked and ignores the end and abort events.
        JSync jsync = new JSync(new SyncEventListener() {
            public void processMessage(String message) {
                if (message.startsWith("PRESS HOTSYNC")) {
                    try {
                        cradle.pressHotSync();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            public void processEnd() {
            }

            public void processAbort() {
            }
        });
        jsync.hotSyncBegin();

        UserInfo user = new UserInfo();
        assertTrue(jsync.readUserInfo(user));
        assertTrue(user.toString().contains("Stand-in User"));
        // The value 77 is written and must be read back, which shows writeUserInfo reaches the
        // handheld.
        user.lastSyncPC = 77;
        assertTrue(jsync.writeUserInfo(user));
        UserInfo again = new UserInfo();
        jsync.readUserInfo(again);
        assertEquals(77, again.lastSyncPC);
        SysInfo sys = jsync.readSysInfo();
        assertEquals("PilotStandIn", sys.name);
        CardInfo card = jsync.readCardInfo(0);
        assertTrue(card.toString().contains("Stand-in RAM"));

        Calendar now = Calendar.getInstance();
        PilotDate date = jsync.getSysDateTime();
        // The handheld date uses the same offsets as PilotDate: the year less 1900 and a
        // zero-based month, as Calendar reports the month.
        assertEquals(now.get(Calendar.YEAR) - 1900, date.year);
        assertEquals(now.get(Calendar.MONTH), date.month);
        date.year = 99;
        date.month = 11;
        date.day = 24;
        assertTrue(jsync.setSysDateTime(date));
        date = jsync.getSysDateTime();
        assertEquals("24.12.99", date.day + "." + (date.month + 1) + "." + date.year);
        assertTrue(jsync.addSyncLogEntry("Synced by the test"));

        // The database handle is a byte, and every later call on the database passes it.
        byte db = jsync.openDB(JSync.dlpOpenReadWrite, "MemoDB");
        MemoAppInfo appInfo = new MemoAppInfo();
        assertTrue(jsync.readAppInfo(db, appInfo));
        assertEquals("Business", appInfo.getCategoryAppInfo().names[1]);
        Record rec = new Record();
        assertTrue(jsync.readRecordByID(db, 0x100003, rec));
        assertEquals("Meeting notes", new MemoRecord(rec, true).text);
        assertEquals(1, rec.category);
        // With no record yet modified, the scan finds nothing and leaves lastError at 5.
        assertFalse(jsync.readNextModifiedRecord(db, rec));
        assertEquals(5, jsync.lastError);

        Record changed = new Record(new ByteBuffer(1).appendString("changed"));
        changed.modified = true;
        // writeRecord returns the new record's id, and resetDBIndex restarts the modified-record
        // scan so the record just written is found.
        int id = jsync.writeRecord(db, changed);
        assertTrue(jsync.resetDBIndex(db));
        assertTrue(jsync.readNextModifiedRecord(db, rec));
        assertEquals(id, rec.getId());
        // Once the sync flags are cleared and the index is reset, the same scan finds no modified
        // record.
        assertTrue(jsync.resetSyncFlags(db));
        assertTrue(jsync.resetDBIndex(db));
        assertFalse(jsync.readNextModifiedRecord(db, rec));

        // Deleting with false leaves the record readable and marked deleted until cleanUpDatabase
        // removes it.
        assertTrue(jsync.deleteRecord(db, id, false));
        assertTrue(jsync.readRecordByID(db, id, rec));
        assertTrue(rec.isDeleted());
        assertTrue(jsync.cleanUpDatabase(0));
        assertFalse(jsync.readRecordByID(db, id, rec));
        assertTrue(jsync.deleteRecord(db, 0x100001, true));
        // After deleting with true, the open count is 4, yet that record can still be read, marked
        // deleted.
        assertEquals(4, jsync.readOpenRecordCount(db));
        assertTrue(jsync.readRecordByID(db, 0x100001, rec));
        assertTrue(rec.isDeleted());

        ByteBuffer sort = new ByteBuffer(1).appendData(new byte[] {3, 2, 1});
        assertTrue(jsync.writeSortBlock(db, sort));
        ByteBuffer sortBack = new ByteBuffer(1);
        // The three-byte sort block is read back from offset 0 with a maximum length of 0xffff and
        // must match what was written.
        assertTrue(jsync.readSortBlock(db, 0, 0xffff, sortBack));
        assertArrayEquals(sort.getData(), sortBack.getData());
        assertTrue(jsync.closeDB(db));
        jsync.hotSyncEnd();
        assertEquals(0, cradle.waitForPilot());
        assertTrue(cradle.pilotOutput(), cradle.pilotOutput().contains("sync log: Synced by the test"));
        assertTrue(cradle.pilotOutput().contains("1999"));
        PilotFile saved = read(new File(cradle.memory, "MemoDB.pdb"));
        assertEquals(4, saved.getNumOfRecords());
        assertArrayEquals(sort.getData(), saved.getSortInfo().getData());
    }
}
