/*
 * Opens a dialog that lists every registered database instance, with Delete and Cancel buttons.
 * Cancel is handled by CloseDialogListener. Delete passes the dialog and the list to
 * DeleteInstancesListener, which works on the user's selection.
 */
package com.brarovia.sqlshark.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.JXPanel;

import com.brarovia.sqlshark.framework.CaptureFramework;
import com.brarovia.sqlshark.framework.DatabaseInstance;

final class DeleteInstanceAction extends AbstractAction {
	private MainFrame owner;

	DeleteInstanceAction(MainFrame frame, String msg, Icon icon) {
		super(msg, icon);
		owner = frame;
	}

	public final void actionPerformed(ActionEvent e) {
		EscapeDialog dlg = new EscapeDialog(owner, owner.application);
		try {
			// Converting to an array gives JXList a fixed snapshot, so instances registered later
			// are not shown until the dialog is opened again.
			DatabaseInstance[] instances = CaptureFramework.getDatabaseInstances()
					.toArray(new DatabaseInstance[0]);

			dlg.setTitle(SSUILabels.ded_label2);
			dlg.setResizable(false);
			dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			JXPanel contentPanel = new JXPanel(new BorderLayout());
			contentPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12,
					12));

			JXPanel panel = new JXPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
			JXList list = new JXList(instances);

			// If there are more than five instances, the list scrolls inside its JScrollPane
			// instead of making the non-resizable dialog grow.
			list.setVisibleRowCount(5);

			JScrollPane scrolledList = new JScrollPane(list);
			JXLabel label = new JXLabel(SSUILabels.ded_label1, JLabel.LEFT);

			panel.add(label);
			panel.add(scrolledList);

			JPanel b=new JPanel();
			b.setLayout(new FlowLayout(FlowLayout.CENTER));
			JButton btnDelete = new JButton(SSUILabels.dlg_delete);
			JButton cancel = new JButton(SSUILabels.dlg_cancel);
			b.add(btnDelete);
			b.add(cancel);
			
			cancel.addActionListener(new CloseDialogListener(dlg));
			// The listener receives the list itself, not a copy of its selection, so it reads
			// whatever the user has selected at the moment Delete is clicked.
			btnDelete.addActionListener(new DeleteInstancesListener(dlg, list));

			contentPanel.add(panel, BorderLayout.NORTH);
			contentPanel.add(b, BorderLayout.SOUTH);
			dlg.setContentPane(contentPanel);
			dlg.pack();
			// The dialog is built with owner as its parent, so this centers it over the main
			// frame.
			dlg.setLocationRelativeTo(dlg.getParent());
			dlg.setVisible(true);
		} catch (SQLException sqle) {
			// If the instance lookup fails, the error is only logged and no dialog appears.
			Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO,
					"Exception detected while getting database instances ", sqle);
		}
	}
}
