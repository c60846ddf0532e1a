package ctag.pilot.cdk;

import ctag.input.MsgBoxYesNo;
import ctag.input.buttons.CancelButton;
import ctag.pilot.hotsync.JSync;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileOutputStream;

/**
 * Dialog showed to User during SyncProcess
 */

public class SyncDialog extends java.awt.Dialog implements ActionListener, WindowListener {
	private CancelButton ivjCancelButton = null;
	private Panel ivjContentsPane = null;
	private Label ivjLabel = null;
	private List ivjList = null;
	private SyncSuspendListener  sL=null;
	private FileOutputStream fos=null;



/**
 * Creates a modal dialog with no suspend listener; pressing Cancel then calls processCancel, which
 * dereferences the null listener, so use the two-argument constructor whenever Cancel can be
 * pressed.
 */
public SyncDialog(Frame parent) {
	super(parent,true);
	initialize();
}

/**
 * Modal dialog whose Cancel button routes suspend, abort and continue requests to the given
 * listener.
 */
public SyncDialog(Frame parent, SyncSuspendListener sL) {
	super(parent,true);
	this.sL=sL;
	initialize();
}

/**
 * actionPerformed(ActionEvent evt) event handler.
 * Redirects an assembler event to the method
 * you've written to handle it.
 * @param e
 */
public void actionPerformed(ActionEvent e) {
	/* Register all "actionPerformed" calls here: */
	if (e.getSource() == getCancelButton()) 
		conn1(e);
}


/**
 * Runs on window closing; dispose also closes the log stream, and any exception is passed to the
 * silent handler.
 */
private void conn0(WindowEvent e) {
	try {
		dispose();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}

/**
 * Cancel button path; exceptions from processCancel, including ones thrown by the listener, are
 * swallowed by handleException.
 */
private void conn1(ActionEvent e) {
	try {
		processCancel();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Dispose of managed resources and close window
 */
public void dispose() {
	try {
		// The stream is null when the log file could not be opened in initialize; the empty catch
		// absorbs that case as well as close failures.
		fos.close();
	} catch (Exception e) {
	}
	super.dispose();
}
/**
 * Return the CancelButton property value.
 * @return ctag.input.buttons.CancelButton
 */
private CancelButton getCancelButton() {
	if (ivjCancelButton == null) {
		try {
			ivjCancelButton = new ctag.input.buttons.CancelButton();
			ivjCancelButton.setName("CancelButton");
			ivjCancelButton.setLabel("CancelButton1");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjCancelButton;
}
/**
 * Return the ContentsPane property value.
 * @return java.awt.Panel
 */
private Panel getContentsPane() {
	// The constraints are built on every call, but only the first call, when the pane is still
	// null, uses them.
	java.awt.GridBagConstraints constraintsCancelButton = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsLabel = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsList = new java.awt.GridBagConstraints();
	if (ivjContentsPane == null) {
		try {
			ivjContentsPane = new java.awt.Panel();
			ivjContentsPane.setName("ContentsPane");
			ivjContentsPane.setLayout(new java.awt.GridBagLayout());

			// Rows: the label is at 0, the list at 1 and the button at 3, so the visual order does
			// not follow the order in which the components are added.
			constraintsCancelButton.gridx = 0; constraintsCancelButton.gridy = 3;
			constraintsCancelButton.gridwidth = 1; constraintsCancelButton.gridheight = 1;
			constraintsCancelButton.anchor = GridBagConstraints.CENTER;
			constraintsCancelButton.weightx = 1.0;
			constraintsCancelButton.weighty = 1.0;
			((java.awt.GridBagLayout)getContentsPane().getLayout()).setConstraints(getCancelButton(), constraintsCancelButton);
			getContentsPane().add(getCancelButton());

			constraintsLabel.gridx = 0; constraintsLabel.gridy = 0;
			constraintsLabel.gridwidth = 1; constraintsLabel.gridheight = 1;
			constraintsLabel.fill = GridBagConstraints.HORIZONTAL;
			constraintsLabel.anchor = GridBagConstraints.SOUTH;
			constraintsLabel.weightx = 1.0;
			constraintsLabel.weighty = 1.0;
			((java.awt.GridBagLayout)getContentsPane().getLayout()).setConstraints(getLabel(), constraintsLabel);
			getContentsPane().add(getLabel());

			constraintsList.gridx = 0; constraintsList.gridy = 1;
			constraintsList.gridwidth = 1; constraintsList.gridheight = 1;
			constraintsList.fill = GridBagConstraints.BOTH;
			constraintsList.anchor = GridBagConstraints.CENTER;
			constraintsList.weightx = 1.0;
			// The list gets twice the vertical weight of the label and button, so it takes most of
			// the extra height.
			constraintsList.weighty = 2.0;
			((java.awt.GridBagLayout)getContentsPane().getLayout()).setConstraints(getList(), constraintsList);
			getContentsPane().add(getList());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjContentsPane;
}
/**
 * Return the Label property value.
 * @return java.awt.Label
 */
private Label getLabel() {
	if (ivjLabel == null) {
		try {
			ivjLabel = new java.awt.Label();
			ivjLabel.setName("Label");
			ivjLabel.setAlignment(Label.LEFT);
			ivjLabel.setFont(new java.awt.Font("Dialog", 1, 14));
			ivjLabel.setText("Waiting for Palm Pilot to connect ...");
			ivjLabel.setBackground(Color.white);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel;
}
/**
 * Return the List property value.
 * @return java.awt.List
 */
private List getList() {
	if (ivjList == null) {
		try {
			// Six rows are visible; the list keeps every earlier status line, and setNewText adds
			// new ones at the top.
			ivjList = new java.awt.List(6);
			ivjList.setName("List");
			ivjList.setBackground(Color.white);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjList;
}
/**
 * Exceptions are silently ignored.
 * @param thr
 */
private void handleException(Throwable thr) {
	}

private void initConnections() {
	/* Register this class for Window event notification:    */
	addWindowListener(this);
	/* Register this class for "actionPerformed" notification:
		 Button, MenuItem, etc.     */
	getCancelButton().addActionListener(this);
}

/**
 * Component initialization.
 */
private void initialize() {
	setName("SyncDialog");
	// This second call replaces the name set on the line above, so only "HotSyncDialog" remains.
	setName("HotSyncDialog");
	setLayout(new java.awt.BorderLayout());
	setSize(554, 252);
	setTitle("Doing Syncronisation ...");
	this.add("Center", getContentsPane());
	initConnections();
	try {
		// The log file is created relative to the working directory and truncated on each dialog;
		// if opening fails, fos stays null and all logging is skipped.
		fos=new FileOutputStream("JSync.log");
	} catch (Exception e) {
	}
}


/**
 * main entrypoint - stars the part when it is run as an application
 * @param args java.lang.String[]
 */
public static void main(java.lang.String[] args) {
	try {
		SyncDialog aSyncDialog;
		aSyncDialog = new SyncDialog(new Frame(),ctag.pilot.cdk.ConduitManager.getInstance(new JSync())) ;
		aSyncDialog.setModal(true);

	 /* Use introspection, so the code will compile independent of the inclusion of the referenced classes */
	 try {
		 // The optional helper is loaded reflectively, so the class works whether or not it is on
		 // the classpath; any failure is ignored.
		 java.lang.Class.forName("uvm.abt.edit.WindowCloser").getConstructor(new java.lang.Class[]{java.lang.Class.forName("java.awt.Window")}).newInstance(new Object[]{aSyncDialog});
	 } catch (java.lang.Throwable th) {
	 	//Can't load or use WindowCloser 
	 }		aSyncDialog.setVisible(true);
	} catch (java.lang.Throwable exception) {
		System.err.println("Exception occurred in main() of java.awt.Dialog");
	}
}
/**
 * Asks the sync to suspend and lets the user confirm the abort.
 */
private void processCancel() {
	
	setNewText("HS-Abort requested by user.");
	// If the listener refuses to suspend, the sync goes on and no confirmation box is shown.
	if (!sL.syncSuspend()) {
		setNewText("HS-Abort ignored.");
		return;
	}
	
	setNewText("HS suspended.");

	// Confirmation is asked only while the sync is suspended, so either syncAbort or syncContinue
	// must follow on every path.
	MsgBoxYesNo m = new MsgBoxYesNo(new Frame());
	if (m.getState()) {
		setNewText("User says I\u00efm sure.");
		sL.syncAbort();
	} else {
		sL.syncContinue();
		setNewText("User changed mind.HS continued.");
	}
}
/**
 * Moves the current label text into the list, shows the new text and logs it.
 * @param t
 */
public void setNewText(String t) {
	// The previous label text is pushed to the top of the list before it is replaced, so the list
	// shows the history newest first.
	getList().add(getLabel().getText(), 0);
	getLabel().setText(t);
	try {
		// Only the new text is logged, one line each, in the platform default charset.
		fos.write((t+"\n").getBytes());
	} catch (Exception e) {
	}
	
}

public void windowActivated(WindowEvent e) {}

public void windowClosed(WindowEvent e) {}
/**
 * windowClosing(WindowEvent e) event handler.
 * Redirects an assembler event to the method
 * you've written to handle it.
 * @param e
 */
public void windowClosing(WindowEvent e) {
	/* Registered event:  Window_closing */
	if (e.getSource() == this)
		conn0(e);
}

public void windowDeactivated(WindowEvent e) {}

public void windowDeiconified(WindowEvent e) {}

public void windowIconified(WindowEvent e) {}

public void windowOpened(WindowEvent e) {}
}
