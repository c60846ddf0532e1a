/*
 * Drives SettingsDlg by setting its text fields by name and sending an ActionEvent whose source is
 * the named button. It then checks Settings and, after OK, a fresh copy of Settings loaded as on
 * the next start. tearDown sets the port back to Cradle.PORT with type 0 and saves it, so later
 * tests find the same file.
 */
package ctag.config;

import static org.junit.Assert.assertEquals;

import ctag.pilot.cdk.Cradle;

import java.awt.Component;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Test;

/** File > Settings: OK saves the values in ctag.properties, Cancel leaves them. */
public class SettingsDlgTest {
    private final int port = Cradle.PORT;
    private final File classes = new File(Cradle.PROJECT, "target/classes"); // loads Cradle, which writes ctag.properties
    private final SettingsDlg dialog = new SettingsDlg(new Frame());

    @After
    public void tearDown() throws Exception {
        dialog.dispose();
        Settings.setSerialPort(port);
        Settings.setSerialPortType(0);
        Settings.save();
    }

    private void enter(String port, String type, String button) {
        ((TextField) Cradle.named(dialog, "PortField")).setText(port);
        ((TextField) Cradle.named(dialog, "PortTypeField")).setText(type);
        Component pressed = Cradle.named(dialog, button);
        dialog.actionPerformed(new ActionEvent(pressed, ActionEvent.ACTION_PERFORMED, ""));
    }

    @Test
    public void okSavesTheValuesForTheNextStart() throws Exception {
        enter("7", "1", "OKButton");
        // A class loader with no parent and only the compiled classes loads Settings anew. Its
        // static block therefore rereads ctag.properties, just as a new run of the program would.
        Class nextStart = new URLClassLoader(new URL[] {classes.toURI().toURL()}, null).loadClass("ctag.config.Settings");
        assertEquals(7, nextStart.getMethod("getSerialPort").invoke(null));
        assertEquals(1, nextStart.getMethod("getSerialPortType").invoke(null));
    }

    @Test
    public void cancelLeavesTheValues() {
        enter("9", "1", "CancelButton");
        assertEquals(port, Settings.getSerialPort());
        assertEquals(0, Settings.getSerialPortType());
        // Cancel must also refill the field with the stored value rather than the typed 9.
        assertEquals(String.valueOf(port), ((TextField) Cradle.named(dialog, "PortField")).getText());
    }
}
