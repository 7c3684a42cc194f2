/*
 * Input verifier for the host field. It rejects blank text and any name InetAddress cannot
 * resolve, marking the host error on failure.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Cursor;
import java.net.InetAddress;

import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

final class HostNameVerifier extends InputVerifier {

	private JDialog dialog;
	private SqlServerInstancePage owner;

	HostNameVerifier(SqlServerInstancePage owner, JDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	public final boolean verify(JComponent component) {
		JTextField field = ((JTextField) component);

		try {
			if (field.getText().trim().length() == 0) {
				throw new Exception();
			}
			// Resolution may block on a network lookup, so a wait cursor is shown, and the finally
			// block restores it on every path.
			dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			InetAddress.getByName(field.getText().trim());
		} catch (Exception e) {
			this.owner.showError(this.owner.hostErrorLabel, this.owner.hostField);
			return false;
		} finally {
			dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		// A new valid host empties the instance combo, clicks the host radio so its action
		// listeners run, and clears the host error.
		this.owner.instanceComboBox.setModel(new DefaultComboBoxModel());
		this.owner.hostRadio.doClick();
		this.owner.clearError(this.owner.hostErrorLabel,
				this.owner.hostField);
		return true;
	}
}
