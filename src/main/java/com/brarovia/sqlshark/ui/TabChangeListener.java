/*
 * When the result tab changes, it finds the table inside the selected ResultSplitPane. If that
 * pane is not expanded, it queues a ScrollToEndTask for the table and stops.
 */
package com.brarovia.sqlshark.ui;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.JXTable;

final class TabChangeListener implements ChangeListener {

	TabChangeListener(MainFrame mainFrame) {

	}

	public final void stateChanged(ChangeEvent e) {
		JTabbedPane pane = (JTabbedPane) e.getSource();

		// The casts take every tab to be a ResultSplitPane whose top component is a JScrollPane,
		// with the viewport as child 0.
		ResultSplitPane selectedPane = (ResultSplitPane) pane
				.getSelectedComponent();
		JViewport viewport = (JViewport) ((JScrollPane) selectedPane
				.getTopComponent()).getComponent(0);
		JXTable table = (JXTable) viewport.getView();
		if (!selectedPane.expanded) {
			SwingUtilities.invokeLater(new ScrollToEndTask(this,table));
			return;
		}
		// Expanded panes have sorting switched on if it is off.
		if (!table.isSortable()) {

			table.setSortable(true);
		}

	}

}
