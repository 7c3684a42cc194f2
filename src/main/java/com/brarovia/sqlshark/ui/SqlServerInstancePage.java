/*
 * Builds a connection form once and lets the attached verifiers and listeners record bad fields
 * through showError and clearError. On validate, it turns the form into a DatabaseInstance that
 * CaptureFramework adds or updates. In edit mode, loadServer fills and locks the form and keeps
 * the stored port, which validate then saves instead of the port field's text. The
 * invalidComponents list is the gate between field checks and saving, because validate refuses to
 * save while the list holds any field.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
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

import com.brarovia.sqlshark.framework.CaptureFramework;
import com.brarovia.sqlshark.framework.DatabaseInstance;

/**
 * Connection page for SQL Server instances. Holds the host, port or named instance, version,
 * tab option and description fields, and keeps its own list of fields that are invalid.
 */
final class SqlServerInstancePage implements ConnectionPage{

	/**
	 * Null until loadServer runs; in edit mode validate always saves this value as the port.
	 */
	private String originalPort = null;
	
	/**
	 * Caches the built form, so later createPanel calls return the same panel without adding
	 * listeners or verifiers again.
	 */
	private JXPanel panel = null;
	
	final JTextField hostField = new JTextField(23);
	
	private final JTextField descriptionField = new JTextField(40);
	
	final JXLabel hostErrorLabel = new JXLabel(" ");
	
	final JTextField portField = new JTextField("1433", 5);
	
	final JXLabel portErrorLabel = new JXLabel();
	
	final JComboBox instanceComboBox = new JComboBox();
	
	final JXLabel instanceErrorLabel = new JXLabel();

	private final JComboBox versionComboBox = new JComboBox(new String[] {"SQL Server 2000", "SQL Server 2005", "SQL Server 2008"});
	
	private final JCheckBox openNewTabBox = new JCheckBox(SSUILabels.aed_sqlserver_label7);

	final JRadioButton instanceRadio = new JRadioButton();
	
	final JRadioButton hostRadio = new JRadioButton();
	
	/**
	 * Holds the invalid fields themselves, not their labels; showError adds a field only once, and
	 * clearError removes it.
	 */
	ArrayList invalidComponents = new ArrayList();
	
	@Override
	public final JXPanel createPanel(JDialog dialog) {
		// This early return makes createPanel idempotent, and the dialog passed on a later call is
		// ignored.
		if (panel != null) {
			return panel;
		}
		
		panel = new JXPanel( new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), SSUILabels.aed_sqlserver_label2));
		
		// Server
		GridRowConstraints c = new GridRowConstraints();

		JXPanel hostPanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));
		hostPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		hostPanel.add(new JLabel(SSUILabels.aed_sqlserver_label1, SwingConstants.LEFT));
		hostPanel.add(hostField);
		
		// The host verifier receives both this page and the dialog.
		hostField.setInputVerifier(new HostNameVerifier(this, dialog));

		hostPanel.add(hostErrorLabel);
		
		panel.add(hostPanel, c);
		
		hostErrorLabel.setForeground(Color.RED);
		
		// Connection panel		
		JXPanel connectionPanel = new JXPanel(new GridLayout(2, 3, 5, 5));
		// Grouping the two radios makes them mutually exclusive, so exactly one connection mode is
		// selected once either is chosen.
		ButtonGroup group = new ButtonGroup();
		
		hostRadio.setText(SSUILabels.aed_sqlserver_label4);
		
		group.add(hostRadio);
		group.add(instanceRadio);
		

		instanceRadio.setText(SSUILabels.aed_sqlserver_label5);

		// The 2 by 3 grid fills row by row in add order: host radio, port field and port error
		// label form the first row, and instance radio, instance combo and instance error label
		// the second. Reordering these add calls moves the cells.
		connectionPanel.add(hostRadio);
		
		hostRadio.addActionListener(new ToggleFieldsListener(this));
		
		
		// register instance listener
		instanceRadio.addActionListener(new BusyIndicatorListener(this, dialog));
		
		portErrorLabel.setForeground(Color.RED);
		instanceErrorLabel.setForeground(Color.RED);
		
		connectionPanel.add(portField);
		portField.setInputVerifier(new FieldVerifier(this));	
		connectionPanel.add(portErrorLabel);
			
		connectionPanel.add(instanceRadio);
				
		connectionPanel.add(instanceComboBox);
		instanceComboBox.addActionListener(new RefreshListener(this));
		

		connectionPanel.add(instanceErrorLabel);
		connectionPanel.setBorder(BorderFactory.createTitledBorder(SSUILabels.aed_sqlserver_label3));
		
		panel.add(new Spacer(2), c.nextRow());
		panel.add(connectionPanel, c.nextRow());
		
		// other
		JXPanel versionPanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));
		versionPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		
		versionPanel.add(new JLabel(SSUILabels.aed_sqlserver_label6, SwingConstants.LEFT));
		
		versionPanel.add(versionComboBox);
		
		JXPanel optionPanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));
		optionPanel.add(openNewTabBox);
		
		JXPanel databasePanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));
		databasePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		databasePanel.add(new JXLabel(SSUILabels.aed_sqlserver_label8, JLabel.LEFT));
		databasePanel.add(descriptionField);
		
		// Preselects the second of the three version entries.
		versionComboBox.setSelectedIndex(1);
		
		// Buttons and panels
		panel.add(new Spacer(2), c.nextRow());
		panel.add(versionPanel, c.nextRow());
		panel.add(databasePanel, c.nextRow());
		panel.add(optionPanel, c.nextRow());
		
		// doClick selects the host radio and fires the ToggleFieldsListener added above, so the
		// form starts in port mode.
		hostRadio.doClick();

		
		return panel;
	}
	
	@Override
	public final boolean validate(boolean edit, JDialog dialog, JComboBox combo, SSApplication app) {
		 
		 // mark an empty host as invalid when registering
		 if (!edit) {
			 // An empty host is recorded through showError, so the size check below rejects it. In
			 // edit mode the host field is locked, so this check is skipped.
			 if (hostField.getText().trim().length() == 0) {
				 showError(hostErrorLabel, hostField);
			 }
		 }
		 
		if (invalidComponents.size() > 0) {
			JOptionPane.showMessageDialog(dialog, SSUILabels.aed_data_invalid, SSUILabels.aed_data_invalid2, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		
		// retrieve database driver instance
		String driver;
		if (edit) {
			// edit
			if (combo.getItemCount() == 0) {
				return true;
			}
			// In edit mode the combo holds DatabaseInstance objects; in register mode it holds
			// plain type strings.
			driver =  ((DatabaseInstance) combo.getSelectedItem()).databaseType;
		}
		else {
			// reg
			driver = (String) combo.getSelectedItem();
		}

		
		// retrieve port number
		String port = portField.getText().trim();
		String instance = (String) instanceComboBox.getSelectedItem();
		// retrieve database instance name
		if (instanceRadio.isSelected()) {
			// in edit mode the combo holds the plain instance name
			if (!edit) {
				// Registration entries end in a bracketed port. For example, "ALPHA [1434]" gives
				// port "1434" and instance "ALPHA"; lastIndexOf means only the final bracket pair
				// counts.
				port = instance.substring(instance.lastIndexOf("[") + 1, instance.lastIndexOf("]"));
				instance = instance.substring(0, instance.lastIndexOf("[")).trim();
			}
		}
		else {
			// In port mode no instance name is stored.
			instance = null;
		}
			
		DatabaseInstance databaseInstance = null;
		try {
			// The stored record has both the resolved IP address and the host text as typed. A
			// name that no longer resolves is caught below and marked invalid.
			databaseInstance = 
				new DatabaseInstance(
					InetAddress.getByName(hostField.getText().trim()).getHostAddress(), 
					hostField.getText().trim(), 
					(edit) ? originalPort : port, 
					instance, 
					driver,
					(String)versionComboBox.getSelectedItem(),
					openNewTabBox.isSelected(),
					descriptionField.getText().trim(),
					null);
		}
		catch (UnknownHostException unhe) {
			// This mark stays in invalidComponents until a verifier or listener clears it, so
			// later validate calls fail at the size check.
			showError(hostErrorLabel, hostField);
			JOptionPane.showMessageDialog(dialog, SSUILabels.aed_data_invalid, SSUILabels.aed_data_invalid2, JOptionPane.ERROR_MESSAGE);
			return false;
		} 

		
		// check database instance existence - depending on edit mode
		boolean exists = false;
		try {
			// A failed existence check is shown with the same message as a duplicate, and nothing
			// is stored.
			exists = CaptureFramework.instanceExists(databaseInstance);
		}
		catch (SQLException see) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Exception detected while checking for existence of databaseInstance " + databaseInstance, see);
			JOptionPane.showMessageDialog(dialog, SSUILabels.aed_data_invalid3, SSUILabels.aed_data_invalid2, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// An existing record blocks only registration, because edit mode expects the record to
		// exist and updates it.
		if (exists && !edit) {
			JOptionPane.showMessageDialog(dialog, SSUILabels.aed_data_invalid3, SSUILabels.aed_data_invalid2, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// update the instance in edit mode, else add it to CF
		try {
			if (edit) {
				CaptureFramework.updateInstance(databaseInstance);
			}
			else {
				CaptureFramework.addInstance(databaseInstance);
			}
		}
		catch (SQLException se) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Exception detected while storing databaseInstance " + databaseInstance, se);
			JOptionPane.showMessageDialog(dialog, SSUILabels.aed_data_invalid4, SSUILabels.aed_data_invalid2, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}
	
	final void showError(JXLabel label, JComponent field) {
		// A second call for the same field leaves both the label and the list unchanged.
		if (!invalidComponents.contains(field)) {
			label.setText(SSUILabels.aed_data_error);
			invalidComponents.add(field);
		}
	}
	
	final void clearError(JXLabel label, JComponent field) {
		// Clearing always blanks the label, even for a field that was never marked.
		label.setText("");
		invalidComponents.remove(field);
	}
	
	/**
	 * Fills the page for editing and locks host, mode, port and instance so only version, tab
	 * option and description can change.
	 */
	@Override
	public final void loadServer(DatabaseInstance instance) {

		// host, port, version
		
		hostField.setText(instance.server);
	    hostField.setEditable(false);
		
		hostRadio.setEnabled(false);
		instanceRadio.setEnabled(false);
		
	    // A record without an instance name is shown in port mode. Otherwise the combo holds only
	    // the plain name, which matches validate's edit path, where no bracket parsing is done.
	    if (instance.dbOrInstance == null) {
	    	portField.setText(instance.port);
	    	instanceComboBox.setModel(new DefaultComboBoxModel());
	    	hostRadio.setSelected(true);
	    	instanceRadio.setSelected(false);
	    }
	    else {
	    	portField.setText("");
	    	portField.setEnabled(false);
	    	instanceComboBox.setModel(new DefaultComboBoxModel(new String[] {instance.dbOrInstance}));
	    	hostRadio.setSelected(false);
	    	instanceRadio.setSelected(true);
	    }
	    
	    
	    openNewTabBox.setSelected(instance.openNewTab);
	    
	    descriptionField.setText(instance.description);
	    
	    // On a non-editable combo, a serverType that matches none of the three entries leaves the
	    // current selection unchanged.
	    versionComboBox.setSelectedItem(instance.serverType);
	    
	    		
		instanceComboBox.setEnabled(false);
		portField.setEditable(false);		

	    // used in edit mode
	    originalPort = instance.port;
	}
}
