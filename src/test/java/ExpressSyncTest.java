/*
 * Tests the install-from-URL path of the ExpressSync window against an HTTP server on this machine
 * and the Cradle helper. setUp writes a two-record database with Cradle.writeDatabase, keeps its
 * bytes and serves them at /welt.pdb. Each test finds the window's URL field by component name,
 * fills it and calls installURL, then checks the window's log list. The first test also reads the
 * installed database back from the cradle's memory directory and compares every record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import ctag.pilot.PilotFile;
import ctag.pilot.cdk.Cradle;
import ctag.pilot.cdk.SyncDialog;

import java.awt.List;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ExpressSync's "Install from URL:" with a database served from this machine. */
public class ExpressSyncTest {
    private Cradle cradle;
    private HttpServer server;
    private final ExpressSync window = new ExpressSync();
    /**
     * The records hold line feeds, carriage returns, bytes above 0x7F and a 0 byte, so any change
     * to the bytes during download or install shows up in the comparison.
     */
    private final byte[][] records = {{'a', 10, 'b', 13, 10, 'c'}, {(byte) 0xE4, (byte) 0x80, (byte) 0xFF, 0, 13}};

    @Before
    public void setUp() throws Exception {
        cradle = new Cradle();
        File pdb = File.createTempFile("welt", ".pdb");
        Cradle.writeDatabase(pdb, "Welt", records);
        // The bytes are read into memory before the temp file is deleted, so the handler serves a
        // fixed array.
        final byte[] served = Files.readAllBytes(pdb.toPath());
        pdb.delete();
        // Port 0 lets the system pick a free port; installFrom reads the real port back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/welt.pdb", exchange -> {
            // The length is sent in the headers up front, so the body written next must be exactly
            // served.length bytes.
            exchange.sendResponseHeaders(200, served.length);
            OutputStream out = exchange.getResponseBody();
            out.write(served);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        window.dispose();
        cradle.close();
    }

    private void installFrom(String path) {
        ((TextField) Cradle.named(window, "URLField")).setText(
                "http://127.0.0.1:" + server.getAddress().getPort() + path);
        window.installURL();
    }

    private java.util.List<String> logList() {
        return Arrays.asList(((List) Cradle.named(window, "LogList")).getItems());
    }

    @Test(timeout = 120000)
    public void installsTheDownloadedDatabaseUnchanged() throws Exception {
        assertFalse(new File("install").exists());
        cradle.pressHotSyncWhenAsked();
        installFrom("/welt.pdb");
        // Expects 0 from waitForPilot before the test looks at what arrived in the cradle's memory
        // directory.
        assertEquals(0, cradle.waitForPilot());
        PilotFile onHandheld = new PilotFile(new File(cradle.memory, "Welt.pdb"), "r");
        onHandheld.read();
        onHandheld.close();
        assertEquals(2, onHandheld.getNumOfRecords());
        // Every record must come back byte for byte, including the 0 byte and the high bytes of
        // the second record.
        for (int i = 0; i < records.length; i++)
            assertArrayEquals(records[i], onHandheld.getRecord(i).toBuffer().getData());
        assertTrue(logList().contains("Sync. OK"));
    }

    @Test(timeout = 30000)
    public void aSyncThatCannotStartIsReported() throws Exception {
        // With the cradle unplugged, opening the serial port fails, as the log line the watcher
        // waits for shows.
        cradle.unplug();
        // The watcher runs on its own thread so it can close the sync dialog while installFrom is
        // still running on the test thread.
        new Thread() {
            public void run() {
                try {
                    while (!Cradle.log().contains("ERROR opening serial port"))
                        Thread.sleep(50);
                    // Polls every 50 ms until a showing SyncDialog has been sent WINDOW_CLOSING,
                    // as a user closing it would do.
                    for (boolean closed = false; !closed; Thread.sleep(50)) {
                        Window[] windows = Window.getWindows();
                        for (int i = 0; i < windows.length; i++) { // the user closes the sync dialog
                            if (windows[i] instanceof SyncDialog && windows[i].isShowing()) {
                                windows[i].dispatchEvent(new WindowEvent(windows[i], WindowEvent.WINDOW_CLOSING));
                                closed = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception here ends only the watcher thread, not the test method.
                    throw new RuntimeException(e);
                }
            }
        }.start();
        installFrom("/welt.pdb");
        assertEquals(Arrays.asList("ERROR in Sync. !"), logList());
    }

    @Test(timeout = 30000)
    public void aMissingUrlIsReported() {
        installFrom("/missing.pdb");
        // No context matches /missing.pdb, so the server answers 404, and the log must hold only
        // the read error.
        assertEquals(Arrays.asList("ERROR reading URL!"), logList());
    }
}
