/*
 * Confirm action for the ConnectionDialog. It hands the page matching the combo's selected type to
 * its validate method and closes the dialog only when validate returns true.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class ConfirmSelectionListener implements ActionListener{

	private JComboBox combo;
	private ConnectionDialog owner;
	private boolean confirmFlag;
	
	ConfirmSelectionListener(ConnectionDialog owner, JComboBox typeComboBox,boolean confirmFull) {
		this.owner = owner;
		combo = typeComboBox;
		confirmFlag = confirmFull;		
	}

	public final void actionPerformed(ActionEvent e) {
		// With no type selected, there is nothing to validate and the dialog simply closes.
		if (combo.getSelectedIndex() == -1) {
			this.owner.dispose();
			return;
		}

		// pages is indexed by the combo's selected index, so the two must list types in the same
		// order.
		ConnectionPage helper = owner.pages.get(combo
				.getSelectedIndex());
		boolean start = helper.validate(confirmFlag, owner,combo,owner.app);
		if (start) {
			this.owner.dispose();
		}

		

	}
}
