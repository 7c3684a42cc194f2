/*
 * Saves and restores a JSplitPane's divider location, together with the pane's orientation.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Component;

import javax.swing.JSplitPane;

import com.brarovia.sqlshark.ui.SSSaveUI.SplitPaneState;

public final class SplitPaneStateHandler implements ComponentStateHandler{

	/**
	 * Both public methods reject a null or non-split-pane component with IllegalArgumentException.
	 */
	private static void checkComponent(Component c) {
		if (c == null) throw new IllegalArgumentException("null component");
		if (!(c instanceof JSplitPane))
			throw new IllegalArgumentException("invalid component");
	}
	
	@Override
	public final Object saveState(Component component) {
        
		checkComponent(component);
		JSplitPane pane = (JSplitPane)component;
		// The location is read from the pane's UI delegate.
		return new SplitPaneState(pane.getUI().getDividerLocation(pane), pane.getOrientation());
    
	}

	@Override
	public final void restoreState(Component component, Object obj) {
		
		checkComponent(component);
		if (obj != null && !(obj instanceof SplitPaneState))
			throw new IllegalArgumentException("invalid state");
		
		JSplitPane pane = (JSplitPane)component;
		SplitPaneState state = (SplitPaneState)obj;
		
		// A null state, or one saved under a different orientation, leaves the divider where it
		// is.
		if (state != null && pane.getOrientation() == state.getOrientation()){
			pane.setDividerLocation(state.getDividerLocation());
		}

	}

}
