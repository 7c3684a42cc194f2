/*
 * Closes the owning connection dialog when its action fires. With no combo selection, it returns
 * right after disposing.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class SelectAndDisposeListener implements ActionListener {

	private JComboBox combo;
	private ConnectionDialog owner;
	
	SelectAndDisposeListener(ConnectionDialog owner, JComboBox typeComboBox) {
		this.owner = owner;
		combo = typeComboBox;
		
	}

	public final void actionPerformed(ActionEvent e) {
		if (combo.getSelectedIndex() == -1) {
			this.owner.dispose();
			return;
		}

		this.owner.dispose();

	}

}
