/*
 * Captures a component's state as an opaque object and applies such an object back later.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Component;

/**
 * 
 * Component state handler
 * 
 */
public interface ComponentStateHandler {
	public Object saveState(Component component);
	
	public void restoreState(Component component, Object state);
}
