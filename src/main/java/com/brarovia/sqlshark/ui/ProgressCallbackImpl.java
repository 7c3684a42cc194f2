package com.brarovia.sqlshark.ui;

import javax.swing.JProgressBar;

import org.jdesktop.swingx.JXLabel;

import com.brarovia.sqlshark.framework.EndpointHandler;

final class ProgressCallbackImpl implements EndpointHandler{

	private JXLabel label;
	private JProgressBar progressBar;
	
	ProgressCallbackImpl(JXLabel label, JProgressBar progressBar){
		this.label = label;
		this.progressBar = progressBar;
	}
	
	@Override
	public final void handleEndpoint(String targetTag, int percent) {
		// The leading space keeps the tag off the label edge.
		label.setText(" " + targetTag);
		// percent is an increment added to the current value, not an absolute position.
		progressBar.setValue(progressBar.getValue()+percent);
	}
}
