package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// clears the error label of the port field
final class ClearPortListener implements ActionListener {
	private InstanceFormPanel form;
	
	ClearPortListener(InstanceFormPanel form) {
		this.form = form;
	}
	
	/**
	 * Runs on every action event, whether or not the port changed.
	 */
	public final void actionPerformed(ActionEvent e) {
		form.clearInvalid(form.portErrorLabel, form.portField);
	}
}
