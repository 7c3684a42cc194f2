/*
 * Runnable that attaches a SqlServerInstanceFocusListener, giving it this task, then shows the
 * dialog. The task creates its own lock object, which any code holding the task can use.
 */
package com.brarovia.sqlshark.ui;

import javax.swing.JDialog;

final class ShowDialogTask implements Runnable {
	final Object lock;
	final JDialog dialog;
	final BusyIndicatorListener owner;
	
	ShowDialogTask(final BusyIndicatorListener owner, final JDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
		
		lock = new Object();
	}
	
	public final void run() {
		dialog.addFocusListener(new SqlServerInstanceFocusListener(this));
		dialog.setVisible(true);
	}
}
