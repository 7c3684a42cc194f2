/*
 * When run, shows an error box over the poll task's owner if the application's connection has
 * failed, including the connection's message.
 */
package com.brarovia.sqlshark.ui;

import javax.swing.JOptionPane;

final class ErrorDialogTask implements Runnable {
	private PollTask task;

	ErrorDialogTask(PollTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		if (task.owner.application.connection.isFailed()) {
			JOptionPane.showMessageDialog(task.owner,
					SSUILabels.label43 + " " + task.owner.application.connection.getMessage(), 
					SSUILabels.label42, JOptionPane.ERROR_MESSAGE);
		}
	}
}
