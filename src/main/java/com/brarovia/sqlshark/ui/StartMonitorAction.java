/*
 * Starts capture after the user picks a network card and instances in the NIC dialog. The network
 * cards are fetched first, then the registered instances. If the instance query throws
 * SQLException, it is logged and showNicDialog is never called, but the empty-selection check
 * still ends the action. Local and distributed modes differ only in order: distributed calls
 * prepareDistributed before openInstances, while local opens the instances first. Both return
 * without starting when openInstances returns false. Only a successful start shows the busy
 * indicator and the status text with the card, enables stop and pause, and disables start, print,
 * save and unregister.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTabbedPane;

import com.brarovia.sqlshark.framework.CaptureFramework;
import com.brarovia.sqlshark.framework.DatabaseInstance;
import com.brarovia.sqlshark.framework.NetworkCard;

final class StartMonitorAction extends AbstractAction {

	private MainFrame owner;
	private JTabbedPane tabbedPane;
	private List closeButtons;
	private List instanceTabs;

	StartMonitorAction(MainFrame owner, String text, Icon icon, JTabbedPane tabbedPane, List closeButtons, List instanceTabs) {
		super(text, icon);
		this.owner = owner;
		this.tabbedPane = tabbedPane;
		this.closeButtons = closeButtons;
		this.instanceTabs = instanceTabs;
	}

	public final void actionPerformed(ActionEvent e) {
		
		NicSelectionDialog dialog = new NicSelectionDialog(owner, owner.application);
		try {
			dialog.showNicDialog(owner.application.connection.getNetworkCards(), CaptureFramework.getDatabaseInstances().toArray(new DatabaseInstance[0]));
		}
		catch (SQLException sqle) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Exception detected while getting database instances ", sqle);
		}
		
		// exit if no instance was selected
		if (dialog.instanceList.isSelectionEmpty()) {
			return;
		}

		NetworkCard card = (NetworkCard) dialog.nicCombo.getSelectedItem();
		
		if (!owner.application.context.isDistributed()) {

			if (!owner.openInstances(card, dialog, tabbedPane, closeButtons, instanceTabs)) {
				return;
			}
			
			owner.application.context.startLocal();
		}
		else {
			
			owner.application.context.prepareDistributed();
			
			if (!owner.openInstances(card, dialog, tabbedPane, closeButtons, instanceTabs)) {
				return;
			}
			
			owner.application.context.startDistributed();
		}

		// start updating status bar with busy indicator and relevant info
		owner.busyLabel.setVisible(true);
		owner.busyLabel.setBusy(true);
		
		// The card is turned into text by its toString.
		owner.statusLabel.setText(SSUILabels.action_monitoring_started + " " + card);
		owner.statusLabel.setVisible(true);

		// update menu item states
		owner.stopMonitorAction.setEnabled(true);
		owner.startMonitorAction.setEnabled(false);
		owner.printAction.setEnabled(false);
		owner.saveAction.setEnabled(false);
		owner.pauseAction.setEnabled(true);
		
		owner.unregisterAction.setEnabled(false);
	}
}
