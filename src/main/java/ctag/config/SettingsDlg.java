/*
 * Edits the two values held in Settings. initialize lays out labels, text fields and buttons,
 * copies the current settings into the fields and registers the listeners; actionPerformed then
 * routes OK to conn0 and Cancel to conn1. conn0 parses both fields, stores them in Settings and
 * writes the properties file before hiding. conn1 refills the fields from Settings, so a reopened
 * dialog shows the stored values. Each component getter creates its component on first use and
 * returns the same instance afterwards.
 */
package ctag.config;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Modal dialog that edits the serial port and its type. OK stores and saves them
 * in ctag.properties, Cancel leaves them as they were.
 */
public class SettingsDlg extends Dialog implements ActionListener, WindowListener {
	private Button ivjCancelButton = null;
	private Panel ivjContentsPane = null;
	private Button ivjOKButton = null;
	private TextField ivjPortField = null;
	private TextField ivjPortTypeField = null;

public SettingsDlg(Frame owner) {
	super(owner, "Settings", true);
	initialize();
}

public void actionPerformed(ActionEvent e) {
	if (e.getSource() == getOKButton())
		conn0(e);
	if (e.getSource() == getCancelButton())
		conn1(e);
}

/**
 * OK: store and save the values, then close.
 */
private void conn0(ActionEvent e) {
	try {
		// Integer.parseInt throws on text that is not a number, and the rest of the block is
		// skipped, so nothing is saved and the dialog stays visible. If only the type field is
		// bad, the port is already set in Settings but not saved.
		Settings.setSerialPort(Integer.parseInt(getPortField().getText().trim()));
		Settings.setSerialPortType(Integer.parseInt(getPortTypeField().getText().trim()));
		// The values are saved before hiding, so a failing write also leaves the dialog open.
		Settings.save();
		setVisible(false);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}

/**
 * Cancel: show the stored values again and close.
 */
private void conn1(ActionEvent e) {
	try {
		// This throws away whatever was typed: entering 9 and pressing Cancel brings back the
		// stored port the next time the dialog opens.
		readSettings();
		setVisible(false);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}

private Button getCancelButton() {
	if (ivjCancelButton == null) {
		try {
			ivjCancelButton = new Button();
			ivjCancelButton.setName("CancelButton");
			ivjCancelButton.setLabel("Cancel");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjCancelButton;
}

private Panel getContentsPane() {
	if (ivjContentsPane == null) {
		try {
			ivjContentsPane = new Panel();
			ivjContentsPane.setName("ContentsPane");
			// The grid is filled row by row in add order: port label and field, then type label
			// and field, then OK beside Cancel.
			ivjContentsPane.setLayout(new GridLayout(3, 2, 4, 4));
			ivjContentsPane.add(new Label("Serial port (0 = first):"));
			ivjContentsPane.add(getPortField());
			ivjContentsPane.add(new Label("Serial port type:"));
			ivjContentsPane.add(getPortTypeField());
			ivjContentsPane.add(getOKButton());
			ivjContentsPane.add(getCancelButton());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjContentsPane;
}

private Button getOKButton() {
	if (ivjOKButton == null) {
		try {
			ivjOKButton = new Button();
			ivjOKButton.setName("OKButton");
			ivjOKButton.setLabel("OK");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjOKButton;
}

private TextField getPortField() {
	if (ivjPortField == null) {
		try {
			ivjPortField = new TextField();
			ivjPortField.setName("PortField");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjPortField;
}

private TextField getPortTypeField() {
	if (ivjPortTypeField == null) {
		try {
			ivjPortTypeField = new TextField();
			ivjPortTypeField.setName("PortTypeField");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjPortTypeField;
}

/**
 * A value that is not a number is not taken; the dialog stays open.
 */
private void handleException(Throwable thr) {
}

private void initialize() {
	setName("SettingsDlg");
	setLayout(new java.awt.BorderLayout());
	setSize(320, 120);
	add("Center", getContentsPane());
	// The fields show the current values as soon as the dialog is built.
	readSettings();
	addWindowListener(this);
	// Listeners are added here and not in the getters, so each button gets exactly one listener
	// however often its getter runs.
	getOKButton().addActionListener(this);
	getCancelButton().addActionListener(this);
}

private void readSettings() {
	getPortField().setText(String.valueOf(Settings.getSerialPort()));
	getPortTypeField().setText(String.valueOf(Settings.getSerialPortType()));
}

public void windowActivated(WindowEvent e) {}

public void windowClosed(WindowEvent e) {}

public void windowClosing(WindowEvent e) {
	// Closing the window counts as Cancel. conn1 does not use its event argument, so null is
	// passed.
	if (e.getSource() == this)
		conn1(null);
}

public void windowDeactivated(WindowEvent e) {}

public void windowDeiconified(WindowEvent e) {}

public void windowIconified(WindowEvent e) {}

public void windowOpened(WindowEvent e) {}
}
