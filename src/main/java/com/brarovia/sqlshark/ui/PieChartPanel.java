/*
 * Pie chart of traffic in megabytes, fed one task record at a time through onRecord. setTargets
 * empties the dataset and sets the database instances to match against. onRecord must not run
 * before setTargets, since targets starts null and both loops read its length. With perDatabase
 * set, slices are keyed by target instance; otherwise they are keyed by the peer IP talking to a
 * target. buildPanel lays out a title above the chart and installs a tooltip generator showing
 * each slice's megabyte total.
 */
package com.brarovia.sqlshark.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.UnknownKeyException;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.RectangleInsets;

import com.brarovia.sqlshark.framework.DatabaseInstance;
import com.brarovia.sqlshark.framework.TaskInfo;

final class PieChartPanel extends JXPanel implements RecordListener {

	DefaultPieDataset dataset;
	JFreeChart chart;
	private final boolean perDatabase;
	DatabaseInstance targets[];
	
	public PieChartPanel(MainFrame owner, LayoutManager layout, boolean perDatabase){
		
		super(layout);
		
		this.dataset = new DefaultPieDataset();
		this.chart = ChartFactory.createPieChart("", dataset, true, true, false);
		this.targets = null;
		
		this.perDatabase = perDatabase;

	}
	
	@Override
	public final void onRecord(TaskInfo task){
		
		if (perDatabase){
			
			for(int i=0; i<targets.length; i++){
				// A task counts for a target when either end of the connection, IP and port
				// together, matches it case-insensitively.
				if((task.getSourceIp().equalsIgnoreCase(targets[i].serverIp) && task.getSourcePort().equalsIgnoreCase(targets[i].port))
				|| (task.getDestIp().equalsIgnoreCase(targets[i].serverIp) && task.getDestPort().equalsIgnoreCase(targets[i].port))){
					
					// Key example: server db1 with a null dbOrInstance and port 1433 gives
					// db1@1433.
					String key = targets[i].server + "@" + (targets[i].dbOrInstance != null ? targets[i].dbOrInstance : targets[i].port);
					// Sent plus received bytes as megabytes; 3145728 bytes gives 3.0.
					float mb = (float)(task.getBytesSent() + task.getBytesReceived())/(1024*1024);
					float existing = 0.0f;
					// getValue throws UnknownKeyException for a key not yet in the dataset, so a
					// new slice starts from zero.
					try{
						existing = dataset.getValue(key).floatValue();
					}catch(UnknownKeyException keyEx){ }
					dataset.setValue(key, existing+mb);
				}
			}
		}
		else{
			
			for(int i=0; i<targets.length; i++){
				String key;
				// When the target is the source, the slice is keyed by the destination IP, and
				// when it is the destination, by the source IP.
				if(task.getSourceIp().equalsIgnoreCase(targets[i].serverIp) && task.getSourcePort().equalsIgnoreCase(targets[i].port)){
					key = task.getDestIp();
				}
				else if(task.getDestIp().equalsIgnoreCase(targets[i].serverIp) && task.getDestPort().equalsIgnoreCase(targets[i].port)){
					key = task.getSourceIp();
				}
				else continue;
				
				float mb = (float)(task.getBytesSent() + task.getBytesReceived())/(1024*1024);
				float existing = 0.0f;
				try{
					existing = dataset.getValue(key).floatValue();
				}catch(UnknownKeyException keyEx){ }
				dataset.setValue(key, existing+mb);
			}
		}
		
	}
	
	void setTargets(DatabaseInstance targets[]){
		// Clearing here drops the slices of the previous target set before the new targets take
		// effect.
		dataset.clear();
		this.targets = targets;
	}
	
	JXPanel buildPanel(){
		
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JXLabel title = new JXLabel(SSUILabels.label7, JXLabel.CENTER);
		title.setOpaque(false);
		add(title, BorderLayout.NORTH);
		
		ChartPanel chartPanel = new ChartPanel(chart, 325, 300, 100, 100, 325, 300, true, true, true, true, true, true);
		chart.setPadding(new RectangleInsets(0.0, 0.0, 0.0, 0.0));
		chart.setBorderVisible(true);
		chart.getLegend().setBorder(0.0, 0.0, 0.0, 0.0);
		chart.getLegend().setItemFont(chart.getLegend().getItemFont().deriveFont(9.0f));
		
		PiePlot plot = (PiePlot)chart.getPlot();
		plot.setNoDataMessage(SSUILabels.label6);
		plot.setNoDataMessagePaint(Color.RED);
		// Section labels show only the percentage ({2}) of each slice.
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{2}"));
		plot.setLabelBackgroundPaint(new Color(220, 220, 220));
		plot.setLabelFont(plot.getLabelFont().deriveFont(9.0f));
		plot.setToolTipGenerator(new PieTooltipGenerator(this));
		plot.setSimpleLabels(true);
		plot.getLabelDistributor().distributeLabels(300.0, 5.0);
		
		chartPanel.setOpaque(false);
		add(chartPanel);
		return this;
	}
}
