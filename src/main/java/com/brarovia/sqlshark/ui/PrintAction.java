/*
 * Prints the table on the selected tab, scaled to page width, behind the print dialog. A watermark
 * header and footer are added only when the connection reports the watermark as enabled. The wait
 * cursor is shown for the whole action.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;

final class PrintAction extends AbstractAction {

	private MainFrame owner;

	private JTabbedPane tabs;
	
	PrintAction(MainFrame owner, String text, Icon icon, JTabbedPane tabs) {
		super(text, icon);
		
		this.owner = owner;
		this.tabs = tabs;
	}

	public final void actionPerformed(ActionEvent e) {
		owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		// The selected tab must be a split pane whose top is a scroll pane, whose first child is a
		// viewport holding a JTable. Any other layout raises ClassCastException here, before the
		// try block.
		JSplitPane pane = (JSplitPane) tabs.getSelectedComponent();
		JScrollPane topPane = (JScrollPane) pane.getTopComponent();
		JViewport topViewportPane = (JViewport) topPane.getComponent(0);
		JTable table = (JTable) topViewportPane.getView();

		// add footer + header if watermark is enabled
		MessageFormat headerFormat = null, footerFormat = null;
		// With a null format, JTable.print prints no header or footer; when the watermark is on,
		// both use the same text.
		if (owner.application.connection.isWatermarkEnabled()) {
			headerFormat = new MessageFormat("sqlShark " + SSUILabels.label15);
			footerFormat = new MessageFormat("sqlShark " + SSUILabels.label15);
		}
		
		// print table
		try {
			// The arguments request the print dialog, no preset attributes and interactive
			// printing.
			table.print(JTable.PrintMode.FIT_WIDTH, headerFormat, footerFormat, true, null, true);
		}
		catch (Exception pe) {
			// Any exception from printing is shown to the user and logged at INFO level, and the
			// cursor is still reset afterwards.
			JOptionPane.showMessageDialog(owner, "Error occured during Printing, please check log file", "Print Error", JOptionPane.ERROR_MESSAGE);
			Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Error occured during Printing", pe);
		}
		
		owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
}
