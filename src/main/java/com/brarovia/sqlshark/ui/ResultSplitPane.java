/*
 * Split pane that always stacks the scroll pane above the tabs, whatever orientation is passed,
 * and carries a public expanded flag.
 */
package com.brarovia.sqlshark.ui;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * 
 * Vertical split pane for monitoring result
 * 
 */
final class ResultSplitPane extends JSplitPane {
	public boolean expanded = false;
	
	public ResultSplitPane(MainFrame owner, int orientation, JScrollPane topPane, JTabbedPane bottomTabs) {
		super(JSplitPane.VERTICAL_SPLIT, topPane, bottomTabs);
	}
}
