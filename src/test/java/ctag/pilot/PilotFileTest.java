/*
 * Writes Pilot databases with PilotFile and reads them back through a second PilotFile opened
 * read-only. The tests check that header fields, app and sort blocks, and each record or resource
 * survive the round trip. Each test works in its own temporary directory, which is emptied and
 * removed afterwards; reread opens, reads and closes a file in one step. The cases are a record
 * database, a resource database with one large resource, a sort block without an app block, and
 * overwriting a file with a smaller database.
 */
package ctag.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ctag.pilot.cdk.Cradle;
import ctag.types.ByteBuffer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class PilotFileTest {
    private final File dir = Files.createTempDirectory("pdb").toFile();

    /**
     * The constructor is declared with throws Exception so that the initializer of dir may throw
     * the checked exception of createTempDirectory.
     */
    public PilotFileTest() throws Exception {
    }

    @After
    public void tearDown() {
        File[] files = dir.listFiles();
        // The directory must be emptied first, or delete cannot remove it.
        for (int i = 0; i < files.length; i++)
            files[i].delete();
        dir.delete();
    }

    private static PilotFile reread(File f) throws Exception {
        PilotFile pf = new PilotFile(f, "r");
        pf.read();
        pf.close();
        return pf;
    }

    @Test
    public void recordDatabaseRoundTrip() throws Exception {
        File f = new File(dir, "Memo.pdb");
        PilotFile pf = new PilotFile(f, "rw");
        DBInfo dbi = new DBInfo();
        dbi.name = "MemoDB";
        dbi.type = Cradle.fourCC("DATA");
        dbi.creatorID = Cradle.fourCC("memo");
        dbi.flags = DBInfo.dlpDBFlagBackup;
        dbi.version = 3;
        // The year counts from 1900 and the month is 0-based, so year 101, month 4, day 17 prints
        // below as 17.5.101, with only the month shifted by one.
        dbi.createDate.year = 101;
        dbi.createDate.month = 4;
        dbi.createDate.day = 17;
        dbi.modifyDate.year = 102;
        dbi.modifyDate.month = 11;
        dbi.modifyDate.day = 31;
        pf.setDbInfo(dbi);
        CategoryAppInfo cai = new CategoryAppInfo();
        cai.names[1] = "Business";
        pf.setAppBlock(cai.toBuffer());
        pf.getSortInfo().appendData(new byte[] {2, 1, 0});
        // one record built in code, one as read from the handheld
        Record built = new Record(new ByteBuffer(1).appendString("built"));
        built.setId(7);
        built.category = 1;
        built.secret = true;
        Record synced = new Record();
        // The sync buffer holds a 4-byte ID of 8, then two shorts, 1 and 7, where the 7 matches
        // "synced" plus its 0 terminator, then the dirty attribute byte, category 2 and the data.
        synced.fromSyncBuffer(new ByteBuffer(1).appendInt(8).appendShort(1).appendShort(7)
                .appendByte(Record.dlpRecAttrDirty).appendByte(2).appendString("synced"));
        pf.append(built);
        pf.append(synced);
        pf.write();
        pf.close();

        PilotFile back = reread(f);
        DBInfo info = back.getDbInfo();
        assertEquals("MemoDB", info.name);
        assertEquals("DATA", info.getType());
        assertEquals(Cradle.fourCC("memo"), info.creatorID);
        assertTrue(info.isBackup());
        assertEquals(3, info.version);
        assertEquals("[Date: 17.5.101; Time: 0:0:0]", info.createDate.toString());
        assertEquals("[Date: 31.12.102; Time: 0:0:0]", info.modifyDate.toString());
        assertArrayEquals(cai.toBuffer().getData(), back.getAppBlock().getData());
        assertArrayEquals(new byte[] {2, 1, 0}, back.getSortInfo().getData());
        assertEquals(2, back.getNumOfRecords());
        Record r0 = back.getRecord(0), r1 = back.getRecord(1);
        assertEquals(7, r0.getId());
        assertEquals("built", r0.toBuffer().getString(0));
        assertEquals(1, r0.category);
        assertTrue(r0.secret);
        assertEquals(8, r1.getId());
        assertEquals("synced", r1.toBuffer().getString(0));
        assertEquals(2, r1.category);
        // The dirty attribute from the sync buffer reads back as modified.
        assertTrue(r1.modified);
    }

    @Test
    public void resourceDatabaseRoundTrip() throws Exception {
        File f = new File(dir, "App.prc");
        PilotFile pf = new PilotFile(f, "rw");
        DBInfo dbi = new DBInfo();
        dbi.name = "App";
        dbi.type = Cradle.fourCC("appl");
        dbi.flags = DBInfo.dlpDBFlagResource;
        pf.setDbInfo(dbi);
        // 40000 bytes with a 3 in the last one, so a resource that is cut short fails the
        // comparison.
        byte[] code = new byte[40000];
        code[39999] = 3;
        for (int i = 0; i < 2; i++) {
            byte[] body = i == 0 ? code : new byte[] {1, 2, 4};
            Resource res = new Resource();
            // Each buffer holds a 4-byte type, a 2-byte ID, the short i, a 2-byte length and the
            // body. The ID 40000 and the length 40000 are both above 32767, so they only come back
            // right if read as unsigned.
            res.fromSyncBuffer(new ByteBuffer(1).appendInt(Cradle.fourCC(i == 0 ? "code" : "tAIN"))
                    .appendShort(40000 + i).appendShort(i).appendShort(body.length).appendData(body));
            assertEquals(40000 + i, res.getId());
            pf.append(res);
        }
        pf.write();
        pf.close();

        PilotFile back = reread(f);
        assertTrue(back.getDbInfo().isResource());
        assertEquals(2, back.getNumOfRecords());
        assertArrayEquals(code, ((Resource) back.getRecords().elementAt(0)).toBuffer().getData());
        Resource r1 = (Resource) back.getRecords().elementAt(1);
        assertEquals(Cradle.fourCC("tAIN"), r1.getType());
        assertEquals(40001, r1.getId());
        assertArrayEquals(new byte[] {1, 2, 4}, r1.toBuffer().getData());
    }

    @Test
    public void sortInfoWithoutAppBlock() throws Exception {
        File f = new File(dir, "Sorted.pdb");
        PilotFile pf = new PilotFile(f, "rw");
        pf.setDbInfo(new DBInfo());
        // Only a sort block is set, so its place in the file must not depend on an app block
        // coming before it.
        pf.getSortInfo().appendData(new byte[] {1, 0, 0, 1, 2, 3});
        pf.append(new Record(new ByteBuffer(1).appendString("a")));
        pf.append(new Record(new ByteBuffer(1).appendString("b")));
        pf.write();
        pf.close();

        PilotFile back = reread(f);
        assertArrayEquals(new byte[] {1, 0, 0, 1, 2, 3}, back.getSortInfo().getData());
        // The second record is checked as well, so that a record placed wrongly after the sort
        // block would show.
        assertEquals("b", back.getRecord(1).toBuffer().getString(0));
    }

    @Test
    public void rewritingWithASmallerDatabaseLeavesNoTail() throws Exception {
        File f = new File(dir, "Shrink.pdb");
        // The same file is written first with two records, one of 500 bytes, and then with one
        // record. Reading back must find just the first record with its exact bytes.
        Cradle.writeDatabase(f, "Shrink", new byte[][] {"first".getBytes(), new byte[500]});
        Cradle.writeDatabase(f, "Shrink", new byte[][] {"first".getBytes()});
        PilotFile back = reread(f);
        assertEquals(1, back.getNumOfRecords());
        assertArrayEquals("first".getBytes(), back.getRecord(0).toBuffer().getData());
    }
}
