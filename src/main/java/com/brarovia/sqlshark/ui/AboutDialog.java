/*
 * Modal about box with two tabs: the first shows a logo, the program and plugin versions, a notice
 * line and a log-level chooser with an OK button, and the second lists third-party libraries. The
 * constructor only sets the title. buildUi must be called afterwards to assemble both tabs and
 * show the dialog, and since the dialog is modal that call does not return until it closes. Escape
 * closes the window through a binding on the root pane created during construction.
 */
package com.brarovia.sqlshark.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;

import com.brarovia.sqlshark.framework.CaptureFramework;

final class AboutDialog extends JDialog {

	/**
	 * Offered in the log-level combo in this order, from most to least severe. The entries are the
	 * shared Level constants, so selecting the logger's current level matches by equality.
	 */
	private Level[] levels = { Level.SEVERE, Level.WARNING, Level.INFO,
			Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST };

	public AboutDialog(SSApplication application,Frame frame) {
		super(frame,true);

		super.setTitle(SSUILabels.label19 + " " + "sqlShark");
		
	}

	final void buildUi() {
		super.setResizable(false);
		super.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JTabbedPane mainPane = new JTabbedPane();

		BufferedImage imgSQLShark = null;
		
			// If the logo cannot be read, the stack trace is printed and imgSQLShark stays null,
			// and the dialog is still built with that null image.
			try {
				// The logo path is built from the derby.system.home system property, so the image
				// is found only when that directory has resources/icons beneath it.
				imgSQLShark = ImageIO.read(new File(System.getProperty("derby.system.home")
						+ File.separator+"resources"+File.separator+"icons"+ File.separator
						+ "sqlsharklogo.gif"));
				
			} catch (FileNotFoundException e1) {
				
				e1.printStackTrace();
			} catch (IOException e1) {
				
				e1.printStackTrace();
			}

		NoopImageObserver observer = new NoopImageObserver(this);

		// ImagePanel receives the dialog and a no-op observer along with the possibly null image.
		// The fixed 322x215 preferred size decides the logo area's size whatever the image
		// measures.
		JXPanel logoPanel = new ImagePanel(this,new BorderLayout(), imgSQLShark, observer);
		logoPanel.setPreferredSize(new Dimension(322, 215));

		JXPanel mainPanel = new JXPanel(new BorderLayout());

		mainPanel.add(logoPanel, BorderLayout.NORTH);

		// Five rows by two columns makes ten cells, filled row by row as label/value pairs by the
		// ten components added below: version, log level, two plugin versions, then the notice and
		// link text.
		JXPanel textDetailsPanel = new JXPanel(new GridLayout(5, 2, 5, 5));
		textDetailsPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12,
				12));

		JXLabel sqlSharkVersionType = new JXLabel("sqlShark "
				+ SSUILabels.label20);

		textDetailsPanel.add(sqlSharkVersionType);

		// getImplementationVersion returns null when the manifest holding this package has no such
		// entry, and the dialog then shows 1.0.
		String versionNumber = CaptureFramework.class.getPackage()
				.getImplementationVersion();
		if (versionNumber == null) {
			versionNumber = "1.0";
		}

		JXLabel version = new JXLabel(versionNumber);

		textDetailsPanel.add(version);

		JXLabel logLevel = new JXLabel("sqlShark " + SSUILabels.label21);

		textDetailsPanel.add(logLevel);

		// getLevel returns null when the logger inherits its level instead of having one set, and
		// then no combo entry is preselected.
		Level loggingLevel = Logger.getLogger("com.brarovia.sqlshark")
				.getLevel();
		JComboBox comboLevel = new JComboBox(levels);

		comboLevel.setSelectedItem(loggingLevel);
		comboLevel.setEditable(false);

		textDetailsPanel.add(comboLevel);

		JXLabel pluginVersionType = new JXLabel("SQL Server Plugin "
				+ SSUILabels.label20);

		textDetailsPanel.add(pluginVersionType);

		JXLabel pluginVersion = new JXLabel("2.0");

		textDetailsPanel.add(pluginVersion);

		JXLabel sybasePluginVersionType = new JXLabel("Sybase Plugin "
				+ SSUILabels.label20);

		textDetailsPanel.add(sybasePluginVersionType);

		JXLabel sybasePluginVersion = new JXLabel("1.0");

		textDetailsPanel.add(sybasePluginVersion);

		JXLabel copyRightNotice = new JXLabel(
				"Copyright (c) Example Vendor Ltd. (2009)");

		copyRightNotice.setForeground(Color.BLUE);

		textDetailsPanel.add(copyRightNotice);

		JXLabel webLink = new JXLabel("www.vendor.example");

		webLink.setForeground(Color.BLUE);

		textDetailsPanel.add(webLink);

		mainPanel.add(textDetailsPanel, BorderLayout.CENTER);

		JXPanel buttonContainer = new JXPanel(new FlowLayout(FlowLayout.CENTER));

		JButton okButton = new JButton(SSUILabels.dlg_ok);

		buttonContainer.add(okButton);

		// The combo is handed only to this listener, so a chosen level reaches it when OK is
		// pressed; changing the combo alone does nothing here.
		okButton.addActionListener(new LogLevelListener(this, comboLevel));

		mainPanel.add(buttonContainer, BorderLayout.SOUTH);

		mainPane.addTab("sqlShark", mainPanel);

		JXPanel thirdPartyPanel = new JXPanel(new GridLayout(2, 1, 5, 5));
		thirdPartyPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12,
				12));

		JTextArea jreDetailsPanel = new JTextArea(SSUILabels.label22);

		jreDetailsPanel.setBorder(BorderFactory.createEtchedBorder());
		jreDetailsPanel.setLineWrap(true);
		jreDetailsPanel.setWrapStyleWord(true);
		jreDetailsPanel.setEditable(false);

		thirdPartyPanel.add(jreDetailsPanel);

		JList jList = new JList(
				new String[] { "jNetPcap OpenSource | - A Libpcap/WinPcap Wrapper (http://jnetpcap.org/)",
						"SwingLabs - Swing Component Extensions (https://swingx.dev.java.net/)",
						"Apache Derby Project (http://db.apache.org/derby/)",
						"iText Java-PDF Library (http://www.lowagie.com/iText/)",
						"JFreeChart Java Chart Library (http://www.jfree.org/jfreechart/)",
						"Eclipse Foundation (www.eclipse.org)" });

		// The text area takes a plain form of the list's default font and the list a bold form, so
		// both share one face.
		jreDetailsPanel.setFont(jList.getFont().deriveFont(Font.PLAIN));
		jList.setFont(jList.getFont().deriveFont(Font.BOLD));

		jList.setBorder(BorderFactory.createEtchedBorder());

		thirdPartyPanel.add(jList);

		mainPane.addTab(SSUILabels.label23, thirdPartyPanel);

		super.getContentPane().add(mainPane);

		// pack runs before setLocationRelativeTo because centring uses the packed size. setVisible
		// comes last and, the dialog being modal, blocks until it is closed.
		super.pack();
		super.setLocationRelativeTo(super.getParent());
		super.setVisible(true);

	}

	/**
	 * The JDialog constructor calls this, so the Escape binding exists before buildUi runs.
	 * WHEN_IN_FOCUSED_WINDOW fires it whichever child holds focus.
	 */
	@Override
	protected final JRootPane createRootPane() {

		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(new CloseWindowListener(this), stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

}
