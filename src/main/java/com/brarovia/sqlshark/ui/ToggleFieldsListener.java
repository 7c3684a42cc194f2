/*
 * Enables the port field and disables the instance combo when the host radio is selected, or the
 * reverse otherwise, then clears the instance error marker.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleFieldsListener implements ActionListener {

	private SqlServerInstancePage owner;
	
	ToggleFieldsListener(SqlServerInstancePage owner) {
		this.owner =owner;				
	}

	public final void actionPerformed(ActionEvent e) {
		this.owner.portField.setEnabled(this.owner.hostRadio.isSelected());
		this.owner.instanceComboBox.setEnabled(!this.owner.hostRadio
				.isSelected());
		this.owner.clearError(this.owner.instanceErrorLabel,
				this.owner.instanceComboBox);
	}

}
