/*
 * Asks a yes/no question in a modal dialog. The constructor builds the label and buttons and calls
 * show(), which blocks the calling thread until the dialog is disposed; the caller then reads the
 * answer from getState(). Both buttons share actionPerformed, which records whether Yes was the
 * source and disposes the dialog. Closing the window disposes it without touching the state.
 */
package ctag.input;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Modal box that asks whether the user is sure. The constructor returns once it
 * is answered; getState() is true for Yes. Closing the box answers No.
 */
public class MsgBoxYesNo extends Dialog implements ActionListener, WindowListener {
	private Button ivjNoButton = null;
	private Button ivjYesButton = null;
	/**
	 * Stays false unless Yes is pressed, so closing the window answers No.
	 */
	private boolean fieldState = false;

public MsgBoxYesNo(Frame owner) {
	super(owner, "Are you sure?", true);
	initialize();
	// Because the dialog is modal, this call blocks. The constructor returns only after
	// actionPerformed or windowClosing disposes the dialog.
	show();
}

public void actionPerformed(ActionEvent e) {
	// Any source other than the Yes button counts as No.
	fieldState = (e.getSource() == getYesButton());
	dispose();
}

private Button getNoButton() {
	if (ivjNoButton == null) {
		ivjNoButton = new Button();
		ivjNoButton.setName("NoButton");
		ivjNoButton.setLabel("No");
	}
	return ivjNoButton;
}

public boolean getState() {
	return fieldState;
}

private Button getYesButton() {
	if (ivjYesButton == null) {
		ivjYesButton = new Button();
		ivjYesButton.setName("YesButton");
		ivjYesButton.setLabel("Yes");
	}
	return ivjYesButton;
}

private void initialize() {
	setName("MsgBoxYesNo");
	setLayout(new java.awt.BorderLayout());
	setSize(260, 110);
	add("Center", new Label("Are you sure?", Label.CENTER));
	Panel buttons = new Panel();
	buttons.add(getYesButton());
	buttons.add(getNoButton());
	add("South", buttons);
	addWindowListener(this);
	getYesButton().addActionListener(this);
	getNoButton().addActionListener(this);
}

public void windowActivated(WindowEvent e) {}

public void windowClosed(WindowEvent e) {}

public void windowClosing(WindowEvent e) {
	dispose();
}

public void windowDeactivated(WindowEvent e) {}

public void windowDeiconified(WindowEvent e) {}

public void windowIconified(WindowEvent e) {}

public void windowOpened(WindowEvent e) {}
}
