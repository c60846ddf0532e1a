package ctag.pilot.cdk;

import ctag.pilot.DBInfo;
import ctag.pilot.PilotFile;
import ctag.pilot.Record;
import ctag.types.ByteBuffer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Test helper: a virtual cradle (socat) between serial port PORT and the handheld stand-in
 * (stubs/Pilot.java), whose memory is a temporary folder. The tests run in target/test-run,
 * where the programs write backup/, install/, JSync.log and ctag.properties.
 */
public class Cradle {
    /**
     * Written to ctag.properties as serialPort; the cradle end socat makes is /dev/ttyS42.
     */
    public static final int PORT = 42;
    /**
     * Defaults to ../.. because the tests run two folders down, in target/test-run.
     */
    public static final File PROJECT = new File(System.getProperty("project.dir", "../.."));
    public final File memory;
    private final File line;
    private final Process socat;
    private Process pilot;
    /**
     * Appended by the reader thread and read by the test thread; StringBuffer is synchronized.
     */
    private final StringBuffer pilotOutput = new StringBuffer();

    static {
        // Runs once, when the class loads, so ctag.properties is in the working directory before
        // any JSync is made.
        try {
            FileWriter w = new FileWriter("ctag.properties");
            w.write("serialPort=" + PORT + "\nserialPortType=0\n");
            w.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ctag.pilot.hotsync.JSync.isDebug = false;
    }

    public Cradle() throws Exception {
        // Leftovers of an earlier run would make log() and backedUp-style checks see stale text
        // and files.
        clean();
        memory = Files.createTempDirectory("pilot").toFile();
        line = new File(memory.getPath() + ".line");
        File port = new File("/dev/ttyS" + PORT);
        socat = new ProcessBuilder("socat", "PTY,link=" + line + ",raw,echo=0",
                "PTY,link=" + port + ",raw,echo=0").redirectErrorStream(true).start();
        // Waits at most 100 × 50 ms = 5 s for both links, then goes on whether or not they exist.
        for (int i = 0; i < 100 && !(line.exists() && port.exists()); i++)
            Thread.sleep(50);
    }

    /** Copies the sample databases of stubs/pilot into the handheld. */
    public Cradle withSamples() throws IOException {
        File[] samples = new File(PROJECT, "stubs/pilot").listFiles();
        for (int i = 0; i < samples.length; i++)
            Files.copy(samples[i].toPath(), new File(memory, samples[i].getName()).toPath());
        return this;
    }

    /** Presses the HotSync button: starts the stand-in. */
    public void pressHotSync() throws IOException {
        // The java launcher runs stubs/Pilot.java from source with the built classes on the class
        // path; its arguments are the line and the memory folder.
        pilot = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File(PROJECT, "target/classes").getPath(),
                new File(PROJECT, "stubs/Pilot.java").getPath(), line.getPath(), memory.getPath())
                .redirectErrorStream(true).start();
        final InputStream out = pilot.getInputStream();
        new Thread() {
            public void run() {
                try {
                    for (int c; (c = out.read()) != -1;)
                        pilotOutput.append((char) c);
                } catch (IOException e) {
                }
            }
        }.start();
    }

    /** Presses the HotSync button once the sync dialog asks for it (in JSync.log). */
    public void pressHotSyncWhenAsked() {
        new Thread() {
            public void run() {
                try {
                    // Polls every 50 ms with no limit of its own; the test timeouts bound the
                    // wait.
                    while (!log().contains("PRESS HOTSYNC"))
                        Thread.sleep(50);
                    pressHotSync();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    /** Waits for the stand-in to end; returns its exit code. */
    public int waitForPilot() throws InterruptedException {
        // pilot is set by the thread pressHotSyncWhenAsked starts, possibly after this is called.
        while (pilot == null)
            Thread.sleep(50);
        int code = pilot.waitFor();
        // Gives the reader thread time to take in the last output before pilotOutput() is read.
        Thread.sleep(100);
        return code;
    }

    /** Pulls the cable out: the virtual cradle goes away. */
    public void unplug() throws InterruptedException {
        // Ending socat removes both pseudo-terminals, so each side loses the line.
        socat.destroy();
        socat.waitFor();
    }

    public String pilotOutput() {
        return pilotOutput.toString();
    }

    public static String log() throws IOException {
        File log = new File("JSync.log");
        // ISO-8859-1 turns every byte into one char, so any log bytes decode.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "ISO-8859-1") : "";
    }

    public void close() throws Exception {
        if (pilot != null)
            pilot.destroy();
        unplug();
        delete(memory);
        clean();
    }

    /** Removes what the programs wrote in the working directory. */
    static void clean() {
        delete(new File("backup"));
        delete(new File("install"));
        new File("JSync.log").delete();
    }

    /**
     * Recursive; listFiles is null for a plain or missing file, which ends the loop. Failed
     * deletes are ignored.
     */
    static void delete(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++)
            delete(inside[i]);
        f.delete();
    }

    /** The component of the given name inside c. */
    public static Component named(Container c, String name) {
        // Depth first, in component order; the first match wins, null if none.
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component found = c.getComponent(i);
            if (name.equals(found.getName()))
                return found;
            if (found instanceof Container && (found = named((Container) found, name)) != null)
                return found;
        }
        return null;
    }

    public static int fourCC(String s) {
        // Four chars packed high byte first: "DATA" gives 0x44415441.
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }

    /** Writes a record database of the given records' data, categories cycling 0..2. */
    public static void writeDatabase(File file, String name, byte[][] records) throws IOException {
        PilotFile pf = new PilotFile(file, "rw");
        DBInfo dbi = new DBInfo();
        dbi.name = name;
        dbi.type = fourCC("DATA");
        dbi.creatorID = fourCC("test");
        dbi.createDate.year = 101;
        dbi.createDate.month = 4;
        dbi.createDate.day = 17;
        pf.setDbInfo(dbi);
        for (int i = 0; i < records.length; i++) {
            Record r = new Record(new ByteBuffer(1).appendData(records[i]));
            r.setId(100 + i);
            // Categories run 0, 1, 2, 0, ...; the install test expects category 1 on record 1.
            r.category = (byte) (i % 3);
            pf.append(r);
        }
        // write comes before close.
        pf.write();
        pf.close();
    }
}
