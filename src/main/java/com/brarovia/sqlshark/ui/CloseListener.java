package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseListener implements ActionListener {

	private NicSelectionDialog dialog;
	
	CloseListener(NicSelectionDialog dialog){
		this.dialog = dialog;
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt) {
		// Leaves the instance selection as it is, unlike ClearAndCloseListener.
		dialog.dispose();
	}
	
}
