package com.brarovia.sqlshark.ui;

import com.brarovia.sqlshark.framework.TaskInfo;

/**
 * Receives the task records passed to the realtime table model.
 * Implemented by viewers such as the pie chart panel.
 */
interface RecordListener {

	/**
	 * Called for each recorded task.
	 */
	public abstract void onRecord(TaskInfo task);
	
}
