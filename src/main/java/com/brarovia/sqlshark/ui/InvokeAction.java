package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Toolbar or menu action with a label and icon that asks to exit the program.
 */
final class InvokeAction extends AbstractAction {

	
	private MainFrame owner;
	
	InvokeAction(MainFrame frame, String string, Icon iconResource) {
		super(string, iconResource);
		this.owner = frame;
	}

	public final void actionPerformed(ActionEvent e) {

		owner.confirmExit();

	}
}
