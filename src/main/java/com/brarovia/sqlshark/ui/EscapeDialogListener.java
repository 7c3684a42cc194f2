package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener for closing JDialogs when pressing Escape
 *
 */
final class EscapeDialogListener implements ActionListener {

	private EscapeDialog dialog;

	EscapeDialogListener(EscapeDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Bound to Escape by EscapeDialog. dispose closes the dialog and releases its resources.
	 */
	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
