/*
 * Saves a tabbed pane's selected index together with its tab count, and restores the selection
 * only when the pane still has the same number of tabs. Both methods reject a null component or
 * one that is not a tabbed pane with IllegalArgumentException before casting.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * 
 * Tabbed pane state handler
 * 
 */
public final class TabbedPaneStateHandler implements ComponentStateHandler {
	private static void checkTabbedPane(final Component component) {
		if (component == null) {
			throw new IllegalArgumentException("null component");
		}
		
		if (!(component instanceof JTabbedPane)) {
			throw new IllegalArgumentException("invalid component");
		}
	}
	
	@Override
	public final Object saveState(final Component component) {
		checkTabbedPane(component);
		
		final JTabbedPane tabbedPane = (JTabbedPane) component;
		return new SSSaveUI.TabbedPaneState(tabbedPane.getSelectedIndex(), tabbedPane.getTabCount());
	}

	@Override
	public final void restoreState(final Component component, final Object state) {
		checkTabbedPane(component);
		
		// A state of another type is rejected, but a null state passes this check and then throws
		// NullPointerException when its tab count is read.
		if ((state != null) && !(state instanceof SSSaveUI.TabbedPaneState)) {
			throw new IllegalArgumentException("invalid state");
		}
		
		final JTabbedPane tabbedPane = (JTabbedPane) component;
		final SSSaveUI.TabbedPaneState tps = (SSSaveUI.TabbedPaneState) state;
		// A saved selection of index 2 among 4 tabs is reapplied only if the pane has 4 tabs now;
		// otherwise the current selection stays.
		if (tabbedPane.getTabCount() == tps.getTabCount()) {
			tabbedPane.setSelectedIndex(tps.getSelectedIndex());
		}
	}
}
