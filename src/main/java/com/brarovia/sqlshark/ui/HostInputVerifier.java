/*
 * Checks that a host field holds text that resolves to an address, and resets the form when it
 * does.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Cursor;
import java.net.InetAddress;

import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

// check if entered value resolves to an address
final class HostInputVerifier extends InputVerifier {

	private InstanceFormPanel form;
	private JDialog dialog;
	
	HostInputVerifier(InstanceFormPanel form, JDialog dialog) {
		this.form = form;
		this.dialog = dialog;
	}
	
	public final boolean verify(JComponent comp) {
		
		// A blank entry is sent through the same catch as a failed lookup, so both mark the host
		// field invalid and return false, which keeps Swing focus in the field.
		boolean verified = true;
		JTextField field = (JTextField) comp;
		try {
			if (field.getText().trim().length() == 0) {
				throw new Exception();
			}
			
			// show busy cursor
			dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// The address lookup can block, which is why the wait cursor is set before it; the
			// finally block resets the cursor on every path.
			InetAddress.getByName(field.getText().trim());
		}
		catch (Exception e) {
			form.markInvalid(form.errorLabel, form.hostField);
			verified = false;
		}
		finally {
			dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}	
		
		if (!verified) {
			return false;
		}
		
		// clear instance combo, select the port option and erase error
		form.instanceCombo.setModel(new DefaultComboBoxModel());
		// doClick fires the port radio's action listeners as a real click would, so any mode
		// toggle attached to it runs. The error mark is cleared last, and only after a successful
		// lookup.
		form.portRadio.doClick();
		form.clearInvalid(form.errorLabel, form.hostField);
		return true;
	}
}
