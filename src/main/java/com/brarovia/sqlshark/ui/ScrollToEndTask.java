/*
 * When run, scrolls the given table so that the end of its rows is brought into view.
 */
package com.brarovia.sqlshark.ui;

import org.jdesktop.swingx.JXTable;

final class ScrollToEndTask implements Runnable {
	private JXTable table;

	ScrollToEndTask(TabChangeListener listener, JXTable table) {
		this.table = table;
	}
	
	@Override
	public final void run() {
		table.scrollRowToVisible(table.getRowCount());
	}
}
