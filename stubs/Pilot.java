/*
 * Stand-in for the Pilot handheld, a device nobody here has. It lets the project's HotSync
 * code run against something that answers like a handheld in the cradle.
 *
 * The cable is a virtual null-modem made by socat:
 *     socat PTY,link=<line>,raw,echo=0 PTY,link=/dev/ttyS<N>,raw,echo=0
 * where N is the serial port in ctag.properties. Starting this program is pressing the
 * HotSync button:
 *     java -cp target/classes stubs/Pilot.java <line> <folder>
 * Its memory is <folder>: each .pdb/.prc file there is one of its databases, read and
 * written with the project's PilotFile; what a sync creates, changes or deletes is written
 * back when the sync ends. The framing (SLP, PADP, CMP), the DLP messages and the wire's
 * date layout are coded here from the protocol, not taken from ctag.pilot.hotsync or
 * PilotDate, so that a fault there shows instead of cancelling out.
 */

import ctag.pilot.DBInfo;
import ctag.pilot.PilotFile;
import ctag.pilot.RecResBase;
import ctag.pilot.Record;
import ctag.pilot.Resource;
import ctag.types.ByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as a handheld in the cradle over a serial line. writePadp and readPadp frame each packet
 * with a checksum and CRC. sendData resends a packet until it is acknowledged or the silence limit
 * passes, and sendMessage and receiveMessage split and join messages in 1024-byte pieces. hotSync
 * sends the wakeup, waits for the init message, then loops: it takes each DLP request's first
 * argument, has serve answer it against the loaded databases and the table of open handles, and
 * returns on end-of-sync. The databases are loaded before the session and saved after it.
 */
@SuppressWarnings("unchecked")
public class Pilot {
    static final int SILENCE_MS = 30000;
    static final int ACK_WAIT_MS = 2000;
    static final int PAD_DATA = 1, PAD_ACK = 2, PAD_TICKLE = 4;
    static final int FIRST = 0x80, LAST = 0x40;
    static final int RAM = 4 * 1024 * 1024;
    static final int ERR_MEMORY = 3, ERR_PARAM = 4, ERR_NOT_FOUND = 5, ERR_EXISTS = 9, ERR_NOT_SUPPORTED = 13;
    static final int ATTR_DELETED = 0x80, ATTR_DIRTY = 0x40, ATTR_ARCHIVED = 0x08;

    /** One database of the handheld's memory. */
    static class Db {
        File file;
        DBInfo info;
        ByteBuffer appBlock;
        ByteBuffer sortBlock;
        Vector entries = new Vector(); // Record or Resource
        int nextModified = 0;
        boolean changed = false;
        boolean deleted = false;
    }

    /** A received PADP packet. */
    static class Padp {
        int transId, type, flags, sizeOrOffset;
        byte[] data;
    }

    final InputStream in;
    final OutputStream out;
    final File folder;
    final Vector dbs = new Vector();
    final Hashtable open = new Hashtable();
    int nextHandle = 1;
    int transId = 0;
    long clockOffset = 0;
    /**
     * Fixed user details with an empty password stand in for the ones a real handheld keeps in its
     * memory.
     */
    int userID = 1234, viewerID = 0, lastSyncPC = 0;
    byte[] succSyncDate = new byte[8], lastSyncDate = new byte[8];
    String userName = "Stand-in User", password = "";

    Pilot(String line, File folder) throws IOException {
        this.in = new FileInputStream(line);
        this.out = new FileOutputStream(line);
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -cp target/classes stubs/Pilot.java <line> <folder>");
            System.exit(2);
        }
        Pilot pilot = new Pilot(args[0], new File(args[1]));
        pilot.load();
        try {
            pilot.hotSync();
            System.out.println("Pilot: HotSync complete.");
        } catch (InterruptedIOException e) {
            System.out.println("Pilot: the PC stays silent, giving up.");
            pilot.save();
            System.exit(1);
        }
        pilot.save();
    }

    // ---- memory ----

    void load() throws IOException {
        String[] names = folder.list();
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            if (!names[i].endsWith(".pdb") && !names[i].endsWith(".prc"))
                continue;
            Db db = new Db();
            db.file = new File(folder, names[i]);
            PilotFile pf = new PilotFile(db.file, "r");
            pf.read();
            db.info = pf.getDbInfo();
            db.appBlock = pf.getAppBlock().getLength() > 0 ? pf.getAppBlock() : null;
            db.sortBlock = pf.getSortInfo().getLength() > 0 ? pf.getSortInfo() : null;
            db.entries = pf.getRecords();
            pf.close();
            dbs.addElement(db);
        }
    }

    void save() throws IOException {
        for (Enumeration e = dbs.elements(); e.hasMoreElements();) {
            Db db = (Db) e.nextElement();
            if (db.deleted) {
                db.file.delete();
            } else if (db.changed) {
                PilotFile pf = new PilotFile(db.file, "rw");
                pf.setDbInfo(db.info);
                if (db.appBlock != null)
                    pf.setAppBlock(db.appBlock);
                if (db.sortBlock != null)
                    pf.getSortInfo().appendBuffer(db.sortBlock);
                for (Enumeration r = db.entries.elements(); r.hasMoreElements();)
                    pf.append((RecResBase) r.nextElement());
                pf.write();
                pf.close();
            }
        }
    }

    /** The memory the databases take, as their files hold them. */
    int used() {
        int used = 0;
        for (Enumeration e = liveDbs().elements(); e.hasMoreElements();)
            used += ((Db) e.nextElement()).file.length();
        return used;
    }

    Vector liveDbs() {
        Vector v = new Vector();
        for (Enumeration e = dbs.elements(); e.hasMoreElements();) {
            Db db = (Db) e.nextElement();
            if (!db.deleted)
                v.addElement(db);
        }
        return v;
    }

    Db findDb(String name) {
        for (Enumeration e = liveDbs().elements(); e.hasMoreElements();) {
            Db db = (Db) e.nextElement();
            if (db.info.name.equals(name))
                return db;
        }
        return null;
    }

    void touch(Db db) {
        db.changed = true;
        setDate(db.info.modifyDate, now());
        db.info.modnum++;
    }

    Calendar now() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    static void setDate(ctag.pilot.PilotDate d, Calendar c) {
        d.year = c.get(Calendar.YEAR) - 1900;
        d.month = (byte) c.get(Calendar.MONTH);
        d.day = (byte) c.get(Calendar.DAY_OF_MONTH);
        d.hour = (byte) c.get(Calendar.HOUR_OF_DAY);
        d.minute = (byte) c.get(Calendar.MINUTE);
        d.second = (byte) c.get(Calendar.SECOND);
    }

    // ---- serial line: SLP ----

    int readByte(long deadline) throws IOException {
        while (in.available() == 0) {
            if (System.currentTimeMillis() > deadline)
                throw new InterruptedIOException("timeout");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
        return in.read();
    }

    static int crc16(byte[] b, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++)
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /** Reads the next SLP packet whose checksum and CRC are right, as a PADP packet. */
    Padp readPadp(long deadline) throws IOException {
        final int[] preamble = {0xBE, 0xEF, 0xED};
        for (;;) {
            int matched = 0;
            while (matched < 3) {
                int b = readByte(deadline);
                matched = (b == preamble[matched]) ? matched + 1 : (b == 0xBE ? 1 : 0);
            }
            byte[] head = new byte[10];
            head[0] = (byte) 0xBE;
            head[1] = (byte) 0xEF;
            head[2] = (byte) 0xED;
            for (int i = 3; i < 10; i++)
                head[i] = (byte) readByte(deadline);
            int sum = 0;
            for (int i = 0; i < 9; i++)
                sum += head[i] & 0xFF;
            if ((sum & 0xFF) != (head[9] & 0xFF))
                continue;
            int size = ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
            byte[] whole = new byte[10 + size + 2];
            System.arraycopy(head, 0, whole, 0, 10);
            for (int i = 10; i < whole.length; i++)
                whole[i] = (byte) readByte(deadline);
            int crc = ((whole[10 + size] & 0xFF) << 8) | (whole[11 + size] & 0xFF);
            if (crc != crc16(whole, 10 + size) || head[5] != 2 || size < 4)
                continue;
            Padp p = new Padp();
            p.transId = head[8] & 0xFF;
            p.type = whole[10] & 0xFF;
            p.flags = whole[11] & 0xFF;
            p.sizeOrOffset = ((whole[12] & 0xFF) << 8) | (whole[13] & 0xFF);
            p.data = Arrays.copyOfRange(whole, 14, 10 + size);
            return p;
        }
    }

    void writePadp(int trans, int type, int flags, int sizeOrOffset, byte[] data, int off, int len)
            throws IOException {
        int size = 4 + len;
        byte[] b = new byte[10 + size + 2];
        b[0] = (byte) 0xBE;
        b[1] = (byte) 0xEF;
        b[2] = (byte) 0xED;
        b[3] = 3; // destination socket
        b[4] = 3; // source socket
        b[5] = 2; // PADP
        b[6] = (byte) (size >> 8);
        b[7] = (byte) size;
        b[8] = (byte) trans;
        int sum = 0;
        for (int i = 0; i < 9; i++)
            sum += b[i] & 0xFF;
        b[9] = (byte) sum;
        b[10] = (byte) type;
        b[11] = (byte) flags;
        b[12] = (byte) (sizeOrOffset >> 8);
        b[13] = (byte) sizeOrOffset;
        System.arraycopy(data, off, b, 14, len);
        int crc = crc16(b, 10 + size);
        b[10 + size] = (byte) (crc >> 8);
        b[11 + size] = (byte) crc;
        out.write(b);
        out.flush();
    }

    // ---- PADP ----

    /** Sends one data packet and waits for its acknowledgement, sending it again while none comes. */
    void sendData(int flags, int sizeOrOffset, byte[] data, int off, int len, long giveUp)
            throws IOException {
        transId = transId % 254 + 1;
        for (;;) {
            writePadp(transId, PAD_DATA, flags, sizeOrOffset, data, off, len);
            long deadline = System.currentTimeMillis() + ACK_WAIT_MS;
            try {
                for (;;) {
                    Padp p = readPadp(deadline);
                    if (p.type == PAD_ACK && p.flags == flags && p.sizeOrOffset == sizeOrOffset)
                        return;
                }
            } catch (InterruptedIOException e) {
                if (System.currentTimeMillis() > giveUp)
                    throw e;
            }
        }
    }

    void sendAck(Padp p) throws IOException {
        writePadp(p.transId, PAD_ACK, p.flags, p.sizeOrOffset, new byte[0], 0, 0);
    }

    /** Sends a message, in 1024-byte fragments when it is longer. */
    void sendMessage(byte[] msg) throws IOException {
        long giveUp = System.currentTimeMillis() + SILENCE_MS;
        if (msg.length <= 1024) {
            sendData(FIRST | LAST, msg.length, msg, 0, msg.length, giveUp);
            return;
        }
        for (int pos = 0; pos < msg.length; pos += 1024) {
            int len = Math.min(1024, msg.length - pos);
            int flags = (pos == 0) ? FIRST : (pos + len == msg.length) ? LAST : 0;
            sendData(flags, pos == 0 ? msg.length : pos, msg, pos, len, giveUp);
        }
    }

    /** Receives the next message, acknowledging each data packet and ignoring tickles. */
    byte[] receiveMessage() throws IOException {
        byte[] msg = null;
        for (;;) {
            Padp p = readPadp(System.currentTimeMillis() + SILENCE_MS);
            if (p.type != PAD_DATA)
                continue;
            sendAck(p);
            if ((p.flags & FIRST) != 0) {
                if ((p.flags & LAST) != 0)
                    return p.data;
                msg = new byte[p.sizeOrOffset];
                System.arraycopy(p.data, 0, msg, 0, p.data.length);
            } else if (msg != null) {
                System.arraycopy(p.data, 0, msg, p.sizeOrOffset, p.data.length);
                if ((p.flags & LAST) != 0)
                    return msg;
            }
        }
    }

    // ---- CMP and the session ----

    void hotSync() throws IOException {
        System.out.println("Pilot: HotSync button pressed.");
        byte[] wakeup = {1, 0, 1, 1, 0, 0, 0, 0, (byte) 0xE1, 0}; // CMP wakeup, version 1.1, 57600 baud
        sendData(FIRST | LAST, wakeup.length, wakeup, 0, wakeup.length,
                System.currentTimeMillis() + SILENCE_MS);
        byte[] init;
        do {
            init = receiveMessage();
        } while (init.length < 10 || init[0] != 2);
        System.out.println("Pilot: connected.");
        for (;;) {
            byte[] request = receiveMessage();
            int id = request[0] & 0xFF;
            byte[] arg = new byte[0];
            if ((request[1] & 0xFF) > 0) {
                if ((request[2] & 0x80) != 0)
                    arg = Arrays.copyOfRange(request, 6, 6 + u16(request, 4));
                else
                    arg = Arrays.copyOfRange(request, 4, 4 + (request[3] & 0xFF));
            }
            if (id == 0x29) {
                System.out.println("Pilot: will reset after the sync.");
                continue;
            }
            Out reply = new Out();
            int error = serve(id, request[2] & 0x7F, arg, reply);
            byte[] data = reply.toByteArray();
            Out msg = new Out();
            msg.put8(id | 0x80).put8(error == 0 && data.length > 0 ? 1 : 0).put16(error);
            if (error == 0 && data.length > 0) {
                if (data.length < 256)
                    msg.put8(0x20).put8(data.length);
                else
                    msg.put8(0xA0).put8(0).put16(data.length);
                msg.putBytes(data);
            }
            sendMessage(msg.toByteArray());
            if (id == 0x2F)
                return;
        }
    }

    // ---- DLP ----

    /** Serves one request into reply; returns the DLP error code. */
    int serve(int id, int argID, byte[] a, Out reply) {
        Db db = (a.length > 0) ? (Db) open.get(Integer.valueOf(a[0] & 0xFF)) : null;
        switch (id) {
        case 0x10: // read user info
            reply.put32(userID).put32(viewerID).put32(lastSyncPC).putBytes(succSyncDate)
                    .putBytes(lastSyncDate).put8(userName.length() + 1).put8(password.length())
                    .putString(userName).putBytes(latin1(password));
            return 0;
        case 0x11: // write user info
            // The flag byte at offset 20, which on a real handheld picks which fields change, is
            // ignored here: every field is overwritten, and the date of the last successful sync
            // is never set.
            userID = u32(a, 0);
            viewerID = u32(a, 4);
            lastSyncPC = u32(a, 8);
            lastSyncDate = Arrays.copyOfRange(a, 12, 20);
            userName = string(a, 22, a[21] & 0xFF);
            return 0;
        case 0x12: // read sys info
            byte[] product = latin1("PilotStandIn");
            // The ROM version and the product name are fixed values here, not read from a device.
            reply.put32(0x03003000).put32(0).put8(0).put8(product.length).putBytes(product);
            return 0;
        case 0x13: // get date and time
            reply.putDate(now());
            return 0;
        case 0x14: // set date and time
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(u16(a, 0), a[2] - 1, a[3], a[4], a[5], a[6]);
            // Only an offset from the host clock is kept, so a set clock lasts only while this
            // program runs, unlike a handheld, which sets its own clock.
            clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
            System.out.println("Pilot: clock set to " + c.getTime());
            return 0;
        case 0x15: // read card (storage) info
            // Only card 0 exists here, with a fixed 4 MB of RAM; the free space is that size minus
            // the lengths of the database files.
            if (a[0] != 0)
                return ERR_NOT_FOUND;
            byte[] name = latin1("Stand-in RAM"), maker = latin1("ctag");
            reply.put8(0).put8(0).put8(0).put8(1).put8(26 + name.length + maker.length).put8(0)
                    .put16(1).putDate(now()).put32(0).put32(RAM).put32(RAM - used())
                    .put8(name.length).put8(maker.length).putBytes(name).putBytes(maker);
            return 0;
        case 0x16: // read database list
            Vector live = liveDbs();
            int index = u16(a, 2);
            if ((a[0] & 0x80) == 0 || index >= live.size())
                return ERR_NOT_FOUND;
            DBInfo info = ((Db) live.elementAt(index)).info;
            byte[] dbName = latin1(info.name);
            reply.put16(index).put8(index + 1 < live.size() ? 0x80 : 0).put8(1)
                    .put8(44 + dbName.length + 1).put8(0).put16(info.flags).put32(info.type)
                    .put32(info.creatorID).put16(info.version).put32(info.modnum)
                    .putDate(info.createDate).putDate(info.modifyDate).putDate(info.backupDate)
                    .put16(index).putString(info.name);
            return 0;
        case 0x17: // open database
            // The card number and the open mode at the start of the argument are skipped, so a
            // database opened read-only here can still be written.
            Db found = findDb(string(a, 2, a.length - 2));
            if (found == null)
                return ERR_NOT_FOUND;
            found.nextModified = 0;
            return openHandle(found, reply);
        case 0x18: // create database
            String newName = string(a, 14, a.length - 14);
            if (findDb(newName) != null)
                return ERR_EXISTS;
            Db created = new Db();
            created.info = new DBInfo();
            created.info.creatorID = u32(a, 0);
            created.info.type = u32(a, 4);
            created.info.flags = (short) u16(a, 10);
            created.info.version = (short) u16(a, 12);
            created.info.name = newName;
            setDate(created.info.createDate, now());
            created.file = new File(folder, newName + (created.info.isResource() ? ".prc" : ".pdb"));
            touch(created);
            dbs.addElement(created);
            return openHandle(created, reply);
        case 0x19: // close database
            return (open.remove(Integer.valueOf(a[0] & 0xFF)) == null) ? ERR_PARAM : 0;
        case 0x1A: // delete database
            Db gone = findDb(string(a, 2, a.length - 2));
            if (gone == null)
                return ERR_NOT_FOUND;
            gone.deleted = true;
            return 0;
        case 0x1B: // read app block
        case 0x1D: // read sort block
            if (db == null)
                return ERR_PARAM;
            ByteBuffer block = (id == 0x1B) ? db.appBlock : db.sortBlock;
            if (block == null)
                return ERR_NOT_FOUND;
            int from = Math.min(u16(a, 2), block.getLength());
            int n = Math.min(u16(a, 4), block.getLength() - from);
            reply.put16(n).putBytes(block.getData(from, n));
            return 0;
        case 0x1C: // write app block
        case 0x1E: // write sort block
            if (db == null)
                return ERR_PARAM;
            ByteBuffer written = null;
            if (u16(a, 2) > 0) {
                written = new ByteBuffer(1);
                written.appendData(Arrays.copyOfRange(a, 4, 4 + u16(a, 2)));
            }
            if (id == 0x1C)
                db.appBlock = written;
            else
                db.sortBlock = written;
            touch(db);
            return 0;
        case 0x1F: // read next modified record
            if (db == null)
                return ERR_PARAM;
            while (db.nextModified < db.entries.size() && !db.info.isResource()) {
                Record r = (Record) db.entries.elementAt(db.nextModified++);
                if ((r.getFlags() & ATTR_DIRTY) != 0)
                    return putRecord(db, r, reply);
            }
            return ERR_NOT_FOUND;
        case 0x20: // read record, by ID or by index
            if (db == null || db.info.isResource())
                return ERR_PARAM;
            Record rec = (argID == 0x21) ? recordAt(db, u16(a, 2)) : recordById(db, u32(a, 2));
            return (rec == null) ? ERR_NOT_FOUND : putRecord(db, rec, reply);
        case 0x21: // write record
            if (db == null || db.info.isResource())
                return ERR_PARAM;
            if (used() + a.length > RAM)
                return ERR_MEMORY;
            int recId = u32(a, 2);
            Record old = (recId == 0) ? null : recordById(db, recId);
            if (recId == 0) {
                for (Enumeration e = db.entries.elements(); e.hasMoreElements();)
                    recId = Math.max(recId, ((Record) e.nextElement()).getId());
                recId++;
            }
            ByteBuffer sync = new ByteBuffer(a.length / ByteBuffer.PAGE_SIZE + 1);
            sync.appendInt(recId).appendShort(0).appendShort(a.length - 8).appendByte(a[6]).appendByte(a[7])
                    .appendData(Arrays.copyOfRange(a, 8, a.length));
            Record fresh = new Record();
            fresh.fromSyncBuffer(sync);
            if (old != null)
                db.entries.setElementAt(fresh, db.entries.indexOf(old));
            else
                db.entries.addElement(fresh);
            touch(db);
            reply.put32(recId);
            return 0;
        case 0x22: // delete record: with 0x80 every record is removed, else the one is marked deleted
            if (db == null || db.info.isResource())
                return ERR_PARAM;
            if ((a[1] & 0x80) != 0) {
                db.entries.removeAllElements();
                touch(db);
                return 0;
            }
            Record doomed = recordById(db, u32(a, 2));
            if (doomed == null)
                return ERR_NOT_FOUND;
            doomed.setFlags((byte) (doomed.getFlags() | ATTR_DELETED));
            touch(db);
            return 0;
        case 0x23: // read resource by index
            if (db == null || !db.info.isResource())
                return ERR_PARAM;
            int resIndex = u16(a, 2);
            if (resIndex >= db.entries.size())
                return ERR_NOT_FOUND;
            Resource res = (Resource) db.entries.elementAt(resIndex);
            byte[] resData = res.toBuffer().getData();
            reply.put32(res.getType()).put16(res.getId()).put16(resIndex).put16(resData.length).putBytes(resData);
            return 0;
        case 0x24: // write resource
            if (db == null || !db.info.isResource())
                return ERR_PARAM;
            if (used() + a.length > RAM)
                return ERR_MEMORY;
            ByteBuffer resSync = new ByteBuffer(a.length / ByteBuffer.PAGE_SIZE + 1);
            resSync.appendData(Arrays.copyOfRange(a, 2, 8)).appendShort(0)
                    .appendData(Arrays.copyOfRange(a, 8, a.length));
            Resource newRes = new Resource();
            newRes.fromSyncBuffer(resSync);
            for (int i = 0; i < db.entries.size(); i++) {
                Resource r = (Resource) db.entries.elementAt(i);
                if (r.getType() == newRes.getType() && r.getId() == newRes.getId())
                    db.entries.removeElementAt(i--);
            }
            db.entries.addElement(newRes);
            touch(db);
            return 0;
        case 0x26: // clean up: deleted and archived records go, in every database
            // The handle in the request is ignored and every live database is cleaned, where a
            // real handheld cleans only the open database that the handle names.
            for (Enumeration e = liveDbs().elements(); e.hasMoreElements();) {
                Db each = (Db) e.nextElement();
                for (int i = 0; !each.info.isResource() && i < each.entries.size(); i++) {
                    if ((((Record) each.entries.elementAt(i)).getFlags() & (ATTR_DELETED | ATTR_ARCHIVED)) != 0) {
                        each.entries.removeElementAt(i--);
                        touch(each);
                    }
                }
            }
            return 0;
        case 0x27: // reset sync flags
            if (db == null)
                return ERR_PARAM;
            for (int i = 0; !db.info.isResource() && i < db.entries.size(); i++) {
                Record r = (Record) db.entries.elementAt(i);
                r.setFlags((byte) (r.getFlags() & ~ATTR_DIRTY));
            }
            db.changed = true;
            return 0;
        case 0x2A: // add sync log entry
            System.out.println("Pilot: sync log: " + string(a, 0, a.length));
            return 0;
        case 0x2B: // read record count of an open database
            if (db == null)
                return ERR_PARAM;
            reply.put16(db.entries.size());
            return 0;
        case 0x2E: // open conduit
        case 0x2F: // end of sync
            return 0;
        case 0x30: // reset record index
            if (db == null)
                return ERR_PARAM;
            db.nextModified = 0;
            return 0;
        default:
            // Any function not handled above, such as deleting a single resource, gets the
            // not-supported error here, where a real handheld carries out more DLP functions.
            return ERR_NOT_SUPPORTED;
        }
    }

    int openHandle(Db db, Out reply) {
        int handle = nextHandle;
        nextHandle = nextHandle % 255 + 1;
        open.put(Integer.valueOf(handle), db);
        reply.put8(handle);
        return 0;
    }

    Record recordAt(Db db, int index) {
        return (index < db.entries.size()) ? (Record) db.entries.elementAt(index) : null;
    }

    Record recordById(Db db, int id) {
        for (Enumeration e = db.entries.elements(); e.hasMoreElements();) {
            Record r = (Record) e.nextElement();
            if (r.getId() == id)
                return r;
        }
        return null;
    }

    int putRecord(Db db, Record r, Out reply) {
        byte[] data = r.toBuffer().getData();
        reply.put32(r.getId()).put16(db.entries.indexOf(r)).put16(data.length).put8(r.getFlags())
                .put8(r.category).putBytes(data);
        return 0;
    }

    // ---- byte helpers ----

    static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    static int u32(byte[] b, int off) {
        return (u16(b, off) << 16) | u16(b, off + 2);
    }

    /** The string of at most n bytes at off, up to its first 0 byte. */
    static String string(byte[] b, int off, int n) {
        int end = off;
        while (end < off + n && end < b.length && b[end] != 0)
            end++;
        char[] c = new char[end - off];
        for (int i = 0; i < c.length; i++)
            c[i] = (char) (b[off + i] & 0xFF);
        return new String(c);
    }

    static byte[] latin1(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) s.charAt(i);
        return b;
    }

    static class Out extends ByteArrayOutputStream {
        Out put8(int v) {
            write(v);
            return this;
        }

        Out put16(int v) {
            return put8(v >> 8).put8(v);
        }

        Out put32(int v) {
            return put16(v >> 16).put16(v);
        }

        Out putBytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Out putString(String s) {
            return putBytes(latin1(s)).put8(0);
        }

        /** A date as the handheld sends it: full year, month 1-12, day, hour, minute, second, pad. */
        Out putDate(Calendar c) {
            return put16(c.get(Calendar.YEAR)).put8(c.get(Calendar.MONTH) + 1).put8(c.get(Calendar.DAY_OF_MONTH))
                    .put8(c.get(Calendar.HOUR_OF_DAY)).put8(c.get(Calendar.MINUTE)).put8(c.get(Calendar.SECOND)).put8(0);
        }

        Out putDate(ctag.pilot.PilotDate d) {
            return put16(d.year + 1900).put8(d.month + 1).put8(d.day).put8(d.hour).put8(d.minute).put8(d.second).put8(0);
        }
    }
}
