/*
 * Modal dialog whose root pane binds Escape to an EscapeDialogListener, so pressing Escape
 * anywhere in the focused window disposes it.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * A JDialog subclass that closes when pressing Escape
 *
 */
final class EscapeDialog extends JDialog {

	private final SSApplication application;

	public EscapeDialog(Frame frame, SSApplication application) {
		super(frame, true);
		this.application = application;
	}
	
	/**
	 * JDialog calls this while it is being constructed, so every instance has the Escape binding
	 * before any content is added.
	 */
	protected final JRootPane createRootPane() {
		final KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		final JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(new EscapeDialogListener(this),
				escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

}
