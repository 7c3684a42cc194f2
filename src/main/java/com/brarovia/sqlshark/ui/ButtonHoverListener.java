/*
 * Paints a button's border only while the pointer is over it: entering turns border painting on
 * and leaving turns it off. Events from components that are not AbstractButtons are ignored.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

final class ButtonHoverListener extends MouseAdapter {

	@Override
	public final void mouseEntered(MouseEvent evt) {
		Component comp = evt.getComponent();
		if (comp instanceof AbstractButton){
			AbstractButton button = (AbstractButton)comp;
			button.setBorderPainted(true);
		}

	}

	@Override
	public final void mouseExited(MouseEvent evt) {
		Component comp = evt.getComponent();
		if (comp instanceof AbstractButton){
			AbstractButton button = (AbstractButton)comp;
			button.setBorderPainted(false);
		}

	}

}
