/*
 * Shows a message label listing the server versions seen, adding each version name once. Ids 0, 1
 * and 2 map to the three version names, and any other id maps to the fourth.
 */
package com.brarovia.sqlshark.ui;

import com.brarovia.sqlshark.framework.TaskInfo;

final class UpdateStatusTask implements Runnable {
	
	private RealtimeTableModel rtm;
	private TaskInfo instance;
	
	UpdateStatusTask(RealtimeTableModel rtm, TaskInfo instance) {
		this.rtm = rtm;
		this.instance = instance;
	}
	
	public final void run() {
		if (!rtm.owner.messageLabel.isVisible()) {
			rtm.owner.messageLabel.setVisible(true);
		}

		String text = rtm.owner.messageLabel.getText();
		// For example, ids 1, 0, 1 give "label57 name1", then " and name0" is appended, and the
		// repeated 1 is ignored.
		if (text.length() > 0) {
			// Each id is recorded when its name is shown, so no name is appended twice.
			if (!rtm.reportedVersionIds.contains(instance.getId())) {
				rtm.reportedVersionIds.add(instance.getId());
				rtm.owner.messageLabel.setText(
						text + " and " + 
						((instance.getId() == 0) ? "SQL Server 2000": 
						((instance.getId() == 1) ? "SQL Server 2005":
						((instance.getId() == 2)? "SQL Server 2008" :"Sybase"))));
			}
		}
		else {
			// The first id is recorded here, so the check above skips it later.
			rtm.reportedVersionIds.add(instance.getId());
			rtm.owner.messageLabel.setText(
					SSUILabels.label57 + " " + 
					((instance.getId() == 0) ? "SQL Server 2000": 
					((instance.getId() == 1) ? "SQL Server 2005" :
					((instance.getId() == 2)? "SQL Server 2008" :"Sybase"))));
		}				
	}
}
