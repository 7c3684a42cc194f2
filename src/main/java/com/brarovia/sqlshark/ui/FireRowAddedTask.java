package com.brarovia.sqlshark.ui;

final class FireRowAddedTask implements Runnable {
	
	private RealtimeTableModel rtm;
	
	FireRowAddedTask(RealtimeTableModel rtm) {
		this.rtm = rtm;
	}
	
	/**
	 * The arguments are read before the increment, so one row at the old count is announced. For
	 * example, 5 announces row 5 and leaves the count at 6. The count is changed under the model's
	 * lock, which write also holds while it counts rows during filtering.
	 */
	public final void run() {
		synchronized (rtm) {
			rtm.fireTableRowsInserted(rtm.totalRows, rtm.totalRows++);
		}
		
		// auto-scroll to last row of table
		rtm.table.getParent().invalidate();
		rtm.table.scrollRowToVisible(rtm.getRowCount());		
	}
}
