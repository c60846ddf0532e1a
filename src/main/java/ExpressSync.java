/*
 * Builds an AWT window for running Pilot syncs through JSync and ConduitManager. One button syncs
 * using the states of two checkboxes. A second button downloads the file at the typed URL into an
 * install directory and then syncs. Each widget is created lazily by its getter and cached in a
 * field, so the layout code, the listener registration and the identity checks in actionPerformed
 * all see the same instances. The no-argument constructor builds the layout and attaches the
 * listeners; events then go through actionPerformed or windowClosing to the conn methods, and
 * results appear as lines in the log list.
 */
import ctag.config.SettingsDlg;
import ctag.input.buttons.NlsButton;
import ctag.pilot.cdk.ConduitManager;
import ctag.pilot.hotsync.JSync;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * The frame is its own ActionListener and WindowListener, so initConnections registers this object
 * on itself and on each clickable control.
 */
class ExpressSync extends Frame implements ActionListener, WindowListener {
 private Checkbox ivjBackupBox = null;
 private Button ivjButton1 = null;
 private Panel ivjContentsPane = null;
 private MenuBar ivjExpressSyncMenuBar = null;
 private Checkbox ivjInstallBox = null;
 private List ivjLogList = null;
 private Menu ivjMenu1 = null;
 private MenuItem ivjMenuItem1 = null;
 private MenuItem ivjMenuItem2 = null;
 private MenuItem ivjMenuItem3 = null;
 private NlsButton ivjNlsButton1 = null;
 private Panel ivjPanel1 = null;
 private Panel ivjPanel2 = null;
 private SettingsDlg ivjSettingsDlg = null;
 private java.lang.System ivjSystem = null;
 private TextField ivjURLField = null;

  /**
   * Only this constructor calls initialize, and main uses it; the titled constructor does not
   * build the widgets.
   */
  public ExpressSync() {
    super();
    initialize();
  }

  public ExpressSync(String title) {
    super(title);
  }

  /**
   * Matches the event source by identity against each cached control. Because the getters return
   * the stored instance, these are the very objects registered in initConnections. MenuItem2 has
   * no listener registered and is not tested here.
   */
  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == getButton1())
      conn1(event);
    if (event.getSource() == getMenuItem1())
      conn2(event);
    if (event.getSource() == getMenuItem3())
      conn3(event);
    if (event.getSource() == getNlsButton1())
      conn4(event);
  }

  /**
   * Runs from windowClosing; conn3 does the same exit from the Exit menu item.
   */
  private void conn0(WindowEvent arg1) {
    try {
      // static call; the null instance is never dereferenced
      getSystem().exit(0);
    } catch (Throwable e) {
      handleException(e);
    }
  }

  private void conn1(ActionEvent arg1) {
    try {
      startSync();
    } catch (Throwable e) {
      handleException(e);
    }
  }

  private void conn2(ActionEvent arg1) {
    try {
      getSettingsDlg().show();
    } catch (Throwable e) {
      handleException(e);
    }
  }

  private void conn3(ActionEvent arg1) {
    try {
      getSystem().exit(0);
    } catch (Throwable e) {
      handleException(e);
    }
  }

  private void conn4(ActionEvent arg1) {

    try {
      installURL();
    } catch (Throwable e) {
      handleException(e);
    }
  }

  /**
   * The field is created on the first call and returned on later calls. If construction throws,
   * handleException is called and the field stays null. The other get methods below, apart from
   * getSystem, follow the same pattern.
   */
  private Checkbox getBackupBox() {
    if (ivjBackupBox == null) {
      try {
        ivjBackupBox = new Checkbox();
        ivjBackupBox.setName("BackupBox");
        ivjBackupBox.setLabel("do Backup");
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjBackupBox;
  }

  private Button getButton1() {
    if (ivjButton1 == null) {
      try {
        ivjButton1 = new Button();
        ivjButton1.setName("Button1");
        ivjButton1.setLabel("Sync with Pilot");
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjButton1;
  }

  private Panel getContentsPane() {
    if (ivjContentsPane == null) {
      try {
        ivjContentsPane = new Panel();
        ivjContentsPane.setName("ContentsPane");
        ivjContentsPane.setLayout(new BorderLayout());
        // The field is already assigned, so this nested getContentsPane call returns the panel
        // under construction rather than building a second one. The sync button fills the center,
        // the checkbox column sits east, the URL row north and the log list south.
        getContentsPane().add("Center", getButton1());
        getContentsPane().add("East", getPanel1());
        getContentsPane().add("North", getPanel2());
        getContentsPane().add("South", getLogList());
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjContentsPane;
  }

  private MenuBar getExpressSyncMenuBar() {
    if (ivjExpressSyncMenuBar == null) {
      try {
        ivjExpressSyncMenuBar = new MenuBar();
        ivjExpressSyncMenuBar.add(getMenu1());
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjExpressSyncMenuBar;
  }

  private Checkbox getInstallBox() {
    if (ivjInstallBox == null) {
      try {
        ivjInstallBox = new Checkbox();
        ivjInstallBox.setName("InstallBox");
        ivjInstallBox.setLabel("doInstall");
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjInstallBox;
  }

  private List getLogList() {
    if (ivjLogList == null) {
      try {
        // The constructor argument sets three visible rows.
        ivjLogList = new List(3);
        ivjLogList.setName("LogList");
        ivjLogList.setFont(new Font("Dialog", java.awt.Font.PLAIN, 10));
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjLogList;
  }

  private Menu getMenu1() {
    if (ivjMenu1 == null) {
      try {
        ivjMenu1 = new Menu();
        ivjMenu1.setLabel("File");
        ivjMenu1.add(getMenuItem1());
        ivjMenu1.add(getMenuItem2());
        ivjMenu1.add(getMenuItem3());
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjMenu1;
  }

  private MenuItem getMenuItem1() {
    if (ivjMenuItem1 == null) {
      try {
        ivjMenuItem1 = new MenuItem();
        ivjMenuItem1.setLabel("Settings");
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjMenuItem1;
  }

  private MenuItem getMenuItem2() {
    if (ivjMenuItem2 == null) {
      try {
        ivjMenuItem2 = new MenuItem();
        // AWT draws a menu item labelled "-" as a separator line between Settings and Exit.
        ivjMenuItem2.setLabel("-");
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjMenuItem2;
  }

  private MenuItem getMenuItem3() {
    if (ivjMenuItem3 == null) {
      try {
        ivjMenuItem3 = new MenuItem();
        ivjMenuItem3.setLabel("Exit");
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjMenuItem3;
  }

  private NlsButton getNlsButton1() {
    if (ivjNlsButton1 == null) {
      try {
        ivjNlsButton1 = new NlsButton();
        ivjNlsButton1.setName("NlsButton1");
        ivjNlsButton1.setLabel("Install from URL:");
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjNlsButton1;
  }

  private Panel getPanel1() {
    GridBagConstraints constraintsBackupBox = new GridBagConstraints();
    GridBagConstraints constraintsInstallBox = new GridBagConstraints();
    if (ivjPanel1 == null) {
      try {
        ivjPanel1 = new Panel();
        ivjPanel1.setName("Panel1");
        ivjPanel1.setLayout(new GridBagLayout());
        // The backup checkbox goes at column 0, row 0 and the install checkbox at column 0, row 1,
        // giving one left-aligned column. Equal weights of 1.0 let the two share any extra width
        // and height evenly.
        constraintsBackupBox.gridx = 0;
        constraintsBackupBox.gridy = 0;
        constraintsBackupBox.gridwidth = 1;
        constraintsBackupBox.gridheight = 1;
        constraintsBackupBox.anchor =
          GridBagConstraints.WEST;
        constraintsBackupBox.weightx = 1.0;
        constraintsBackupBox.weighty = 1.0;
        ((GridBagLayout) getPanel1().getLayout()).setConstraints(getBackupBox(), constraintsBackupBox);
        getPanel1().add(getBackupBox());
        constraintsInstallBox.gridx = 0;
        constraintsInstallBox.gridy = 1;
        constraintsInstallBox.gridwidth = 1;
        constraintsInstallBox.gridheight = 1;
        constraintsInstallBox.anchor =
          GridBagConstraints.WEST;
        constraintsInstallBox.weightx = 1.0;
        constraintsInstallBox.weighty = 1.0;
        ((GridBagLayout) getPanel1().getLayout()).setConstraints(getInstallBox(),
          constraintsInstallBox);
        getPanel1().add(getInstallBox());
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjPanel1;
  }

  private Panel getPanel2() {
    if (ivjPanel2 == null) {
      try {
        ivjPanel2 = new Panel();
        ivjPanel2.setName("Panel2");
        ivjPanel2.setLayout(new BorderLayout());
        getPanel2().add("Center", getURLField());
        getPanel2().add("West", getNlsButton1());
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjPanel2;
  }

  private SettingsDlg getSettingsDlg() {
    if (ivjSettingsDlg == null) {
      try {
        // The frame is passed as the dialog's owner. The dialog is built once and shown again by
        // conn2 each time Settings is chosen.
        ivjSettingsDlg = new SettingsDlg(this);
        ivjSettingsDlg.setName("SettingsDlg");
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjSettingsDlg;
  }

  private java.lang.System getSystem() {
    return ivjSystem;
  }

  private TextField getURLField() {
    if (ivjURLField == null) {
      try {
        ivjURLField = new TextField();
        ivjURLField.setName("URLField");
        ivjURLField.setText("http://downloads.example/welt.pdb");
      } catch (Throwable e) {
        handleException(e);
      }
    }
    return ivjURLField;
  }

  private void handleException(Throwable exception) {

  }

  /**
   * Listeners go only on the controls that actionPerformed tests. The window listener lets
   * windowClosing end the program.
   */
  private void initConnections() {
    addWindowListener(this);
    getButton1().addActionListener(this);
    getMenuItem1().addActionListener(this);
    getMenuItem3().addActionListener(this);
    getNlsButton1().addActionListener(this);
  }

  private void initialize() {
    setName("ExpressSync");
    setMenuBar(getExpressSyncMenuBar());
    setLayout(new BorderLayout());
    // The frame is 498 by 190 pixels. The contents panel alone fills the center, so its inner
    // BorderLayout decides the real arrangement.
    setSize(498, 190);
    setTitle("ExpressSync by Tom Miller");
    add("Center", getContentsPane());
    initConnections();
  }

  /**
   * Reads the URL from the text field, copies that resource into install/test.pdb and creates the
   * install directory first if it is not already a directory. It then syncs, passing false and
   * true where startSync passes the Backup and Install checkbox states, so the checkboxes are not
   * consulted here. One catch covers both the download and the sync, so a failure in either adds
   * "ERROR reading URL!" to the log.
   */
  public void installURL() {
    InputStream m_read = null;
    FileOutputStream m_write = null;
    try {
      // install test.pdb from URL
      URL url = new URL(getURLField().getText());
      m_read = url.openStream();
      File installDir = new File("install");
      if (!installDir.isDirectory())
        installDir.mkdir();
      m_write =
        new FileOutputStream(new File(installDir, "test.pdb"));
      byte[] dummy = new byte[2048];
      int count;

      // read returns -1 only at end of stream. Each pass writes just the count bytes actually
      // read, so a short final chunk is not padded. For example, a 5000-byte file read in full
      // chunks gives 2048, 2048 and then 904.
      while ((count = m_read.read(dummy)) != -1) {
        m_write.write(dummy, 0, count);

      }
      // Both streams are closed before the sync starts, so the downloaded file is fully written
      // when runSync runs.
      m_write.close();
      m_read.close();
      JSync jsync = new JSync();
      jsync.isDebug = false;
      ConduitManager cm = ConduitManager.getInstance(jsync, false, true);
      jsync.setSyncListener(cm);
      cm.runSync();
      getLogList().add(cm.isSyncOK() ? "Sync. OK" : "ERROR in Sync. !");

    } catch (Exception m_ex) {
      getLogList().add("ERROR reading URL!");
      // a read or write that failed midway left the streams open
      try {
        if (m_write != null)
          m_write.close();
        if (m_read != null)
          m_read.close();
      } catch (Exception m_closeEx) {
      }
    }

  }

  public static void main(String args[]) {
    try {
      ExpressSync aExpressSync;
      aExpressSync = new ExpressSync();
      try {
        // attach the optional window closer if it is on the classpath
        Class aCloserClass =
          Class.forName("uvm.abt.edit.WindowCloser");
        // Looks up the public constructor that takes a single Window and passes it the frame. Any
        // failure in this block is ignored, such as the class not being found, and the window
        // still opens.
        Class[] parmTypes = new Class[1];

        parmTypes[0] = java.awt.Window.class;

        Object[] parmObjs = new Object[1];
        parmObjs[0] = aExpressSync;
        java.lang.reflect.Constructor ct =
          aCloserClass.getConstructor(parmTypes);
        ct.newInstance(parmObjs);
      } catch (Throwable exc) {

      }
      aExpressSync.setVisible(true);
    } catch (Throwable exception) {
      // This is reached only if building or showing the frame throws.
      System.err.println(
        "Exception occurred in main() of java.awt.Frame");
    }
  }

  /**
   * Creates a new JSync and ConduitManager on every click and reads the Backup and Install
   * checkbox states at that moment. The manager is set as the sync listener before runSync. The
   * outcome becomes one log line, and any Exception also logs the error line.
   */
  public void startSync()

  {

    try {

      JSync jsync = new JSync();
      jsync.isDebug = false;
      ConduitManager cm =
        ConduitManager.getInstance(
          jsync,
          getBackupBox().getState(),
          getInstallBox().getState());
      jsync.setSyncListener(cm);
      cm.runSync();
      getLogList().add(cm.isSyncOK() ? "Sync. OK" : "ERROR in Sync. !");
    } catch (Exception E) {
      getLogList().add("ERROR in Sync. !");
    }
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  /**
   * The program exits only when the window being closed is this frame.
   */
  public void windowClosing(WindowEvent event) {
    if (event.getSource() == this)
      conn0(event);
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }
}
