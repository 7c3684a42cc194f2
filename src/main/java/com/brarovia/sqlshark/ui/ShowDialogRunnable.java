/*
 * Attaches a focus listener built from this runnable to a dialog, then shows the dialog.
 */
package com.brarovia.sqlshark.ui;

import javax.swing.JDialog;

final class ShowDialogRunnable implements Runnable {

	final Object lock;
	final JDialog dialog;
	final BusyIndicatorAction owner;
	
	ShowDialogRunnable(BusyIndicatorAction owner, JDialog dialog){
		this.owner = owner;
		this.dialog = dialog;
		this.lock = new Object();
	}
	
	@Override
	public final void run() {
		dialog.addFocusListener(new InstanceFocusListener(this));
		dialog.setVisible(true);
	}

}
