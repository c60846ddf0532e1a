/*
 * Suspends a running backup sync the way SyncDialog would, then either aborts it or lets it
 * continue. setUp writes DATABASES databases, each of two 300-byte records, into the handheld's
 * memory. startAndSuspend runs the sync on its own thread and suspends once three files are in
 * backup. It then checks that no file is added during an 8-second pause. The last test clicks
 * Cancel on a dialog with no sync running.
 */
package ctag.pilot.cdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ctag.pilot.hotsync.JSync;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Cancel during a sync, through the SyncSuspendListener calls that SyncDialog makes. */
public class SyncSuspendTest {
    /**
     * This is how many databases the handheld holds; the continue test expects every one of them
     * in backup.
     */
    private static final int DATABASES = 30;
    private Cradle cradle;
    private ConduitManager cm;
    private Thread sync;

    @Before
    public void setUp() throws Exception {
        cradle = new Cradle();
        for (int i = 0; i < DATABASES; i++)
            Cradle.writeDatabase(new File(cradle.memory, "Db" + i + ".pdb"), "Db" + i,
                    new byte[][] {new byte[300], new byte[300]});
    }

    @After
    public void tearDown() throws Exception {
        cradle.close();
    }

    /**
     * File.list returns null when the backup folder does not exist yet, and that case counts as
     * zero.
     */
    private static int backedUp() {
        String[] names = new File("backup").list();
        return names == null ? 0 : names.length;
    }

    /** Starts a backup sync and suspends it once a few databases are backed up. */
    private void startAndSuspend() throws Exception {
        JSync jsync = new JSync();
        cm = ConduitManager.getInstance(jsync, true, false);
        jsync.setSyncListener(cm);
        cradle.pressHotSyncWhenAsked();
        // runSync blocks, so it runs on its own thread, leaving this one free to poll the backup
        // folder and suspend.
        sync = new Thread(cm::runSync);
        sync.start();
        while (backedUp() < 3)
            Thread.sleep(20);
        // The count is taken only after syncSuspend returns true, so the pause check starts from
        // the suspended state.
        assertTrue(cm.syncSuspend());
        int atSuspend = backedUp();
        Thread.sleep(8000); // the handheld hears tickles meanwhile
        // No database may be backed up while the sync is suspended.
        assertEquals(atSuspend, backedUp());
    }

    @Test(timeout = 120000)
    public void suspendThenAbortEndsTheSync() throws Exception {
        startAndSuspend();
        assertTrue(cm.syncAbort());
        sync.join(20000);
        assertFalse(sync.isAlive());
        assertEquals(0, cradle.waitForPilot());
        assertTrue(cradle.pilotOutput().contains("HotSync complete"));
        assertTrue(backedUp() < DATABASES);
    }

    @Test(timeout = 120000)
    public void suspendThenContinueCompletesTheSync() throws Exception {
        startAndSuspend();
        assertTrue(cm.syncContinue());
        // If the sync thread is still running after 60 seconds, the test goes on, and waitForPilot
        // and the count decide the result.
        sync.join(60000);
        assertEquals(0, cradle.waitForPilot());
        assertEquals(DATABASES, backedUp());
    }

    @Test(timeout = 30000)
    public void cancelWithNoSyncRunningIsIgnored() throws Exception {
        // as SyncDialog's own main sets it up
        SyncDialog dialog = new SyncDialog(new Frame(), ConduitManager.getInstance(new JSync()));
        // The Cancel button is found by its component name, not by its place in the layout.
        Button cancel = (Button) Cradle.named(dialog, "CancelButton");
        dialog.actionPerformed(new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, ""));
        dialog.dispose();
        // With no sync running, the Cancel click must leave only the ignore message at the end of
        // the log.
        assertTrue(Cradle.log().endsWith("HS-Abort ignored.\n"));
    }
}
