/*
 * Checks that TestPilotFile.main prints one line per record of a database, giving its ID and size,
 * by capturing System.out around the call.
 */
import static org.junit.Assert.assertEquals;

import ctag.pilot.cdk.Cradle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class TestPilotFileTest {

    @Test
    public void listsEachRecordsIdAndSize() throws Exception {
        File f = File.createTempFile("list", ".pdb");
        Cradle.writeDatabase(f, "List", new byte[][] {new byte[5], new byte[1200]});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            TestPilotFile.main(new String[] {f.getPath()});
        } finally {
            // Done in finally, so System.out is restored and the file deleted even if main throws.
            System.setOut(old);
            f.delete();
        }
        assertEquals("ID: 100    - size: 5\nID: 101    - size: 1200\n", out.toString());
    }
}
