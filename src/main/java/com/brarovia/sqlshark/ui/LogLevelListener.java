/*
 * Applies the level chosen in the combo to the application's package logger, then closes the about
 * dialog.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;

final class LogLevelListener implements ActionListener {
	private AboutDialog dlg;
	private JComboBox levelCombo;

	LogLevelListener(AboutDialog dlg, JComboBox levelCombo) {
		this.dlg = dlg;
		this.levelCombo = levelCombo;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		// Each combo item must be a Level, or the cast throws ClassCastException. Child loggers
		// that have no level of their own follow this one.
		Logger.getLogger("com.brarovia.sqlshark").setLevel(
				(Level) levelCombo.getSelectedItem());
		dlg.dispose();
	}
}
