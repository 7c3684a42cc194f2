/*
 * Progress callback that writes each message to a label and moves a progress bar forward.
 */
package com.brarovia.sqlshark.ui;

import javax.swing.JProgressBar;

import org.jdesktop.swingx.JXLabel;

import com.brarovia.sqlshark.framework.ProgressCallback;

final class ProgressCallbackImpl implements ProgressCallback{

	private JXLabel label;
	private JProgressBar progressBar;
	
	ProgressCallbackImpl(JXLabel label, JProgressBar progressBar){
		this.label = label;
		this.progressBar = progressBar;
	}
	
	@Override
	public final void onProgress(String message, int percent) {
		// The leading space keeps the message off the label edge.
		label.setText(" " + message);
		// percent is added to the bar's current value, so it is a step, not a level; steps of 20
		// then 30 leave the bar at 50.
		progressBar.setValue(progressBar.getValue()+percent);
	}
}
