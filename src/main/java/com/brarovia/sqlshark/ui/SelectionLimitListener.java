package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Closes the dialog only when 1 to maxSelection instances are selected; otherwise it shows an error
 * and the dialog stays open.
 */
final class SelectionLimitListener implements ActionListener {
	
	private int maxSelection;
	private NicSelectionDialog dialog;
	
	SelectionLimitListener(NicSelectionDialog dialog, int maxSelection){
		this.dialog = dialog;
		this.maxSelection = maxSelection;
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt) {
    	Object[] selected;
    	if ((selected=dialog.instanceList.getSelectedValues()).length == 0){
    		JOptionPane.showMessageDialog(dialog, 
    				SSUILabels.nic_data_invalid1, 
    				SSUILabels.nic_data_invalid2,
    				JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	else if (selected.length > maxSelection){
    		// With maxSelection 2 the text reads nic_data_invalid3 + " 2 " + nic_data_invalid4.
    		JOptionPane.showMessageDialog(dialog, 
    				SSUILabels.nic_data_invalid3 + " " + maxSelection + " " + SSUILabels.nic_data_invalid4, 
    				SSUILabels.nic_data_invalid2,
    				JOptionPane.ERROR_MESSAGE);
    		return;
    	}
		
		dialog.dispose();
	}

}
