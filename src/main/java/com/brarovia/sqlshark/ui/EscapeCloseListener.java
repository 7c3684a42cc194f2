/*
 * Disposes the connection dialog when its Escape key binding fires, which also hides the modal
 * dialog so showDialog returns.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 
 * Escape-button close listener
 * 
 */
final class EscapeCloseListener implements ActionListener {
	private ConnectionDialog dialog;

	EscapeCloseListener(ConnectionDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
