/*
 * A timer task whose every run moves work onto the Swing event thread by queuing an
 * ErrorDialogTask.
 */
package com.brarovia.sqlshark.ui;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

final class PollTask extends TimerTask {
	final MainFrame owner;
	
	PollTask(MainFrame owner) {
		super();
		this.owner=owner;
	}
	
	public final void run() {
		SwingUtilities.invokeLater(new ErrorDialogTask(this));
	}
}
