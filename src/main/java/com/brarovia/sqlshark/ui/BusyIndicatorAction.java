/*
 * Handles a switch between instance and port connection modes on InstanceFormPanel by enabling the
 * matching input. It then builds a modal, borderless busy dialog with a spinning label, centered
 * over the parent dialog, and queues it for display.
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

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXPanel;

final class BusyIndicatorAction implements ActionListener {
	final InstanceFormPanel instanceForm;
	private JDialog parentDialog;

	BusyIndicatorAction(InstanceFormPanel form, JDialog parent) {
		this.instanceForm = form;
		parentDialog=parent;
	}

	public final void actionPerformed(ActionEvent e) {
		// The two inputs exclude each other: the port field is usable only while the instance
		// radio is unselected, and the combo only while it is selected.
		instanceForm.portField.setEnabled(!instanceForm.instanceRadio.isSelected());
		instanceForm.instanceCombo.setEnabled(instanceForm.instanceRadio.isSelected());
		
		JDialog dlg=new JDialog(parentDialog, true);
				
		// The dialog has no decorations and ignores the close button, so the user cannot dismiss
		// it.
		dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dlg.setUndecorated(true);
		JXPanel contentPanel=new JXPanel();
		contentPanel.setBorder(BorderFactory.createLineBorder(new Color(0xfb950b)));
				
		JXPanel busyPanel=new JXPanel(new FlowLayout(FlowLayout.LEFT));
		JXBusyLabel busyLabel=new JXBusyLabel(new Dimension(20,20));
		
		busyLabel.getBusyPainter().setHighlightColor(new Color(0xfb950b));
		busyLabel.setForeground(Color.BLUE);
		busyLabel.setBusy(true);
				
		busyPanel.add(busyLabel);
		contentPanel.add(busyPanel);
		
		dlg.setContentPane(contentPanel);
		dlg.pack();
		dlg.setLocationRelativeTo(parentDialog);
		
		// Queuing hands the dialog to ShowDialogRunnable after this handler returns.
		SwingUtilities.invokeLater(new ShowDialogRunnable(this, dlg));
	}
}
