package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearAndCloseListener implements ActionListener {
	
	private NicSelectionDialog dialog;
	
	ClearAndCloseListener(NicSelectionDialog dialog){
		this.dialog = dialog;
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt) {
		// Cleared before dispose, so the dialog closes with no instance selected.
		dialog.instanceList.clearSelection();
		dialog.dispose();
	}

}
