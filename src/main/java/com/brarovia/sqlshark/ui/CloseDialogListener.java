/*
 * Action listener that closes the EscapeDialog it was given by disposing it each time its action
 * fires.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseDialogListener implements ActionListener {
	
	private EscapeDialog dialog;
	
	CloseDialogListener(EscapeDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
