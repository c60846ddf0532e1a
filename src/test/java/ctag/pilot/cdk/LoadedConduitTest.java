/*
 * Tests the example memo conduit as a class loaded from a Conduits folder that is not on the test
 * class path. setUp makes a fresh Cradle and compiles examples/MemoConduit.java into that folder
 * against target/classes, and tearDown deletes both. One test checks the conduit name that
 * ConduitManager.main prints. The other runs a full sync with the conduit loaded from the folder.
 */
package ctag.pilot.cdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ctag.pilot.hotsync.JSync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The example conduit, compiled into a Conduits folder that is not on the class path. */
public class LoadedConduitTest {
    private Cradle cradle;

    @Before
    public void setUp() throws Exception {
        cradle = new Cradle();
        new File("Conduits").mkdir();
        // The system compiler's run method returns 0 on success; with null streams it uses the
        // standard input, output and error.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "Conduits",
                "-cp", new File(Cradle.PROJECT, "target/classes").getPath(),
                new File(Cradle.PROJECT, "examples/MemoConduit.java").getPath()));
    }

    @After
    public void tearDown() throws Exception {
        cradle.close();
        Cradle.delete(new File("Conduits"));
    }

    @Test
    public void conduitManagerMainListsTheConduit() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Standard output is captured while main runs and is restored in finally, even if main
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            ConduitManager.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Exactly one line, the conduit's name, must be printed.
        assertEquals("Memo-Conduit\n", out.toString());
    }

    @Test(timeout = 120000)
    public void aLoadedConduitSyncsItsDatabase() throws Exception {
        cradle.withSamples();
        JSync jsync = new JSync();
        ConduitManager cm = ConduitManager.getInstance(jsync);
        // The conduit is loaded from the compiled folder before the manager is set as the listener
        // and the sync starts.
        cm.readAll("Conduits");
        jsync.setSyncListener(cm);
        cradle.pressHotSyncWhenAsked();
        cm.runSync();
        assertEquals(0, cradle.waitForPilot());
        // MemoDB.pdb must be missing from the backup while Hello.prc is written, and the log must
        // show the loaded conduit reading a memo.
        assertFalse(new File("backup", "MemoDB.pdb").exists());
        assertTrue(new File("backup", "Hello.prc").exists());
        assertTrue(Cradle.log().contains("JSync: Meeting notes\n"));
    }
}
