package com.brarovia.sqlshark.ui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Checks that the port field holds a number; on success it clears both the port and instance
 * error markers.
 */
final class FieldVerifier extends InputVerifier {

	private SqlServerInstancePage owner;
	
	FieldVerifier(SqlServerInstancePage owner) {
		this.owner=owner;
	}

	public final boolean verify(JComponent component) {
		JTextField field = ((JTextField) component);

		try {
			Integer.parseInt(field.getText().trim());
		} catch (Exception e) {
			this.owner.showError(this.owner.portErrorLabel, this.owner.portField);
			return false;
		}
			this.owner.clearError(this.owner.portErrorLabel, this.owner.portField);
			this.owner.clearError(this.owner.instanceErrorLabel,
					this.owner.instanceComboBox);
			return true;
	}
}
