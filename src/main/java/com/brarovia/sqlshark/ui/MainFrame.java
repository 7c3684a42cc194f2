/*
 * Builds and drives the main application window. The constructor sets the title, the icon and the
 * close handling. initComponents must then be called exactly once: it builds the File and Help
 * menus, an icon-only toolbar that shares the same Action objects, the result tab pane with its
 * summary tab, and the status bar, and it starts an hourly poll task. One tab pane and two lists
 * are created there and shared between the start and stop monitor actions and openInstances.
 * openInstances opens a network card, configures the selected database instances and adds a result
 * tab for each one that asks for it. refreshTabs sets end times, enables sorting and saves UI
 * state for each result tab, and confirmExit stores UI state and stops the framework before
 * disposing the frame.
 */
package com.brarovia.sqlshark.ui;

import com.brarovia.sqlshark.framework.CaptureFramework;
import com.brarovia.sqlshark.framework.DatabaseInstance;
import com.brarovia.sqlshark.framework.NetworkCard;
import com.brarovia.sqlshark.framework.NetworkInterface;
import com.brarovia.sqlshark.framework.PcapException;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXFrame;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * The main application frame, holding the menus, the toolbar, the status bar and the result tabs.
 */
final class MainFrame extends JXFrame {

  /**
   * Assigned last in the constructor, so code that runs inside the constructor must use the
   * parameter rather than this field.
   */
  final SSApplication application;
  /**
   * Base directory for every icon path and for the saved UI state file; it is read once when the
   * frame is created.
   */
  final String derbyHome = System.getProperty("derby.system.home");
  /**
   * The summary tab's model, assigned only by createInstanceTab with isSummary true; instance tab
   * models are registered in its childModels, so it must exist before any instance tab is built.
   */
  private RealtimeTableModel tableModel;
  /**
   * A single task instance, scheduled once in initComponents; a TimerTask cannot be scheduled a
   * second time, which is why initComponents must not run twice.
   */
  private TimerTask pollTask = new PollTask(this);
  
  /**
   * These actions stay null until initComponents creates them; they are package-visible so other
   * classes can enable or disable them later.
   */
  Action registerAction = null;
  Action unregisterAction = null;
  Action editRegistrationAction = null;
  Action printAction = null;
  Action saveAction = null;
  Action pauseAction = null;
  Action startMonitorAction = null;
  Action stopMonitorAction = null;
  private Action licenseAction = null;
  
  /**
   * An array that keeps the previous enabled states for each of the top level actions 
   */
  boolean[] savedEnabledStates = new boolean[8];
  
  /**
   * The global rotating busy label.
   */
  JXBusyLabel busyLabel = new JXBusyLabel(new Dimension(17, 17));
  
  /**
   * The global status label.
   */
  JXLabel statusLabel = new JXLabel(SSUILabels.label5);
  
  /**
   * A label used to show status information.
   */
  JXLabel messageLabel = new JXLabel("");
  
  /**
   * The status bar of the frame.
   */
  private final JXStatusBar statusBar = new JXStatusBar();
  
  /**
   * The panel that holds the summary statistics.
   */
  SessionSummaryPanel summaryPanel = new SessionSummaryPanel(this, new GridLayout(3, 1), true); 
  
  /**
   * The statement type chart of the summary tab.
   */
  private StatementTypePieChartPanel statementTypePanel = new StatementTypePieChartPanel(this, new BorderLayout(), true);

  /**
   * The timing chart of the summary tab.
   */
  private TimingPieChartPanel timingPanel = new TimingPieChartPanel(this, new BorderLayout(), true);

  /**
   * The data volume chart of the summary tab.
   */
  private PieChartPanel volumePanel = new PieChartPanel(this, new BorderLayout(), true);
  
  /** The characters already taken as mnemonics. */
  private final List seenKeyChars = new ArrayList();
  
  /**
   * Creates a new instance of MainFrame
   * @param application the SSApplication object
   */
  MainFrame(SSApplication application) {
    // Field initializers, including derbyHome and the summary chart panels, have already run at
    // this point, so derbyHome is available for the icon path below.
    super();
    super.setName("sqlShark_" + SSUILabels.frame_title);
    // The title label depends on whether the connection is activated; both variants append the
    // connection date in the default locale's long date format.
    if(!application.connection.isActivated()) {
      super.setTitle("sqlShark " + SSUILabels.frame_title + " " + DateFormat.getDateInstance(DateFormat.LONG).format(application.connection.getDate()) + ")");
    } else {
      super.setTitle("sqlShark " + SSUILabels.frame_title2 + " " + DateFormat.getDateInstance(DateFormat.LONG).format(application.connection.getDate()) + ")");
    }
    super.setPreferredSize(new Dimension(1000, 700));
    // A failure while loading the icon is printed and otherwise ignored, so the frame is still
    // built without an icon.
    try {
      super.setIconImage(new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "sqlShark-a.png").getImage());
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    super.addWindowListener(new MainFrameWindowListener(this));
    // Closing the window does not hide or dispose the frame by itself; disposal is left to code
    // such as confirmExit, which calls dispose only after the user confirms.
    setDefaultCloseOperation(JXFrame.DO_NOTHING_ON_CLOSE);
      
    this.application = application;
  }
  
  /**
   * Shows a modal error dialog centred on this frame and blocks until the user dismisses it.
   */
  private void showError(String message) {
    JOptionPane.showMessageDialog(this, message, SSUILabels.dlg_critical, JOptionPane.ERROR_MESSAGE);
  }
  
  /**
   * Builds the menus, the toolbar, the tabs and the status bar of the frame.
   */
  final void initComponents() {
    // These three objects are shared with the monitor actions and openInstances. closeButtons
    // collects tab close buttons and instanceTabs collects instance tabs.
    final JTabbedPane tabs = new JTabbedPane();
    final List closeButtons = new ArrayList();
    final List instanceTabs = new ArrayList();
    
    // Instantiate the real time trace toolbar/menubar actions
    JMenuBar menuBar = new JMenuBar();
    // The two menus get fixed mnemonics directly; these keys are not recorded in seenKeyChars, so
    // keyCodeFor does not avoid them.
    JMenu fileMenu = new JideMenu(SSUILabels.menu_file);
    fileMenu.setMnemonic(KeyEvent.VK_O);
    menuBar.add(fileMenu);
    JMenu helpMenu = new JideMenu(SSUILabels.menu_help);
    helpMenu.setMnemonic(KeyEvent.VK_H);
    menuBar.add(helpMenu);
    super.setJMenuBar(menuBar);
    
    final JToolBar toolBar = new JToolBar();
    toolBar.setRollover(true);
    toolBar.setFloatable(false);
    setToolBar(toolBar);
    
    // Add the Register Instance Action to File
    registerAction = new RegisterInstanceAction(this, SSUILabels.action_reg_dbi, new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "add.gif"));
    // The name is copied into the short description so the icon-only toolbar button shows it as a
    // tooltip; the menu item's tooltip is then cleared so only the button shows it.
    registerAction.putValue(Action.SHORT_DESCRIPTION, registerAction.getValue(Action.NAME));
    JMenuItem registerItem = new JMenuItem(registerAction);
    int mnemonic;
    // keyCodeFor returns a key for the first upper-case character of the name that no earlier
    // action has claimed. For a name such as "Start Monitor" followed later by "Stop Monitor", the
    // first gets S and Ctrl+S, and the second skips S and gets T. A result of -1 leaves the item
    // with no mnemonic and no accelerator.
    if((mnemonic = keyCodeFor(((String)registerAction.getValue(Action.NAME)).toUpperCase())) != -1) {
      registerItem.setMnemonic(mnemonic);
      registerItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, InputEvent.CTRL_MASK));
    }
    registerItem.setToolTipText(null);
    fileMenu.add(registerItem);
    JideButton registerButton = new JideButton(registerAction);
    registerButton.setButtonStyle(JideButton.TOOLBAR_STYLE);
    registerButton.setHideActionText(true);
    getToolBar().add(registerButton);
    
    // Add the Unregister Instance Action to File
    unregisterAction = new DeleteInstanceAction(this, SSUILabels.action_ureg_dbi, new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "remove.gif"));
    unregisterAction.putValue(Action.SHORT_DESCRIPTION, unregisterAction.getValue(Action.NAME));
    JMenuItem unregisterItem = new JMenuItem(unregisterAction);
    if((mnemonic = keyCodeFor(((String)unregisterAction.getValue(Action.NAME)).toUpperCase())) != -1) {
      unregisterItem.setMnemonic(mnemonic);
      unregisterItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, InputEvent.CTRL_MASK));
    }
    unregisterItem.setToolTipText(null);
    fileMenu.add(unregisterItem);
    JideButton unregisterButton = new JideButton(unregisterAction);
    unregisterButton.setButtonStyle(JideButton.TOOLBAR_STYLE);
    unregisterButton.setHideActionText(true);
    getToolBar().add(unregisterButton);    
    
    // Add the Edit Registration Action to File
    editRegistrationAction = new EditInstanceAction(this, SSUILabels.action_editreg_dbi, new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "edit.gif"));
    editRegistrationAction.putValue(Action.SHORT_DESCRIPTION, editRegistrationAction.getValue(Action.NAME));
    JMenuItem editRegistrationItem = new JMenuItem(editRegistrationAction);
    if((mnemonic = keyCodeFor(((String)editRegistrationAction.getValue(Action.NAME)).toUpperCase())) != -1) {
      editRegistrationItem.setMnemonic(mnemonic);
      editRegistrationItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, InputEvent.CTRL_MASK));
    }
    editRegistrationItem.setToolTipText(null);
    fileMenu.add(editRegistrationItem);
    JideButton editRegistrationButton = new JideButton(editRegistrationAction);
    editRegistrationButton.setButtonStyle(JideButton.TOOLBAR_STYLE);
    editRegistrationButton.setHideActionText(true);
    getToolBar().add(editRegistrationButton); 
    
    getToolBar().addSeparator();
    fileMenu.addSeparator();
    
    // Add the Start Monitor Action to File and the Toolbar
    startMonitorAction = new StartMonitorAction(this, SSUILabels.action_startm, new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "start.gif"), tabs, closeButtons, instanceTabs);
    startMonitorAction.putValue(Action.SHORT_DESCRIPTION, startMonitorAction.getValue(Action.NAME));
    JMenuItem startMonitorItem = new JMenuItem(startMonitorAction);
    if((mnemonic = keyCodeFor(((String)startMonitorAction.getValue(Action.NAME)).toUpperCase())) != -1) {
      startMonitorItem.setMnemonic(mnemonic);
      startMonitorItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, InputEvent.CTRL_MASK));
    }
    startMonitorItem.setToolTipText(null);
    fileMenu.add(startMonitorItem);
    JideButton startMonitorButton = new JideButton(startMonitorAction);
    startMonitorButton.setButtonStyle(JideButton.TOOLBAR_STYLE);
    startMonitorButton.setHideActionText(true);
    getToolBar().add(startMonitorButton);
    
    // Add the Stop Monitor Action to File and the Toolbar
    stopMonitorAction = new StopAction(this, SSUILabels.action_stopm, new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "stop.gif"), closeButtons, tabs, instanceTabs);
    stopMonitorAction.putValue(Action.SHORT_DESCRIPTION, stopMonitorAction.getValue(Action.NAME));
    JMenuItem stopMonitorItem = new JMenuItem(stopMonitorAction);
    if((mnemonic = keyCodeFor(((String)stopMonitorAction.getValue(Action.NAME)).toUpperCase())) != -1) {
      stopMonitorItem.setMnemonic(mnemonic);
      stopMonitorItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, InputEvent.CTRL_MASK));
    }
    stopMonitorItem.setToolTipText(null);
    fileMenu.add(stopMonitorItem);
    JideButton stopMonitorButton = new JideButton(stopMonitorAction);
    stopMonitorButton.setButtonStyle(JideButton.TOOLBAR_STYLE);
    stopMonitorButton.setHideActionText(true);
    getToolBar().add(stopMonitorButton);
    // Stop, and below it pause, print and save, begin disabled; no code in this class enables them
    // again, so that is left to the classes that share these package-visible fields.
    stopMonitorAction.setEnabled(false);
    
    // Add the Pause (Lock) Action to File and the Toolbar   
    pauseAction = new TabHighlightAction(this, SSUILabels.action_pausedis, new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "lock.gif"), tabs);
    pauseAction.putValue(Action.SHORT_DESCRIPTION, pauseAction.getValue(Action.NAME));
    JMenuItem pauseItem = new JMenuItem(pauseAction);
    if((mnemonic = keyCodeFor(((String)pauseAction.getValue(Action.NAME)).toUpperCase())) != -1) {
      pauseItem.setMnemonic(mnemonic);
      pauseItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, InputEvent.CTRL_MASK));
    }
    pauseItem.setToolTipText(null);
    fileMenu.add(pauseItem);
    JideButton pauseButton = new JideButton(pauseAction);
    pauseButton.setButtonStyle(JideButton.TOOLBAR_STYLE);
    pauseButton.setHideActionText(true);
    getToolBar().add(pauseButton);
    pauseAction.setEnabled(false);
    
    // Add the Print Action to File and the Toolbar   
    printAction = new PrintAction(this, SSUILabels.action_printdis, new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "print.gif"), tabs);
    printAction.putValue(Action.SHORT_DESCRIPTION, printAction.getValue(Action.NAME));
    JMenuItem printItem = new JMenuItem(printAction);
    if((mnemonic = keyCodeFor(((String)printAction.getValue(Action.NAME)).toUpperCase())) != -1) {
      printItem.setMnemonic(mnemonic);
      printItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, InputEvent.CTRL_MASK));
    }
    printItem.setToolTipText(null);
    fileMenu.add(printItem);
    JideButton printButton = new JideButton(printAction);
    printButton.setButtonStyle(JideButton.TOOLBAR_STYLE);
    printButton.setHideActionText(true);
    getToolBar().add(printButton);
    printAction.setEnabled(false);
    
    // Add the (Save) Export Action to File and the Toolbar   
    saveAction = new SaveResultsAction(this, SSUILabels.action_savedis, new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "save.gif"), tabs);
    saveAction.putValue(Action.SHORT_DESCRIPTION, saveAction.getValue(Action.NAME));
    JMenuItem saveItem = new JMenuItem(saveAction);
    if((mnemonic = keyCodeFor(((String)saveAction.getValue(Action.NAME)).toUpperCase())) != -1) {
      saveItem.setMnemonic(mnemonic);
      saveItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, InputEvent.CTRL_MASK));
    }
    saveItem.setToolTipText(null);
    fileMenu.add(saveItem);
    JideButton saveButton = new JideButton(saveAction);
    saveButton.setButtonStyle(JideButton.TOOLBAR_STYLE);
    saveButton.setHideActionText(true);
    getToolBar().add(saveButton);
    saveAction.setEnabled(false);
    
    getToolBar().addSeparator();
    fileMenu.addSeparator();
    
    // Add the Exit Action to File and the Toolbar
    Action exitAction = new InvokeAction(this, SSUILabels.action_exit, new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "exit.gif"));
    JMenuItem exitItem = new JMenuItem(exitAction);
    if((mnemonic = keyCodeFor(((String)exitAction.getValue(Action.NAME)).toUpperCase())) != -1) {
      exitItem.setMnemonic(mnemonic);
      exitItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, InputEvent.CTRL_MASK));
    }
    exitAction.putValue(Action.SHORT_DESCRIPTION, exitAction.getValue(Action.NAME));    
    exitItem.setToolTipText(null);
    fileMenu.add(exitItem);
    JideButton exitButton = new JideButton(exitAction);
    exitButton.setButtonStyle(JideButton.TOOLBAR_STYLE);
    exitButton.setHideActionText(true);
    getToolBar().add(exitButton);
    
    // The Help menu
    licenseAction = new ActivateAction(this, SSUILabels.action_lic, new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "license.gif"));
    helpMenu.add(new JMenuItem(licenseAction));
    OpenSettingsAction settingsAction = new OpenSettingsAction(this, SSUILabels.action_about + " " + "sqlShark", new ImageIcon(derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator + "about.gif"));  
    helpMenu.add(new JMenuItem(settingsAction));
   
    // The summary tab must be built first because it assigns tableModel, which every later
    // instance tab dereferences when registering its child model; key -1 and the null instance are
    // not used on the summary path.
    JSplitPane summary = createInstanceTab(SSUILabels.label4, true, null, new Date(), -1);
    tabs.addTab(SSUILabels.label4, summary);
    tabs.setName(SSUILabels.label4);
    summary.setName(SSUILabels.label4);
    // The tab pane stays hidden until openInstances opens a device and configures the instances
    // without error.
    tabs.setVisible(false);
    tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    tabs.addChangeListener(new TabChangeListener(this));
    
    // The status bar
    busyLabel.getBusyPainter().setHighlightColor(new Color(0xfb950b));
    statusBar.add(busyLabel);
    statusBar.add(statusLabel);
    statusBar.add(messageLabel);
    // All three status labels start hidden; messageLabel is red whenever it is shown.
    busyLabel.setVisible(false);
    statusLabel.setVisible(false);
    messageLabel.setVisible(false);
    messageLabel.setForeground(Color.RED);
    setStatusBar(statusBar);
      
    // A one-by-one grid makes the tab pane fill the whole content panel.
    final JXPanel contentPanel = new JXPanel(new GridLayout(1, 1));
    contentPanel.setBorder(BorderFactory.createEtchedBorder());
    contentPanel.add(tabs);
    getContentPane().setBackground(Color.LIGHT_GRAY);
    getContentPane().add(contentPanel);
      
    setStartPosition(StartPosition.CenterInScreen);
    // pack applies the 1000 by 700 preferred size set in the constructor.
    pack();
    super.setLocationByPlatform(true);
    
    
    // When the connection has expired, each of the eight actions' current enabled state is saved
    // into savedEnabledStates and the action is then disabled. The indices are: 0 register, 1
    // unregister, 2 edit, 3 print, 4 save, 5 pause, 6 start, 7 stop. Stop, pause, print and save
    // were disabled above, so their saved entries are false.
    if(application.connection.isExpired()) {
      savedEnabledStates[0] = registerAction.isEnabled();
      registerAction.setEnabled(false);
      savedEnabledStates[1] = unregisterAction.isEnabled();
      unregisterAction.setEnabled(false);
      savedEnabledStates[2] = editRegistrationAction.isEnabled();
      editRegistrationAction.setEnabled(false);
      savedEnabledStates[3] = printAction.isEnabled();
      printAction.setEnabled(false);
      savedEnabledStates[4] = saveAction.isEnabled();
      saveAction.setEnabled(false);
      savedEnabledStates[5] = pauseAction.isEnabled();
      pauseAction.setEnabled(false);
      savedEnabledStates[6] = startMonitorAction.isEnabled();
      startMonitorAction.setEnabled(false);
      savedEnabledStates[7] = stopMonitorAction.isEnabled();
      stopMonitorAction.setEnabled(false);
      
      // The modal dialog blocks this method, so the poll timer below is started only after the
      // user dismisses it.
      JOptionPane.showMessageDialog(this, SSUILabels.label24, SSUILabels.label25, JOptionPane.ERROR_MESSAGE);
    }
    
    // A daemon timer does not keep the JVM alive on exit. The task runs immediately and then every
    // 60 * 60 * 1000 = 3,600,000 ms, that is, once an hour.
    final Timer pollTimer = new Timer("Beeper", true);
    pollTimer.schedule(pollTask, 0, 60 * 60 * 1000);
  }
  
  /**
   * Returns false on the first failure, leaving anything already done in place: the device stays
   * opened and the filters of earlier instances stay set. Tabs and panels change only after every
   * selected instance has been configured.
   */
  final boolean openInstances(final NetworkCard nic, final NicSelectionDialog dialog, final JTabbedPane tabs, final List closeButtons, final List instanceTabs) {
    try {
      application.context.openDevice(nic);
    } catch(PcapException ex) {
      Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Exception detected in opening network device " + nic, ex);
      showError(SSUILabels.dlg_nic_open);
      return false;
    }
    
    List monitored = new ArrayList();
    // Every selected instance feeds the summary panels, but only those with openNewTab set get a
    // tab of their own.
    Object[] selectedDatabaseInstances = dialog.instanceList.getSelectedValues();
    DatabaseInstance[] dbis = new DatabaseInstance[selectedDatabaseInstances.length];
    
    for(int i = 0; i < selectedDatabaseInstances.length; i++) {
      DatabaseInstance anInstance = (DatabaseInstance)selectedDatabaseInstances[i];
      dbis[i] = anInstance;
      if(anInstance.openNewTab)  
        monitored.add(anInstance);
      try {
        // The server version is parsed from the instance's server type and set before the filter,
        // both keyed by server IP and port; any exception from either call aborts the whole
        // session start.
        application.context.setServerVersion(anInstance.serverIp, anInstance.port, NetworkInterface.parseServerVersion(anInstance.serverType));
        application.context.setFilter(anInstance.serverIp, anInstance.port, anInstance.filter);
      } catch (Exception ex) {
        Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Exception detected in setting filter for database Instance " + selectedDatabaseInstances[i], ex);
        showError(SSUILabels.dlg_filter_err + " " + anInstance);
        return false;
      }
    } 
    
    // The summary panels are re-targeted to all selected instances, whether or not each one gets
    // its own tab.
    summaryPanel.setTargets(dbis);
    StatementTypePieChartPanel.reset(statementTypePanel, dbis);
    TimingPieChartPanel.reset(timingPanel, dbis);
    volumePanel.setTargets(dbis);
    
    if(!tabs.isVisible()) 
      tabs.setVisible(true);
    // The summary model is reset and the same instant, now, is used as the start time for the
    // summary and for every instance tab below, so they all share one start.
    tableModel.reset();
    Date now = new Date();
    summaryPanel.setStartTime(now);
    
    for(int i = 0; i < monitored.size(); i++) {
      DatabaseInstance aDatabaseInstance = (DatabaseInstance)monitored.get(i);
      // The title is the server name followed by the database or instance name in brackets, or the
      // port if that name is null; for example, server db1 with port 1433 and no name gives
      // "db1[1433]".
      final String title = aDatabaseInstance.server + "[" + (aDatabaseInstance.dbOrInstance == null ? aDatabaseInstance.port : aDatabaseInstance.dbOrInstance) + "]";
      // The child model key is the hash of "serverIp:port", so the same address and port always
      // give the same key.
      JSplitPane instanceTab = createInstanceTab(title, false, aDatabaseInstance, now, (aDatabaseInstance.serverIp + ":" + aDatabaseInstance.port).hashCode());
      instanceTabs.add(instanceTab);    
      tabs.addTab(title, instanceTab);
      instanceTab.setName(title);
      // Restores any saved UI state onto the new tab; refreshTabs stores it again through
      // saveTree.
      this.application.saveUI.restoreTree(instanceTab);
      TabHeader tabHeader = new TabHeader(tabs);
      closeButtons.add(tabHeader.closeButton);
      // The tab just added is the last one, so its header goes at tab count minus one; the close
      // button is also kept in closeButtons for the stop action.
      tabs.setTabComponentAt(tabs.getTabCount() - 1, tabHeader);
      // Close buttons start disabled and are reachable through closeButtons.
      tabHeader.closeButton.setEnabled(false);
    }
    return true;
  }
  
  /**
   * Builds one result tab: a table on top and a bottom tab pane holding the four summary panels
   * and a detail text area. With isSummary true it uses the frame's own model and panels;
   * otherwise it builds fresh per-instance panels, each targeting only dbi, and registers the
   * table's model in tableModel.childModels under key.
   */
  private JSplitPane createInstanceTab(final String title, final boolean isSummary, final DatabaseInstance dbi, final Date captureStart, final int key) {
    JXTable table = new JXTable();
    table.setName(title);
    if(isSummary) {
      // This assignment is what makes tableModel non-null; the non-summary branch below relies on
      // it.
      tableModel = new RealtimeTableModel(this, table);
      table.setModel(tableModel);
      table.getTableHeader().setReorderingAllowed(false);
    } else {
      table.setModel(new RealtimeTableModel(this, table));
      RealtimeTableModel childModel = (RealtimeTableModel)table.getModel();
      // The registration is synchronized on the child map itself, so it is ordered with any other
      // code that locks the same object.
      synchronized(tableModel.childModels) {
        tableModel.childModels.put(key, childModel);
      }
    }
    table.setColumnControlVisible(true);
    table.setHorizontalScrollEnabled(true);
    table.setRowHeightEnabled(true);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    NumericStringComparator numberComparator = new NumericStringComparator(this);
    DateStringComparator dateComparator = new DateStringComparator(this);
    RightAlignedCellRenderer cellRenderer = new RightAlignedCellRenderer(this);
    // Columns 0, 2, 3, 5, 6, 9, 16 and 17 keep their default comparator and renderer. Columns 10
    // and 11 get the date comparator only, and every other column gets the numeric comparator and
    // right alignment; for example, column 1 becomes numeric and right-aligned. Indices at or
    // beyond the model's column count are never visited.
    final int columnCount = table.getModel().getColumnCount();
    for(int i = 0; i < columnCount; i++) {
      switch(i) {
        case 0:
        case 2:
        case 3:
        case 5:
        case 6:
        case 9:
        case 16:
        case 17:
          break;
        default:
          TableColumnExt aColumn = table.getColumnExt(i);
          if(i != 10 && i != 11) {
            aColumn.setComparator(numberComparator);
            aColumn.setCellRenderer(cellRenderer);
          } else
            aColumn.setComparator(dateComparator);
      }
    } // for(int i = 0; i < columnCount; i++)
    // Comparators are attached now, but sorting stays off until refreshTabs enables it.
    table.setSortable(false);
    ToolTipManager.sharedInstance().registerComponent(table);
    
    final JTextArea textArea = new JTextArea();
    textArea.setBackground(new Color(0xfb950b));
    textArea.setEditable(false);
    textArea.setWrapStyleWord(true);
    textArea.setLineWrap(true);
    
    // The details text area must be updated when the selected row changes
    ListSelectionModel rowSelectionModel = table.getSelectionModel();
    rowSelectionModel.addListSelectionListener(new TableSelectionListener(this, table, textArea));      
    
    table.packAll();
    final JScrollPane scrollPane = new JScrollPane(table);
    scrollPane.setPreferredSize(new Dimension(700, 500));
    scrollPane.setBorder(null);
    
    // This local panel shadows the summaryPanel field, so the field is reached through
    // this.summaryPanel only.
    final JXPanel summaryPanel = new JXPanel(new GridLayout(1, 4));
    summaryPanel.setBackground(new Color(0xfb950b));
    
    if(isSummary) {
      // Only the three chart panels listen to the summary model; the session summary panel gets
      // its start time here, and refreshTabs later sets its end time.
      this.summaryPanel.setStartTime(captureStart);
      summaryPanel.add(this.summaryPanel.buildPanel());
      summaryPanel.add(StatementTypePieChartPanel.initPanel(statementTypePanel));
      summaryPanel.add(TimingPieChartPanel.initPanel(timingPanel));
      summaryPanel.add(volumePanel.buildPanel());
      // Only the three chart panels listen to the model. The session summary panel is refreshed
      // explicitly through setStartTime and setEndTime.
      tableModel.addListener(this.statementTypePanel);
      tableModel.addListener(this.timingPanel);
      tableModel.addListener(this.volumePanel);
    } else {
      // Each instance tab gets new panels of its own that target just this instance and listen to
      // this tab's model, so its figures are separate from the frame-wide summary panels.
      SessionSummaryPanel instanceSessionSummaryPanel = new SessionSummaryPanel(this, new GridLayout(4, 1), false);
      instanceSessionSummaryPanel.setTargets(new DatabaseInstance[] { dbi });
      instanceSessionSummaryPanel.setStartTime(captureStart);
      summaryPanel.add(instanceSessionSummaryPanel.buildPanel());
      StatementTypePieChartPanel instanceStatementTypePanel = new StatementTypePieChartPanel(this, new BorderLayout(), false);
      StatementTypePieChartPanel.reset(instanceStatementTypePanel, new DatabaseInstance[] { dbi });
      summaryPanel.add(StatementTypePieChartPanel.initPanel(instanceStatementTypePanel));
      TimingPieChartPanel instanceTimingPanel = new TimingPieChartPanel(this, new BorderLayout(), false);
      TimingPieChartPanel.reset(instanceTimingPanel, new DatabaseInstance[] { dbi });
      summaryPanel.add(TimingPieChartPanel.initPanel(instanceTimingPanel));
      PieChartPanel instanceVolumePanel = new PieChartPanel(this, new BorderLayout(), false);
      instanceVolumePanel.setTargets(new DatabaseInstance[] { dbi });
      summaryPanel.add(instanceVolumePanel.buildPanel());  
      ((RealtimeTableModel)table.getModel()).addListener(instanceStatementTypePanel);
      ((RealtimeTableModel)table.getModel()).addListener(instanceTimingPanel);
      ((RealtimeTableModel)table.getModel()).addListener(instanceVolumePanel);      
    }
    
    final JScrollPane overallSummaryPanelScrollPane = new JScrollPane(summaryPanel);
    overallSummaryPanelScrollPane.getViewport().add(summaryPanel);
    final JScrollPane textAreaScrollPane = new JScrollPane(textArea);
    
    // The summary scroll pane must stay at bottom tab index 0, and the session summary panel must
    // stay the first child of the panel it shows, because refreshTabs reaches both by position and
    // casts them.
    JTabbedPane bottomTabs = new JTabbedPane(JTabbedPane.BOTTOM, JTabbedPane.SCROLL_TAB_LAYOUT);
    bottomTabs.addTab(SSUILabels.label39, overallSummaryPanelScrollPane);
    bottomTabs.addTab(SSUILabels.label40, textAreaScrollPane);
    
    final ResultSplitPane instanceSplit = new ResultSplitPane(this, JSplitPane.VERTICAL_SPLIT, scrollPane, bottomTabs);
    // A resize weight of 1 gives all extra height to the table on top and keeps the bottom tabs at
    // their size.
    instanceSplit.setResizeWeight(1);
    
    return instanceSplit;
  }
  
  /**
   * Enables sorting, updates the summary panel, turns filtering off and saves the UI state of each result panel.
   */
  final void refreshTabs(Date captureStart, List resultPanels) {
    // Each entry must be a ResultSplitPane laid out as createInstanceTab builds it, or the casts
    // below throw ClassCastException.
    for(int i = 0; i < resultPanels.size(); i++) {
      ResultSplitPane resultPanel = (ResultSplitPane)resultPanels.get(i);
      resultPanel.expanded = true;
      // Reaches the bottom tab pane, then its first tab's scroll pane and its view panel; that
      // panel's first child is the tab's session summary panel.
      JXPanel statementPanel = (JXPanel)((JScrollPane)((JTabbedPane)((JSplitPane)resultPanels.get(i)).getBottomComponent()).getComponentAt(0)).getViewport().getView();
      SessionSummaryPanel currentSummaryPanel = (SessionSummaryPanel)statementPanel.getComponent(0);
      // The given capture start time is written as the summary panel's end time.
      currentSummaryPanel.setEndTime(captureStart);
      // Reaches the table through the top scroll pane's first child, which for a scroll pane built
      // as in createInstanceTab is its viewport.
      JXTable currentTable = (JXTable)((JViewport)((JScrollPane)((JSplitPane)resultPanels.get(i)).getTopComponent()).getComponent(0)).getView();
      if(!currentTable.isSortable())
        currentTable.setSortable(true);
      RealtimeTableModel currentModel = (RealtimeTableModel)currentTable.getModel();
      // Filtering is turned off and the scroll pane's border is removed at the same time.
      if(currentModel.isFiltering()) {
        currentModel.toggleFilter();
        ((JScrollPane)((JSplitPane)resultPanels.get(i)).getTopComponent()).setBorder(null);
      }
      this.application.saveUI.saveTree(resultPanel);
    } // for(int i = 0; i < resultPanels.size(); i++)
  } 
  
  /**
   * Exports the statistics table model. 
   */
  final void exportModel() {
    // Only the summary model is exported, not the per-instance child models.
    CaptureFramework.export(tableModel);
  }
  
  /**
   * Walks the upper-cased name, skips characters already taken and tries only the first unclaimed
   * one: if KeyEvent has a VK_ field for it, the character is recorded and that field is used. If
   * there is no such field, as for a space, the loop still stops and the result is -1, with no
   * later character tried. seenKeyChars is shared by all calls, so the order in which actions are
   * created decides who gets which key.
   */
  private int keyCodeFor(String mnemonicKey) {
    Field mnemonic = null;
    for(int i = 0; i < mnemonicKey.length(); i++) {
      Character aChar = mnemonicKey.charAt(i);
      if(seenKeyChars.contains(aChar))
        continue;
      try {
        mnemonic = KeyEvent.class.getField("VK_" + aChar.charValue()); 
        seenKeyChars.add(aChar);
      } catch (Throwable ex) {}
      break;
    } // for(int i = 0; i < mnemonicKey.length; i++)
    if(mnemonic == null)
      return -1;
    try {
      // The VK_ fields are static, so the object passed to getInt is ignored.
      return mnemonic.getInt(KeyEvent.class);
    } catch (Exception ex) {
      return -1;
    }
  }
  
  /**
   * Asks the user to confirm exiting; on confirmation stores the UI state, shuts the framework down if it is running
   * and disposes the frame.
   */
  final void confirmExit() {
    // Only a Yes answer has any effect; No or closing the dialog leaves the application running
    // and the frame open.
    if(JOptionPane.showConfirmDialog(this, SSUILabels.dlg_exit_msg + " " + "sqlShark" + " " + SSUILabels.frame_title3 + " ? ", SSUILabels.dlg_exit_title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
      try {
        // The UI state is written as uistate.xml, stored from the temp folder under derbyHome, and
        // that temp file is marked for deletion when the JVM exits. An IOException is logged and
        // the exit continues.
        this.application.saveUI.save(this, "uistate.xml");
        CaptureFramework.storeFile(System.getProperty("derby.system.home") + File.separator + "resources" + File.separator + "temp" + File.separator + "uistate.xml");
        new File(System.getProperty("derby.system.home") + File.separator + "resources" + File.separator + "temp" + File.separator + "uistate.xml").deleteOnExit();
      } catch (IOException ex) {
        Logger.getLogger("com.brarovia.sqlshark").log(Level.WARNING, "Last visual state of the application could not be stored.", ex);
      }
      // The framework is stopped only if its context is running; a failure is logged and the frame
      // is disposed anyway.
      if(this.application.context.isRunning()) {
        try {
          this.application.stop();
        } catch (Exception ex) {
          Logger.getLogger("com.brarovia.sqlshark").log(Level.WARNING, "Framework could not be shutdown cleanly ...application may still be running", ex);
        }
      }
      dispose();
    }
  }
}
