/*
 * Modal dialog where the user picks a database type, or in wizard mode a discovered server, and
 * fills in the connection page for that choice below the picker. showDialog builds the layout and
 * fills pages so that each combo index has its page at the same index. It also wires the combo and
 * the OK and Cancel buttons to listeners that hold this dialog and reach pages through createPage
 * and loadServer. Because the dialog is modal, setVisible at the end of showDialog blocks until
 * the dialog is hidden, whether by a button listener, Escape or the window close button.
 */
package com.brarovia.sqlshark.ui;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;

import com.brarovia.sqlshark.framework.DatabaseInstance;

/**
 * 
 * Connection dialog
 * 
 */
final class ConnectionDialog extends JDialog {
	final SSApplication app;
	/**
	 * Connection pages in combo-index order, read through createPage and loadServer.
	 */
	final List<ConnectionPage> pages = new ArrayList<ConnectionPage>();
	private JComboBox typeCombo = null;
	
	public ConnectionDialog(SSApplication app, Frame owner, String title) {
		super(owner, true);
		this.app = app;
		setTitle(title);
	}

	/**
	 * discoveredServers is read only in wizard mode and collectorTypes only outside it, so the
	 * unused array is never touched.
	 */
	public final void showDialog(String[] collectorTypes, boolean wizard, DatabaseInstance[] discoveredServers) {
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JXPanel rootPanel = new JXPanel(new GridBagLayout());
		rootPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));	
		GridRowConstraints grc = new GridRowConstraints();
		JXPanel collectorTypePanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));
		// In wizard mode the combo lists the discovered servers of a recognised type, each with its
		// page at the same index; other types are left out.
		if (wizard) {
			collectorTypePanel.add(new JXLabel(SSUILabels.aed_label2, SwingConstants.LEFT));
			typeCombo = new JComboBox();
			for (int i = 0; i < discoveredServers.length; i ++) {
				// Type names compare ignoring case, and any other type string leaves that server
				// out of both the combo and pages.
				if (discoveredServers[i].databaseType.equalsIgnoreCase("Microsoft SQL Server")) {
					pages.add(new SqlServerInstancePage());
				} else if (discoveredServers[i].databaseType.equalsIgnoreCase("Sybase (ASE/SQL Anywhere)")) {
					pages.add(new InstanceFormPanel());
				} else {
					continue;
				}
				typeCombo.addItem(discoveredServers[i]);
			}
		} else {			
			// Both pages are present here, the SQL Server page first, so collectorTypes must list
			// its types in that order for combo index i to reach page i.
			pages.add(new SqlServerInstancePage());
			pages.add(new InstanceFormPanel());
			collectorTypePanel.add(new JXLabel(SSUILabels.aed_label1, SwingConstants.LEFT));
			typeCombo = new JComboBox(collectorTypes);
		}
		collectorTypePanel.add(typeCombo);
		rootPanel.add(collectorTypePanel, grc);
		// Three chained nextRow calls advance the shared constraints before the spacer is added.
		rootPanel.add(new Spacer(5), grc.nextRow().nextRow().nextRow());
		JXPanel pagePanel = new JXPanel();
		rootPanel.add(pagePanel, grc.nextRow());
		// Registered before the initial selection below, so that selection already switches in a
		// page.
		typeCombo.addActionListener(new PanelSwitchListener(this, wizard, pagePanel));
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		JButton okButton = new JButton(SSUILabels.dlg_ok);
		JButton cancelButton = new JButton(SSUILabels.dlg_cancel);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		cancelButton.addActionListener(new SelectAndDisposeListener(this, typeCombo));
		okButton.addActionListener(new ConfirmSelectionListener(this, typeCombo, wizard));
		// Cloned so the five-row height stays out of grc, which the side spacer still uses.
		GridRowConstraints buttonConstraints = (GridRowConstraints) grc.nextRow().clone();
		buttonConstraints.gridheight = 5;
		rootPanel.add(buttonPanel, buttonConstraints);
		Spacer spacer = new Spacer();
		// The spacer sits one column to the right and takes all spare height through weighty 1.0,
		// on a copy that leaves grc unchanged.
		grc.gridx++;
		GridRowConstraints spacerConstraints = (GridRowConstraints) grc.clone();
		spacerConstraints.weighty = 1.0d;
		rootPanel.add(spacer, spacerConstraints);
		// setSelectedIndex fires the combo's action event even when index 0 is already selected,
		// so the first page is built before pack sizes the dialog. An empty combo, as in wizard
		// mode with no recognised server, would make setSelectedIndex(0) throw
		// IllegalArgumentException.
		if (typeCombo.getItemCount() > 0) {
			typeCombo.setSelectedIndex(0);
		}
		setContentPane(rootPanel);
		pack();
		setLocationRelativeTo(getParent());
		setVisible(true);
	}
	
	/**
	 * JDialog calls this from its own constructor, before app is assigned, so the Escape binding
	 * exists from the start and fires whenever the dialog's window has focus.
	 */
	@Override
	protected final JRootPane createRootPane() {
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(new EscapeCloseListener(this), 
				stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	/**
	 * Creates the panel of the page at the given index
	 */
	static JXPanel createPage(ConnectionDialog dialog, int index) {
		// The index follows the combo, and an index with no page throws IndexOutOfBoundsException.
		return dialog.pages.get(index).createPanel(dialog);
	}

	/**
	 * Loads the server into the page at the given index
	 */
	static void loadServer(ConnectionDialog dialog, int index, DatabaseInstance server) {
		dialog.pages.get(index).loadServer(server);
	}
}
