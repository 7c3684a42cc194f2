/*
 * Ends monitoring when triggered. It calls stopAll on the application context, re-enables the tab
 * close buttons and then forgets them, and stamps the summary's end time. It also switches off
 * filtering in the first tab's result table and refreshes the tabs. Finally it returns the toolbar
 * actions and status widgets to their idle state.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;

final class StopAction extends AbstractAction {
	private MainFrame owner;
	private List closeButtons;
	private JTabbedPane tabs;
	private List instanceTabs;

	StopAction(MainFrame owner, String text, Icon icon, 
			List closeButtons, JTabbedPane tabs, List instanceTabs) {
		super(text, icon);
		this.owner = owner;
		this.closeButtons = closeButtons;
		this.tabs = tabs;
		this.instanceTabs = instanceTabs;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.application.context.stopAll();
		for (int i = 0; i < closeButtons.size(); i ++) {
			((JButton) closeButtons.get(i)).setEnabled(true);
		}
		closeButtons.clear();
		// A single timestamp feeds both the summary end time and refreshTabs, so the two agree.
		Date now = new Date();
		owner.summaryPanel.setEndTime(now);
		// The first tab must be a split pane whose top is a scroll pane viewing a JTable with a
		// RealtimeTableModel, or a cast here throws ClassCastException.
		JSplitPane jsp = (JSplitPane) tabs.getComponentAt(0);
		JTable t = (JTable) ((JViewport) ((JScrollPane) jsp.getTopComponent()).
			getComponent(0)).getView();
		// Toggling only while filtering is on leaves the table unfiltered, and removing the border
		// drops the scroll pane's filter marking.
		if (((RealtimeTableModel) t.getModel()).isFiltering()) {
			((RealtimeTableModel) t.getModel()).toggleFilter();
			((JScrollPane) jsp.getTopComponent()).setBorder(null);
		}
		// Refresh tabs before clearing the instance tabs
		owner.refreshTabs(now, instanceTabs);
		instanceTabs.clear();
		// Update action states
		owner.startMonitorAction.setEnabled(true);
		owner.stopMonitorAction.setEnabled(false);
		owner.pauseAction.setEnabled(false);
		owner.unregisterAction.setEnabled(true);
		owner.printAction.setEnabled(true);
		owner.saveAction.setEnabled(true);
		owner.busyLabel.setBusy(false);
		owner.busyLabel.setVisible(false);
		owner.statusLabel.setVisible(false);
		owner.messageLabel.setVisible(false);
	}
}
