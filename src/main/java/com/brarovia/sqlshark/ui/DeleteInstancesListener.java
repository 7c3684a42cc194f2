/*
 * Deletes every instance selected in the list through CaptureFramework, shows one error box if any
 * deletion failed, and then closes the dialog.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jdesktop.swingx.JXList;

import com.brarovia.sqlshark.framework.DatabaseInstance;
import com.brarovia.sqlshark.framework.CaptureFramework;

final class DeleteInstancesListener implements ActionListener {

	private JXList list;
	private EscapeDialog dialog;
	
	DeleteInstancesListener(EscapeDialog dialog, JXList list) {
		this.dialog = dialog;
		this.list = list;
	}
	
	public void actionPerformed(ActionEvent e) {
		boolean failed = false;
		// Each selected value is cast to DatabaseInstance, so the list must hold only such
		// objects.
		Object[] components = list.getSelectedValues();
		
		for (int i = 0; i < components.length; i++) {
			// A failed deletion is logged and the loop moves on, so one bad entry does not stop
			// the others from being deleted.
			try {
				CaptureFramework.deleteInstance((DatabaseInstance) components[i]);							
			} catch (SQLException e1) {
				failed = true;
				Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, //$NON-NLS-1$
						"Exception detected while deleting databaseInstance " + //$NON-NLS-1$
						components[i]);
			} 
		}
		// The dialog is disposed whether or not a deletion failed.
		if (failed) {
			JOptionPane.showMessageDialog(dialog,
					SSUILabels.aed_data_invalid5, SSUILabels.aed_data_invalid6,
					JOptionPane.ERROR_MESSAGE);
		}
		
		dialog.dispose();
	}	
}
