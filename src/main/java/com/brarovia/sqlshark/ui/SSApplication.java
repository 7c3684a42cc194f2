package com.brarovia.sqlshark.ui;

import com.brarovia.sqlshark.cli.MonitorLauncher;
import com.brarovia.sqlshark.framework.CaptureFramework;
import com.brarovia.sqlshark.framework.ConnectionStatus;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

public final class SSApplication {
  final SSSaveUI saveUI = new SSSaveUI();
  final CaptureFramework context;
  ConnectionStatus connection = null;
  static MainFrame mainFrame = null;
  private static FileLock lock;

  public SSApplication() {
    context = new CaptureFramework();
    connection = context.connectionStatus;
  }

  public static void main(String[] args) {
    // args[0] is required. It becomes the Derby home, and the lock file and splash icon paths are
    // built from it.
    if (args.length <= 0) {
      System.err.println("Incorrect number of parameters");
      JOptionPane.showMessageDialog(null, SSUILabels.label38, SSUILabels.label2, JOptionPane.ERROR_MESSAGE);
      return;
    }
 
		// Check to see if the program was started with UIoff
    boolean isUiOff = false;
    // Every argument is scanned, including args[0], so any argument ending in DISABLEUI (any case)
    // runs the monitor without a UI.
    for (int i = 0; i < args.length; i++) {
      
      if (Logger.getLogger("com.brarovia.sqlshark").isLoggable(Level.INFO)) {
        Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "command line arg[" + i + "]: " + args[i]);
      }

      // Run without UI
      if (args[i].toUpperCase().endsWith("DISABLEUI")) {
        isUiOff = true;
      }

    }

    if (!isUiOff) {
        try {

          // A look-and-feel failure is ignored and the default stays in effect.
          UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");

        } catch (Exception e) {
        }
        
        try {

          // Install JIDE theme
          LookAndFeelFactory.installJideExtension(LookAndFeelFactory.EXTENSION_STYLE_VSNET);

        } catch (Exception e) {
        }
    }
      
    // Set the DB location property
    final String derbyDir = args[0];
    System.setProperty("derby.system.home", derbyDir);

    // Check that only one instance is launched
    File lockFile = new File(System.getProperty("derby.system.home") + File.separator + "sqlShark" + ".lck");
    boolean isLockedByAnotherProcess = false;

    // If the lock file cannot be opened, the exception is swallowed and startup continues without
    // the single-instance check.
    try {
      // Check for another application launched
      FileChannel channel;
      // Neither the channel nor the lock is closed, and the lock stays reachable from a static field,
      // so the lock lasts until the process exits.
      channel = new RandomAccessFile(lockFile, "rw").getChannel();
      lock = null;
      try {
        // tryLock returns null when another process holds the lock. It throws
        // OverlappingFileLockException when this JVM already holds it.
        lock = channel.tryLock();
      } catch (OverlappingFileLockException e) {
        isLockedByAnotherProcess = true;
      }
      if (lock == null) {
        isLockedByAnotherProcess = true;
      }

      if (isLockedByAnotherProcess) {
        if (!isUiOff) {
          JOptionPane.showMessageDialog(null, SSUILabels.label1, SSUILabels.label2, JOptionPane.ERROR_MESSAGE);
        } else {
          System.err.println(SSUILabels.label1);
        }
        return;
      }
    } catch (Exception e) {
    }

    if (isUiOff) {
      // Start monitor without UI and do nothing else
      MonitorLauncher launch = new MonitorLauncher();
      // The headless path returns before any Swing component is created.
      launch.run();
      return;
    }

    // Start GUI
    final JProgressBar progress = new JProgressBar();
    JXLabel label = new JXLabel("", SwingConstants.LEADING);

    final SplashWindow splash = new SplashWindow(System.getProperty("derby.system.home") + File.separator + "resources" + File.separator + "icons" + File.separator + "sqlshark.gif", progress, label);

    progress.setValue(10);

    // Set Progress Callback during initialization
    CaptureFramework.setProgressCallback(new ProgressCallbackImpl(label, progress));

    // Start core framework
    try {

      final SSApplication application = new SSApplication();
      progress.setValue(progress.getValue() + 5);


      // Show the warning on the splash label if one is reported
      if (application.connection.hasWarning()) {

        Font font = label.getFont();
        label.setFont(font.deriveFont(Font.BOLD));
        label.setForeground(Color.RED);
        label.setText(" " + SSUILabels.label41 + " " + application.connection.getWarningDetail() + ")");
        // Wait few seconds and proceed as usual
        try {
          // This blocks the main thread for seven seconds while the warning stays visible on the
          // splash.
          Thread.sleep(7 * 1000);
        } catch (InterruptedException nextEx) {
        }

        label.setForeground(Color.BLACK);
        label.setFont(font);
      }

      label.setText(" " + SSUILabels.label3);


      // Delay initialisation of the rest of the UI : send asynchronous event
      SwingUtilities.invokeLater(new StartupRunnable(application, splash));

    } catch (Exception e) {

      // The splash is the dialog parent, so it is disposed only after the dialog is dismissed.
      JOptionPane.showMessageDialog(splash, SSUILabels.label18, SSUILabels.dlg_critical, JOptionPane.ERROR_MESSAGE);
      splash.dispose();
    }

  }

  final void stop() {
    context.shutdown();
  }
}
