/*
 * Opens the connection dialog in register mode, with edit false, the two fixed database type
 * labels and an empty instance array.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import com.brarovia.sqlshark.framework.DatabaseInstance;

final class RegisterInstanceAction extends AbstractAction {

	private MainFrame owner;

	RegisterInstanceAction(MainFrame owner, String text, Icon icon) {
		super(text, icon);
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent e) {

		ConnectionDialog dialog = new ConnectionDialog(owner.application, owner, SSUILabels.action_reg_dbi);
		dialog.showDialog(new String[] {"Microsoft SQL Server", "Sybase (ASE/SQL Anywhere)"}, false, new DatabaseInstance[0]);
	}
}
