/*
 * Keeps the port and instance choices exclusive: the port field is enabled only while the port
 * radio is selected and the instance combo only while it is not. Each toggle also clears the
 * instance combo's error mark.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleModeListener implements ActionListener {

	private InstanceFormPanel form;
	
	ToggleModeListener(InstanceFormPanel form) {
		this.form = form;
	}
	
	public final void actionPerformed(ActionEvent e) {
		form.portField.setEnabled(form.portRadio.isSelected());
		form.instanceCombo.setEnabled(!form.portRadio.isSelected());
		
		// clear error
		form.clearInvalid(form.instanceErrorLabel, form.instanceCombo);
	}
}
