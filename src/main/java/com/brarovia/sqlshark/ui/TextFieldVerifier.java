package com.brarovia.sqlshark.ui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Verifier for the port text field. On success it clears the error marks of
 * the port and instance inputs. This requires the instanceErrorLabel,
 * portErrorLabel, portField and instanceCombo field objects of the
 * InstanceFormPanel.
 * 
 */
final class TextFieldVerifier extends InputVerifier {
	private InstanceFormPanel form;
	
	TextFieldVerifier(InstanceFormPanel form) {
		this.form = form;
	}

	/**
	 * Only the port field's text is checked, and it must be a number; on success the instance mark
	 * is cleared too, since either input may satisfy the form.
	 */
	public final boolean verify(JComponent comp) {
		JTextField tf = (JTextField) comp;

		try {
			Integer.parseInt(tf.getText().trim());
		} catch (Exception e) {
			form.markInvalid(form.portErrorLabel, form.portField);
			return false;
		}

		form.clearInvalid(form.portErrorLabel, form.portField);
		form.clearInvalid(form.instanceErrorLabel, form.instanceCombo);

		return true;
	}
}
