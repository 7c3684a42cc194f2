package com.brarovia.sqlshark.ui;

final class FireRowsInsertedTask implements Runnable {
	
	private RealtimeTableModel rtm;
	
	FireRowsInsertedTask(RealtimeTableModel rtm) {
		this.rtm = rtm;
	}
	
	/**
	 * Announces rows from filteredRows to totalRows-1. For example, filteredRows 3 and totalRows 7
	 * gives rows 3 to 6.
	 */
	public final void run() {
		
		int startRow = rtm.filteredRows;
		
		// Nothing new since the last filter count; no event and no scroll.
		if ( rtm.filteredRows == rtm.totalRows) {
			return;
		}
		
		// no rows to insert into an empty model
		if (rtm.totalRows != 0) {
			rtm.fireTableRowsInserted(startRow, rtm.totalRows-1);
		}
		
		// auto-scroll to last row of table
		if (rtm.table.getRowCount() != 0) {
			rtm.table.getParent().invalidate();
			rtm.table.scrollRowToVisible(rtm.getRowCount());
		}
	}
}
