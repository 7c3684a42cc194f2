/*
 * Runnable that calls fireTableDataChanged on the given RealtimeTableModel, so its table redraws
 * all rows.
 */
package com.brarovia.sqlshark.ui;

final class FireDataChangedTask implements Runnable {
	
	private RealtimeTableModel rtm;
	
	FireDataChangedTask(RealtimeTableModel rtm) {
		this.rtm = rtm;
	}
	
	public final void run() {
		rtm.fireTableDataChanged();
	}
}
