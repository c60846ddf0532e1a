/*
 * Reads and writes a whole handheld database file laid out as a 78-byte header, a list of
 * fixed-size entries, two gap bytes, an optional app block, an optional sort info block and then
 * the entry data. read fills the DB info, the entry list and both blocks, taking each size from
 * the offset of whatever follows it. write truncates the file and lays the same parts out again,
 * computing every offset from the current sizes. Whether entries are resources or records is
 * decided on each use from the DB info.
 */
package ctag.pilot;

import ctag.types.ByteBuffer;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * **************************************************************************
 * Klasse : PilotFile
 * Package: ctag.pilot
 * <p/>
 * Repräsentation einer Datei eines Palm-Organizers.
 * <p/>
 * ***************************************************************************
 */
public class PilotFile {
    /**
     * writeHeader only prints a warning, and does not stop, if the header it builds differs from
     * this length.
     */
    public static final int PI_HDR_SIZE = 78;
    /**
     * Bytes per entry in the list after the header: 10 for a resource (type, id, offset) and 8 for
     * a record (offset, attribute byte, three-byte id).
     */
    public static final int PI_RESOURCE_ENT_SIZE = 10;
    public static final int PI_RECORD_ENT_SIZE = 8;
    String fieldFileName = null;
    BinaryFile file;
    /**
     * read and write both clear it; close writes back only while it is true.
     */
    boolean hasToBeWritten = false;
    DBInfo fieldDbInfo = null;
    ByteBuffer fieldAppBlock = null;
    Vector fieldVecOfRecords = null;
    ByteBuffer fieldSortInfo = null;
    int file_size;
    long unique_id_seed;
    int next_record_list_id;
    int ent_hdr_size;

    // Constructors
    public PilotFile(File f, String mode) throws IOException {
        super();
        this.fieldFileName = f.getPath();
        this.file = new BinaryFile(f, mode);
    }

    public PilotFile(String name, String mode) throws IOException {
        super();
        this.fieldFileName = name;
        this.file = new BinaryFile(name, mode);
    }

    // append
    public int append(RecResBase recres) {
        // Returns the new count, one more than the entry's index, so the first append to an empty
        // list returns 1; the file is untouched until write runs.
        int id;
        this.getRecords().addElement(recres);
        id = this.getNumOfRecords();
        return id;
    }

    // close
    public void close() throws IOException {
        if (this.hasToBeWritten == true) {
            this.write();
        }
        this.file.close();
        return;
    }

    /**
     * The first call creates an empty block, which makes fieldAppBlock non-null. A later write
     * then reports an app block offset even if nothing is added.
     */
    public ByteBuffer getAppBlock() {
        if (this.fieldAppBlock == null) {
            try {
                this.fieldAppBlock = new ByteBuffer(1);
            } catch (Throwable t) {
                System.err.println("Exception creating AppBlock property.");
            }
        }
        return this.fieldAppBlock;
    }

    /**
     * Zero when there is no app block; otherwise the block follows the header, the entry list and
     * the two gap bytes, so three records give 78 + 24 + 2 = 104.
     */
    private int getAppBlockOffset() {
        int offset = 0;
        if (this.fieldAppBlock != null) {
            offset = PI_HDR_SIZE;
            offset += this.getRecInfoBlockSize();
            offset += 2;
        }
        return offset;
    }

    private int getAppBlockSize() {
        int s = 0;
        if (this.fieldAppBlock != null) {
            s = this.fieldAppBlock.getLength();
        }
        return s;
    }

    public DBInfo getDbInfo() {
        if (this.fieldDbInfo == null) {
            try {
                this.fieldDbInfo = new DBInfo();
            } catch (Throwable t) {
                System.err.println("Exception creating dbInfo property.");
            }
        }
        return this.fieldDbInfo;
    }

    // getFile
    protected BinaryFile getFile() {
        return this.file;
    }

    public int getNumOfRecords() {
        return this.getRecords().size();
    }

    private int getRecInfoBlockSize() {
        int size = 0;
        // Resourcen = 10Byte pro Eintrag
        // Records   = 8 Byte pro Eintrag
        if (this.fieldDbInfo.isResource()) {
            size = this.getNumOfRecords() * PI_RESOURCE_ENT_SIZE;
        }
        else {
            size = this.getNumOfRecords() * PI_RECORD_ENT_SIZE;
        }
        return size;
    }

    public Record getRecord(int i) {
        return (Record) this.getRecords().elementAt(i);
    }

    // record
    public Vector getRecords() {
        if (this.fieldVecOfRecords == null) {
            try {
                this.fieldVecOfRecords = new Vector(30, 5);
            } catch (Throwable t) {
                System.err.println("Exception creating entries property.");
            }
        }
        return this.fieldVecOfRecords;
    }

    public ByteBuffer getSortInfo() {
        if (this.fieldSortInfo == null) {
            try {
                this.fieldSortInfo = new ByteBuffer(1);
            } catch (Throwable e) {
                System.err.println("Exception creating SortInfo property.");
            }
        }
        return this.fieldSortInfo;
    }

    /**
     * The sort info sits directly after the app block, or after the gap when there is none.
     */
    private int getSortInfoOffset() {
        if (this.fieldSortInfo == null) {
            return 0;
        }
        else {
            return (PI_HDR_SIZE + getRecInfoBlockSize() + 2 + getAppBlockSize());
        }
    }

    private int getSortInfoSize() {
        if (this.fieldSortInfo == null) {
            return 0;
        }
        else {
            return (getSortInfo().getLength());
        }
    }

    /**
     * Entries are added to the existing list, so read expects an empty list. After the entry list
     * it reads the app block and sort info sequentially from the current position, not by seeking
     * to their header offsets.
     */
    public void read() throws IOException {
        ByteBuffer buffer = new ByteBuffer(5);
        int appinfo_offset;
        int sortinfo_offset;
        short num_entries;
        int start;
        int end;
        int i;
        int app_size = 0;
        int sort_size = 0;
        byte[] data = null;
        int offset = 0;
        RecResBase rec;

        // Header lesen
        int file_size = (int) this.file.length();
        this.file.seek(0);
        data = new byte[PI_HDR_SIZE];
        this.file.read(data);
        buffer.appendData(data);
        // Variablen füllen
        this.fieldDbInfo = new DBInfo();
        // Header fields by offset: name in the first 32 bytes, flags 32, version 34, create,
        // modify and backup dates 36, 40 and 44, modification number 48, app and sort info offsets
        // 52 and 56, type 60, creator 64, unique id seed 68, next list id 72, entry count 76.
        fieldDbInfo.name = buffer.getString(0);
        fieldDbInfo.flags = buffer.getShort(0 + 32);
        fieldDbInfo.version = buffer.getShort(0 + 34);
        fieldDbInfo.createDate.fromCtagDate(buffer.getDate(0 + 36));
        fieldDbInfo.modifyDate.fromCtagDate(buffer.getDate(0 + 40));
        fieldDbInfo.backupDate.fromCtagDate(buffer.getDate(0 + 44));
        fieldDbInfo.modnum = buffer.getInt(0 + 48);
        appinfo_offset = buffer.getInt(0 + 52);
        sortinfo_offset = buffer.getInt(0 + 56);
        fieldDbInfo.type = buffer.getInt(0 + 60);
        fieldDbInfo.creatorID = buffer.getInt(0 + 64);
        this.unique_id_seed = buffer.getInt(0 + 68);
        this.next_record_list_id = buffer.getInt(0 + 72);
        num_entries = buffer.getShort(0 + 76);
        // read record info list
        if (this.next_record_list_id != 0) {
            System.out.println("extended format not supported");
        }
        int ent_size;
        if (this.fieldDbInfo.isResource()) {
            ent_size = PI_RESOURCE_ENT_SIZE;
        }
        else {
            ent_size = PI_RECORD_ENT_SIZE;
        }
        // Rejects counts whose entries could not fit after the header; a 100-byte file leaves 22
        // bytes, so three record entries (24 bytes) fail.
        if (num_entries < 0
                || num_entries * ent_size > file_size - PI_HDR_SIZE) {
            throw new IOException("Invalid number of records: " + num_entries);
        }
        // The extra 2 bytes consume the gap after the list, leaving the file position at the start
        // of the app block.
        data = new byte[(num_entries * ent_size) + 2];
        this.file.read(data);
        buffer.reset();
        buffer.appendData(data);
        for (offset = 0, i = 0; i < num_entries; i++) {
            if (this.fieldDbInfo.isResource()) {
                rec = new Resource();
                rec.fromInfoBuffer(buffer, offset);
                this.getRecords().addElement(rec);
                offset += PI_RESOURCE_ENT_SIZE;
            }
            else {
                rec = new Record();
                rec.fromInfoBuffer(buffer, offset);
                this.getRecords().addElement(rec);
                offset += PI_RECORD_ENT_SIZE;
            }
        }
        start = 0;
        end = file_size;
        // Walks backward, so each entry ends where the next begins and the last ends at the end of
        // the file. With 500 bytes and offsets 200 and 300 the sizes are 100 and 200, and end
        // stops at 200.
        for (i = this.getRecords().size() - 1; i >= 0; i--) {
            if (this.fieldDbInfo.isResource()) {
                rec = (Resource) this.getRecords().elementAt(i);
            }
            else {
                rec = (Record) this.getRecords().elementAt(i);
            }
            if (rec.offset < 0 || rec.offset > end) {
                throw new IOException("Invalid record offset: " + rec.offset);
            }
            rec.size = end - rec.offset;
            end = rec.offset;
        }
        sort_size = 0;
        // Sort info runs from its offset up to the first entry's data, and that offset then bounds
        // the app block.
        if (sortinfo_offset != 0) {
            if (sortinfo_offset < 0 || sortinfo_offset > end) {
                throw new IOException("Invalid sort info offset: " + sortinfo_offset);
            }
            sort_size = end - sortinfo_offset;
            start = sortinfo_offset;
            end = sortinfo_offset;
        }
        app_size = 0;
        if (appinfo_offset != 0) {
            if (appinfo_offset < 0 || appinfo_offset > end) {
                throw new IOException("Invalid app info offset: " + appinfo_offset);
            }
            app_size = end - appinfo_offset;
            start = appinfo_offset;
        }
        // An empty block nulls the field, so write later omits it and writes offset 0.
        if (app_size != 0) {
            data = new byte[app_size];
            this.file.read(data);
            this.getAppBlock().reset();
            this.getAppBlock().appendData(data);
        }
        else {
            this.fieldAppBlock = null;
        }
        if (sort_size != 0) {
            data = new byte[sort_size];
            this.file.read(data);
            this.getSortInfo().reset();
            this.getSortInfo().appendData(data);
        }
        else {
            this.fieldSortInfo = null;
        }
        for (i = 0; i < num_entries; i++) {
            if (this.fieldDbInfo.isResource()) {
                rec = (Resource) this.getRecords().elementAt(i);
            }
            else {
                rec = (Record) this.getRecords().elementAt(i);
            }
            this.file.seek(rec.offset);
            data = new byte[rec.size];
            this.file.read(data);
            buffer.reset();
            buffer.appendData(data);
            // Copies the entry's bytes into its own buffer; subclasses such as MemoRecord also
            // parse them here.
            rec.fromBuffer(buffer);
        }
        this.hasToBeWritten = false;
        return;
    }

    /**
     * Throws for a resource database; for a record database it returns without reading.
     */
    public void readRecord(Record rec) throws IOException {
        if (this.fieldDbInfo.isResource()) {
            throw new IOException("UNKNOWN ERROR!");
        }
    }

    public void setAppBlock(ByteBuffer ab) {
        this.fieldAppBlock = ab.getBuffer();
        return;
    }

    public void setDbInfo(DBInfo di) {
        this.fieldDbInfo = di;
        return;
    }

    public void setFileName(String name) {
        this.fieldFileName = name;
        return;
    }

    // write
    public void write() throws IOException {
        // Closes the old handle, then reopens the file for writing and cuts it.
        this.file.close();
        this.file = new BinaryFile(this.fieldFileName, "rw");
        this.file.setLength(0);
        byte[] data = null;
        this.writeHeader();
        // Für alle Records im Vektor
        Enumeration enum_records = this.getRecords().elements();
        while (enum_records.hasMoreElements()) {
            Object o = enum_records.nextElement();
            if (o instanceof Record) {
                data = ((Record) o).toBuffer().getData();
            }
            else if (o instanceof Resource) {
                data = ((Resource) o).toBuffer().getData();
            }
            this.file.write(data);
        }
        this.hasToBeWritten = false;
    }

    /**
     * Writes the header, the entry list with freshly computed offsets, the two gap bytes, the app
     * block and then the sort info, leaving the file position where the first entry's data
     * belongs.
     */
    private void writeHeader() throws IOException {
        // Header mit Info-Block aufbauen
        ByteBuffer header = new ByteBuffer(1);
        // db-info schreiben
        header.appendData(new byte[32]);
        header.setString(0, this.fieldDbInfo.name);
        header.appendShort(this.fieldDbInfo.flags);
        header.appendShort(this.fieldDbInfo.version);
        header.appendDate(this.fieldDbInfo.createDate.toCtagDate());
        header.appendDate(this.fieldDbInfo.modifyDate.toCtagDate());
        header.appendDate(this.fieldDbInfo.backupDate.toCtagDate());
        header.appendInt(this.fieldDbInfo.modnum);
        header.appendInt(this.getAppBlockOffset());
        header.appendInt(this.getSortInfoOffset());
        header.appendInt(this.fieldDbInfo.type);
        header.appendInt(this.fieldDbInfo.creatorID);
        // The unique id seed and the next list id are written as zero, not as the values read.
        header.appendInt(0);
        header.appendInt(0);
        header.appendShort((short) this.getNumOfRecords());
        // Prüfen auf richtige Länge !!!
        if (header.getLength() != PI_HDR_SIZE) {
            System.out.println("PilotFile Header has wrong length !!!!");
        }
        this.file.seek(0);
        this.file.write(header.getData());
        header.reset();
        // The first entry's data follows everything before it; three records with a 50-byte app
        // block and no sort info start at 78 + 24 + 50 + 2 = 154.
        int rec_offset = PI_HDR_SIZE + this.getRecInfoBlockSize();
        rec_offset += this.getAppBlockSize();
        rec_offset += this.getSortInfoSize();
        rec_offset += 2;
        Resource res;
        Record rec;
        Enumeration enum_records = this.getRecords().elements();
        while (enum_records.hasMoreElements()) {
            if (this.getDbInfo().isResource()) {
                // Wenn Resource
                res = (Resource) enum_records.nextElement();
                // Each entry's offset is updated before it is serialized, so the entry keeps its
                // new file position.
                res.offset = rec_offset;
                header.appendBuffer(res.toInfoBuffer());
                rec_offset += res.getSize();
            }
            else {
                // Wenn Records
                rec = (Record) enum_records.nextElement();
                rec.offset = rec_offset;
                header.appendBuffer(rec.toInfoBuffer());
                rec_offset += rec.getSize();
            }
        }
        header.appendShort((short) 0);
        this.file.write(header.getData());
        // write appinfo
        if (this.fieldAppBlock != null) {
            this.file.write(this.getAppBlock().getData());
        }
        // write sortinfo
        if (this.fieldSortInfo != null) {
            this.file.write(this.fieldSortInfo.getData());
        }
    }
}
