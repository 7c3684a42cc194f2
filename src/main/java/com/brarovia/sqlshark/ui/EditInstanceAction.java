/*
 * Opens the connection dialog in edit mode, offering two fixed database type labels and every
 * instance registered with CaptureFramework. The instance list is built while the arguments are
 * evaluated, so if that query throws SQLException, showDialog is never reached. The exception is
 * only logged at INFO level, and no dialog or message appears.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import com.brarovia.sqlshark.framework.CaptureFramework;
import com.brarovia.sqlshark.framework.DatabaseInstance;

final class EditInstanceAction extends AbstractAction {

	private MainFrame owner;

	EditInstanceAction(MainFrame owner, String text, Icon icon) {
		super(text, icon);
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent e) {

		ConnectionDialog dialog = new ConnectionDialog(owner.application, owner, SSUILabels.action_editreg_dbi);
		try {
			dialog.showDialog(new String[] {"Microsoft SQL Server", "Sybase (ASE/SQL Anywhere)"}, true, CaptureFramework.getDatabaseInstances().toArray(new DatabaseInstance[0]));
		}
		catch (SQLException sqle) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Exception detected while getting database instances ", sqle);
		}
	}
}
