/*
 * Disposes the license dialog and leaves its confirmed flag unchanged, unlike the OK and cancel
 * listeners, which set the flag first.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseActionListener implements ActionListener {
	private LicenseDialog dialog;
	
	CloseActionListener(LicenseDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
