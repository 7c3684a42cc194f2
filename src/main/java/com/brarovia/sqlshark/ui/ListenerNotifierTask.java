/*
 * Runnable that calls onRecord with the same TaskInfo on each listener in the model's listeners
 * list, in list order.
 */
package com.brarovia.sqlshark.ui;

import com.brarovia.sqlshark.framework.TaskInfo;

final class ListenerNotifierTask implements Runnable {
	
	private RealtimeTableModel rtm;
	private TaskInfo event;
	
	ListenerNotifierTask(RealtimeTableModel rtm, TaskInfo event) {
		this.rtm = rtm;
		this.event = event;
	}
	
	public final void run() {
		for (int i = 0; i < rtm.listeners.size(); i++) {
			rtm.listeners.get(i).onRecord(event);
		}
	}
}
