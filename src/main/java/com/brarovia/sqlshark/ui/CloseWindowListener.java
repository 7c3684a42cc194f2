/*
 * Closes the about dialog when the action fires, by disposing the dialog passed in at
 * construction.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseWindowListener implements ActionListener {
	private AboutDialog dlg;

	CloseWindowListener(AboutDialog dlg) {
		this.dlg = dlg;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		dlg.dispose();
	}
}
