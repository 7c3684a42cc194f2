package com.brarovia.sqlshark.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the main window asks to exit; once the window is gone the process ends.
 */
final class MainFrameWindowListener extends WindowAdapter {
	private final MainFrame owner;

	MainFrameWindowListener(MainFrame owner) {
		this.owner = owner;
	}

	@Override
	public final void windowClosing(WindowEvent e) {
		owner.confirmExit();
	}

	@Override
	public final void windowClosed(WindowEvent e) {
		System.exit(0);
	}
}
