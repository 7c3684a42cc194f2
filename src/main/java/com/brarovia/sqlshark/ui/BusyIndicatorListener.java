/*
 * Responds to the instance/port radio choice on a SqlServerInstancePage. It first flips which of
 * the port field and the instance combo is enabled, then builds a small undecorated modal dialog
 * holding a spinning busy label.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXPanel;

final class BusyIndicatorListener implements ActionListener {

	private JDialog parentDialog;
	final SqlServerInstancePage page;

	BusyIndicatorListener(SqlServerInstancePage owner, JDialog parent) {
		this.page = owner;
		this.parentDialog = parent;
	}

	@SuppressWarnings("serial")
	public final void actionPerformed(ActionEvent e) {
		// The port field and the instance combo are always set to opposite enabled states, both
		// keyed on the instance radio.
		this.page.portField.setEnabled(!this.page.instanceRadio.isSelected());
		this.page.instanceComboBox.setEnabled(this.page.instanceRadio
				.isSelected());

		// DRAW modal dialog

		final JDialog modalDialog = new JDialog(this.parentDialog,true);
		// The user cannot close the busy dialog from the window frame, so it stays up until code
		// elsewhere disposes it.
		modalDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		modalDialog.setUndecorated(true);

		JXPanel dialogTopPanel = new JXPanel();

		Border lineBorder = BorderFactory
				.createLineBorder(new Color(0xFB950B));

		dialogTopPanel.setBorder(lineBorder);

		JXPanel busyPanel = new JXPanel(new FlowLayout(FlowLayout.LEFT));

		final JXBusyLabel busyLabel = new JXBusyLabel(new Dimension(20, 20));

		busyLabel.getBusyPainter().setHighlightColor(new Color(0xFB950B));
		busyLabel.setForeground(Color.BLUE);

		busyLabel.setBusy(true);

		busyPanel.add(busyLabel);

		dialogTopPanel.add(busyPanel);

		modalDialog.setContentPane(dialogTopPanel);
		// pack runs before setLocationRelativeTo so the dialog is centred on the parent using its
		// real size.
		modalDialog.pack();
		modalDialog.setLocationRelativeTo(this.parentDialog);

		
		// Showing a modal dialog blocks, so display is deferred through ShowDialogTask on the
		// event queue and this handler returns first.
		SwingUtilities.invokeLater(new ShowDialogTask(this,modalDialog));

		

	}

}
