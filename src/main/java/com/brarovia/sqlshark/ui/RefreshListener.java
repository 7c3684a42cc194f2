/*
 * Clears the port error marker on the owning page whenever its action fires, leaving the other
 * fields and markers alone.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshListener implements ActionListener {
	private SqlServerInstancePage owner;
	RefreshListener(SqlServerInstancePage owner) {
		this.owner=owner;
	}

	public final void actionPerformed(ActionEvent e) {
		this.owner.clearError(this.owner.portErrorLabel, this.owner.portField);

	}

}
