/*
 * One connection form: it builds its panel, validates its input against the chosen combo entry and
 * the application, and can be prefilled from a server.
 */
package com.brarovia.sqlshark.ui;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.jdesktop.swingx.JXPanel;

import com.brarovia.sqlshark.framework.DatabaseInstance;

/**
 * 
 * Connection page
 * 
 */
interface ConnectionPage {
	JXPanel createPanel(JDialog dialog);
	
	boolean validate(boolean wizardMode, JDialog dialog, JComboBox collectorTypeCombo, SSApplication application);
	
	void loadServer(DatabaseInstance server);
}
