/*
 * Builds and checks the form for adding or editing a database instance's connection settings:
 * host, port or named instance, server type, charset, description and a new-tab flag. createPanel
 * lays out the Swing components once and attaches verifiers and listeners that work on this
 * object's fields. Those helpers report bad input through markInvalid and clearInvalid, which keep
 * invalidComponents up to date. validate reads that list and the fields, builds a
 * DatabaseInstance, checks for duplicates and stores it through CaptureFramework. loadServer fills
 * the form from an existing instance and locks the fields that may not change during editing.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;

import com.brarovia.sqlshark.framework.DatabaseInstance;
import com.brarovia.sqlshark.framework.CaptureFramework;

/**
 * The form panel for entering the connection settings of a database instance.
 *
 */
final class InstanceFormPanel implements ConnectionPage {
	
	/**
	 * Port of the instance loaded by loadServer. When editing, validate sends this value instead
	 * of the port field's text. It stays null until loadServer runs.
	 */
	private String port = null;	
	/**
	 * These fields are package-private so the verifier and listener classes created in createPanel
	 * can reach them.
	 */
	final JTextField hostField = new JTextField(23);
	private final JTextField descriptionField = new JTextField(40);
	final JXLabel errorLabel = new JXLabel(" "); //$NON-NLS-1$
	final JXLabel portErrorLabel = new JXLabel();
	final JComboBox instanceCombo = new JComboBox();
	private final JComboBox charsetCombo = new JComboBox();
	final JXLabel instanceErrorLabel = new JXLabel();
	private final JCheckBox openNewTabBox = new JCheckBox(SSUILabels.aed_sqlserver_label7);
	final JRadioButton instanceRadio = new JRadioButton();
	final JRadioButton portRadio = new JRadioButton();
	/**
	 * Components that are currently invalid. markInvalid adds each component at most once, and
	 * validate will not save while the list is non-empty.
	 */
	ArrayList invalidComponents = new ArrayList();	
	/**
	 * Every charset the running JVM supports, keyed by canonical name in sorted order and shared
	 * by all forms.
	 */
	private final static SortedMap charsets = Charset.availableCharsets();
	/**
	 * Built on the first createPanel call and reused after that.
	 */
	private JXPanel panel = null;
	/**
	 * Starts as 2638 until the user edits it or loadServer replaces it.
	 */
	final JTextField portField = new JTextField("2638", 5); //$NON-NLS-1$
	/**
	 * Entry order matters because createPanel selects index 1, the second entry, as the default.
	 */
	private final JComboBox typeCombo = new JComboBox(new String[] { "Sybase ASE 11/12", "Sybase ASE 15", //$NON-NLS-1$ //$NON-NLS-2$
			"Sybase SQL Anywhere 11" }); //$NON-NLS-1$

	@Override
	public final JXPanel createPanel(JDialog dialog) {
		
		// Later calls return the same panel, so asking for it again does not duplicate components
		// or listeners.
		if (panel == null) {
			panel = new JXPanel(new GridBagLayout());


			panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
					SSUILabels.aed_sqlserver_label2));
			// GridBagLayout copies the constraints on each add, so advancing this one object with
			// nextRow puts the rows in the order they are added.
			final GridRowConstraints gridRowConstraints = new GridRowConstraints();
			
			JXPanel dbHostPanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));
			dbHostPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			dbHostPanel.add(new JLabel(SSUILabels.aed_sqlserver_label1, SwingConstants.LEFT));
			
			
			dbHostPanel.add(hostField);
			
			DefaultComboBoxModel charsetComboModel = new DefaultComboBoxModel();
			
	        // Charset names that begin with x or X are left out. The remaining names keep the
	        // map's sorted order.
	        for (Iterator entries = charsets.entrySet().iterator(); entries.hasNext(); ) {
	            final Map.Entry me = (Map.Entry) entries.next();
	            String name = (String) me.getKey();
	            if (name.startsWith("x") || name.startsWith("X")) { //$NON-NLS-1$ //$NON-NLS-2$
	            	continue;
	            }
	            
	            charsetComboModel.addElement(name);
	        }
	        
	        charsetCombo.setModel(charsetComboModel);
			
			hostField.setInputVerifier(new HostInputVerifier(this, dialog));
			
			dbHostPanel.add(errorLabel);
			
			panel.add(dbHostPanel, gridRowConstraints);
			
			errorLabel.setForeground(Color.RED);
			
			
			// Two rows of three cells, filled in add order: radio button, input and error label
			// for port mode, then the same three for instance mode.
			JXPanel portInstancePanel = new JXPanel(new GridLayout(2, 3, 5, 5));
			// Putting both radio buttons in one group makes port mode and instance mode exclusive.
			ButtonGroup group = new ButtonGroup();
			portRadio.setText(SSUILabels.aed_sqlserver_label4);
			
			
			group.add(portRadio);
			group.add(instanceRadio);
			
	
			instanceRadio.setText(SSUILabels.aed_sqlserver_label5);
	
			
			portInstancePanel.add(portRadio);
			
			portRadio.addActionListener(new ToggleModeListener(this));
			
			instanceRadio.addActionListener(new BusyIndicatorAction(this, dialog));
			
			portErrorLabel.setForeground(Color.RED);
			
			instanceErrorLabel.setForeground(Color.RED);
			
			
	
			portInstancePanel.add(portField);
			portField.setInputVerifier(new TextFieldVerifier(this));
			portInstancePanel.add(portErrorLabel);
			portInstancePanel.add(instanceRadio);
	
			portInstancePanel.add(instanceCombo);
			instanceCombo.addActionListener(new ClearPortListener(this));
			portInstancePanel.add(instanceErrorLabel);
			
			portInstancePanel.setBorder(BorderFactory.createTitledBorder(SSUILabels.aed_sqlserver_label3));
			
			panel.add(new Spacer(2), gridRowConstraints.nextRow());
			panel.add(portInstancePanel, gridRowConstraints.nextRow());
			
			JXPanel typePanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));
			typePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			typePanel.add(new JLabel(SSUILabels.aed_sqlserver_label6, SwingConstants.LEFT));
			typePanel.add(typeCombo);
			
			JXPanel authPanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));

			authPanel.add(openNewTabBox);
	
			JXPanel databasePanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));
			databasePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			databasePanel.add(new JXLabel(SSUILabels.aed_sqlserver_label8, SwingConstants.LEFT));
			databasePanel.add(descriptionField);
			
			JXPanel charsetPanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));
			charsetPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			charsetPanel.add(new JXLabel(SSUILabels.aed_sybase_label1, SwingConstants.LEFT));
			charsetPanel.add(charsetCombo);
			
			// Selects ISO-8859-1 only if that name is in the combo, and makes the second type
			// entry the default.
			charsetCombo.setSelectedItem("ISO-8859-1"); //$NON-NLS-1$
			
			typeCombo.setSelectedIndex(1);
			
			panel.add(new Spacer(2), gridRowConstraints.nextRow());
			
			panel.add(typePanel, gridRowConstraints.nextRow());
			
			panel.add(charsetPanel, gridRowConstraints.nextRow());
			panel.add(databasePanel, gridRowConstraints.nextRow());
			panel.add(authPanel, gridRowConstraints.nextRow());
	
			// doClick fires the ToggleModeListener, so the form opens in port mode with whatever
			// state that listener sets.
			portRadio.doClick();
		}

		return panel;
		
	}

	
	/**
	 * Returns true once the settings are stored (added when not editing, updated when editing),
	 * and also when editing with an empty list. Any failure shows an error box and returns false.
	 * The list holds Strings when adding and DatabaseInstance objects when editing.
	 */
	@Override
	public final boolean validate(boolean editing, JDialog dialog, JComboBox list, SSApplication application) {

		// The host cannot change while editing
		if (!editing) {
			final String host = hostField.getText().trim();
			if (host.length() == 0) {
				markInvalid(errorLabel, hostField);
			}
		}

		// Errors flagged earlier by the verifiers, or by the empty-host check above, stop the
		// method here before any lookup or storage.
		if (invalidComponents.size() > 0) {
			// Display dialog
			JOptionPane.showMessageDialog(dialog,
					SSUILabels.aed_data_invalid, SSUILabels.aed_data_invalid2,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		DatabaseInstance databaseInstance = null;

		String instanceName = null;

		if (editing) {
			// There is nothing to edit, so the method reports success without touching storage.
			if (list.getItemCount() == 0) {
				return true;
			}
			
			DatabaseInstance data = (DatabaseInstance) list.getSelectedItem();
			instanceName = data.dbOrInstance;

		} else {
			instanceName = (String) list.getSelectedItem();
		}

		String newPort = portField.getText().trim();
		String instID = (String) this.instanceCombo.getSelectedItem();

		// In port mode instID becomes null. When editing in instance mode, the combo text set by
		// loadServer is kept unparsed.
		if (instanceRadio.isSelected()) {
			// instance: the entry has the form "name [port]"
			if (!editing) {
				// Example: "MAIN [5000]" gives port "5000" and instance "MAIN". The last brackets
				// are used, and the entry must contain both "[" and "]".
				newPort = instID.substring(instID.lastIndexOf("[") + 1, instID.lastIndexOf("]")); //$NON-NLS-1$ //$NON-NLS-2$
				instID = instID.substring(0, instID.lastIndexOf("[")).trim(); //$NON-NLS-1$

			}
		} else {
			// port number
			instID = null;
		}
		
		try {
			// The host must resolve to an address; an unknown host marks the host field and
			// aborts. When editing, the port saved by loadServer is used, because the port field
			// is blank for instance entries.
			databaseInstance = new DatabaseInstance(InetAddress.getByName(hostField.getText().trim()).getHostAddress(), hostField.getText()
					.trim(), (editing) ? port : newPort, instID,
					instanceName, (String) typeCombo.getSelectedItem(), openNewTabBox.isSelected(), descriptionField.getText().trim(),
					(String) charsetCombo.getSelectedItem());
		} catch (UnknownHostException e) {
			markInvalid(errorLabel, hostField);
			JOptionPane.showMessageDialog(dialog,
					SSUILabels.aed_data_invalid, SSUILabels.aed_data_invalid2,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		boolean canceled = false;
		try {
			// Only a new entry that already exists counts as a duplicate. A lookup error is logged
			// and handled the same way: the finally block shows the message and returns false.
			if (CaptureFramework.instanceExists(databaseInstance) && !editing) {
				canceled = true;
			}
		} catch (SQLException e) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, //$NON-NLS-1$
					"Exception detected while checking for existence of databaseInstance " + //$NON-NLS-1$
							databaseInstance, e);
			canceled = true;
		} finally {
			if (canceled) {
				JOptionPane.showMessageDialog(dialog,
						SSUILabels.aed_data_invalid3, SSUILabels.aed_data_invalid2,
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		try {
			// A storage failure is logged, and then the finally block shows the storage error and
			// returns false.
			if (editing) {
				CaptureFramework.updateInstance(databaseInstance);
			} else {
				CaptureFramework.addInstance(databaseInstance);
			}
		} catch (SQLException e) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, //$NON-NLS-1$
					"Exception detected while storing databaseInstance " + //$NON-NLS-1$
							databaseInstance, e);
			canceled = true;
		} finally {			
			if (canceled) {				
				JOptionPane.showMessageDialog(dialog,
						SSUILabels.aed_data_invalid4, SSUILabels.aed_data_invalid2,
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
	

		return true;
	}
	
	/**
	 * Sets the error text and records the component only once, so repeated failures on the same
	 * field leave a single entry.
	 */
	final void markInvalid(JXLabel label, JComponent cmp) {
		if (!invalidComponents.contains(cmp)) {
			label.setText(SSUILabels.aed_data_error);
			invalidComponents.add(cmp);
		}
	}

	/**
	 * Blanks the label and removes the component from the list. The list is unchanged if the
	 * component was never marked.
	 */
	final void clearInvalid(JXLabel label, JComponent cmp) {
		label.setText(""); //$NON-NLS-1$
		invalidComponents.remove(cmp);
	}


	/**
	 * Fills the form from a stored instance for editing and locks the host and the mode buttons. A
	 * null dbOrInstance selects port mode. Otherwise instance mode is selected, with the combo
	 * holding only that one name.
	 */
	@Override
	public final void loadServer(DatabaseInstance server) {	
		hostField.setText(server.server);
		hostField.setEditable(false);
		portRadio.setEnabled(false);
		instanceRadio.setEnabled(false);
		if (server.dbOrInstance == null) {
			portField.setText(server.port);
			instanceCombo.setModel(new DefaultComboBoxModel());
			portRadio.setSelected(true);
			instanceRadio.setSelected(false);
		} else {
			portField.setText(""); //$NON-NLS-1$
			portField.setEnabled(false);
			instanceCombo.setModel(new DefaultComboBoxModel(
					new String[] { server.dbOrInstance }));
			portRadio.setSelected(false);
			instanceRadio.setSelected(true);
		}
		
		openNewTabBox.setSelected(server.openNewTab);
		descriptionField.setText(server.description);
		typeCombo.setSelectedItem(server.serverType);

		instanceCombo.setEnabled(false);
		portField.setEditable(false);
		


		charsetCombo.setSelectedItem(server.currentCharset);	

		// validate uses this value when editing, so instance entries keep their port even though
		// the port field is blank.
		port = server.port;
	}

}
