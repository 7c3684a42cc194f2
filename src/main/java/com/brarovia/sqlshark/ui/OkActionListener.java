/*
 * Handles OK in the license dialog. When validate is false, it only confirms and closes. Otherwise
 * it checks the license file if the radio button is selected, or else the key typed in the key
 * area. On success it activates the connection and shows an information message, then falls
 * through to confirm and close the dialog.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

final class OkActionListener implements ActionListener {

	private LicenseDialog dialog;
	private boolean validate;
	private JRadioButton radioButton;
	
	OkActionListener(LicenseDialog dialog, boolean validate, JRadioButton radioButton) {
		this.dialog = dialog;
		this.validate = validate;
		this.radioButton = radioButton;
	}

	public final void actionPerformed(ActionEvent e) {
		if (validate) {
			if (radioButton.isSelected()) {
				dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				// On a failed check, both branches disable radioButton, show an error and return,
				// so the dialog stays open and its confirmed flag is left as it was.
				if (!dialog.app.connection.validateLicenseFile()) {
					dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					radioButton.setEnabled(false);
					JOptionPane.showMessageDialog(dialog, SSUILabels.label32, SSUILabels.label33, JOptionPane.ERROR_MESSAGE);
					return;
				}
				else {
					dialog.app.connection.activate();
					dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					JOptionPane.showMessageDialog(dialog, SSUILabels.label34, SSUILabels.label35, JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else {
				if (!dialog.app.connection.validateKey(dialog.keyArea.getText())) {
					dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					radioButton.setEnabled(false);
					JOptionPane.showMessageDialog(dialog, SSUILabels.label36, SSUILabels.label37, JOptionPane.ERROR_MESSAGE);
					return;
				}
				else {
					dialog.app.connection.activate();
					dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					JOptionPane.showMessageDialog(dialog, SSUILabels.label34, SSUILabels.label35, JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		
		// The flag is set before dispose, so code that reads it after the dialog closes sees true.
		dialog.confirmed  = true;
		dialog.dispose();
	}
}
