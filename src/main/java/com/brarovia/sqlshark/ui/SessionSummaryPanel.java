/*
 * Panel summarising a capture session, with its text mirrored line by line in lines. setTargets
 * must run first: it clears lines, and buildPanel reads targets[0] when multipleTargets is false.
 * setStartTime and setEndTime then append timestamp lines after the targets line. buildPanel adds
 * rows for the targets, an optional detail, and the start and end times.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;

import com.brarovia.sqlshark.framework.DatabaseInstance;

/**
 * Summary of a capture session: targets, an optional detail line, start and end time. The same
 * facts are also kept as plain text in lines, which getLines returns.
 */
final class SessionSummaryPanel extends JXPanel {
	
	/**
	 * When false, buildPanel adds a detail row and line taken from the first target.
	 */
	final boolean multipleTargets;
	/**
	 * Index 0 holds the targets line, and for a single target index 1 holds the detail line once
	 * buildPanel has run.
	 */
	List<String> lines;
	Date startTime;
	JXLabel endLabel;
	JXLabel startLabel;
	DatabaseInstance targets[];
	JList<String> list;
	JScrollPane scrollPane;
	/**
	 * Comma-joined target keys, rebuilt on each setTargets call.
	 */
	String summary;
	
	public SessionSummaryPanel(MainFrame owner, LayoutManager layout, boolean multipleTargets){
		
		super(layout);
		
		this.lines = new ArrayList<String>();
		this.startTime = null;
		this.endLabel = new JXLabel(SSUILabels.label14, JXLabel.LEFT);
		this.startLabel = new JXLabel("", JXLabel.LEFT);
		this.targets = null;
		this.list = new JList<String>();
		this.scrollPane = new JScrollPane(this.list);
		this.summary = "";
		
		this.multipleTargets = multipleTargets;
		
	}
	
	final String[] getLines(){
		return lines.toArray(new String[0]);
	}
	
	void setEndTime(Date endTime){
		// Appended after the existing lines; calling this twice adds two end lines.
		endLabel.setText(endTime.toString());
		lines.add(SSUILabels.label13 + endTime.toString());
	}
	
	/**
	 * Clears lines, so lines added earlier are lost; call this before setStartTime. Needs at
	 * least one target: an empty array makes the substring call throw
	 * StringIndexOutOfBoundsException.
	 */
	void setTargets(DatabaseInstance targets[]){
		
		lines.clear();
		summary = "";
		this.targets = targets;
		
		String entries[] = new String[targets.length];
		for(int i=0; i<targets.length; i++){
			// Two targets, a with port 1433 and b with instance inst, build summary a@1433,b@inst,
			// before the last comma is cut.
			entries[i] = targets[i].server + "@" + (targets[i].dbOrInstance != null ? targets[i].dbOrInstance : targets[i].port);
			summary = summary + entries[i] + ",";
		}
		// drop the trailing separator
		summary = summary.substring(0, summary.length()-1);
		// Inserting at index 0 equals an append here, because lines was just cleared.
		lines.add(0, SSUILabels.label10 + ": " + summary);
		
		list.setListData(entries);
		list.setEnabled(false);
		// Shows one row; the rest are reached through the scroll pane.
		list.setVisibleRowCount(1);
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		scrollPane.setOpaque(false);
		list.setOpaque(false);
	}
	
	void setStartTime(Date startTime){
		this.startTime = startTime;
		startLabel.setText(startTime.toString());
		// Resets the end label to its placeholder, so an end time from an earlier run is no longer
		// shown.
		endLabel.setText(SSUILabels.label14);
		lines.add(SSUILabels.label12 + this.startTime.toString());
	}
	
	JXPanel buildPanel(){
		
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JXPanel targetsPane = new JXPanel(new FlowLayout(FlowLayout.LEFT));
		JXLabel targetsLabel = new JXLabel(SSUILabels.label10, JXLabel.LEFT);
		targetsLabel.setFont(targetsLabel.getFont().deriveFont(Font.BOLD));
		targetsPane.add(targetsLabel);
		targetsPane.add(scrollPane);
		targetsPane.setOpaque(false);
		add(targetsPane);
		
		if (!multipleTargets){
			JXPanel detailPane = new JXPanel(new FlowLayout(FlowLayout.LEFT));
			JXLabel detailLabel = new JXLabel(SSUILabels.label11, JXLabel.LEFT);
			// Fails unless setTargets ran first with a non-empty array.
			JTextField detailField = new JTextField(targets[0].description);
			detailLabel.setOpaque(false);
			detailLabel.setFont(detailLabel.getFont().deriveFont(Font.BOLD));
			detailField.setOpaque(false);
			detailField.setEditable(false);
			detailField.setBorder(BorderFactory.createEmptyBorder());
			detailPane.add(detailLabel);
			detailPane.add(detailField);
			add(detailPane);
			detailPane.setOpaque(false);
			// Index 1 places the detail right after the targets line; any start or end lines added
			// earlier shift down by one.
			lines.add(1, SSUILabels.label11 + ": " + targets[0].description);
		}
		
		JXPanel startPane = new JXPanel(new FlowLayout(FlowLayout.LEFT));
		JXLabel startTitle = new JXLabel(SSUILabels.label12, JXLabel.LEFT);
		startTitle.setFont(startTitle.getFont().deriveFont(Font.BOLD));
		startTitle.setOpaque(false);
		startLabel.setOpaque(false);
		startPane.add(startTitle);
		startPane.add(startLabel);
		add(startPane);
		startPane.setOpaque(false);
		
		JXPanel endPane = new JXPanel(new FlowLayout(FlowLayout.LEFT));
		JXLabel endTitle = new JXLabel(SSUILabels.label13, JXLabel.LEFT);
		endTitle.setFont(endTitle.getFont().deriveFont(Font.BOLD));
		endTitle.setOpaque(false);
		endLabel.setOpaque(false);
		endPane.add(endTitle);
		endPane.add(endLabel);
		add(endPane);
		endPane.setOpaque(false);
		
		return this;
	}
}
