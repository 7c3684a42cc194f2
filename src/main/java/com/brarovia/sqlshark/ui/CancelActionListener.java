/*
 * Closes the license dialog as a refusal: it sets the dialog's confirmed flag to false before
 * dispose, so any code reading the flag afterwards sees a cancel.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener implements ActionListener {
	private LicenseDialog dialog;
	
	CancelActionListener(LicenseDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.confirmed  = false;
		dialog.dispose();
	}
}
