package com.brarovia.sqlshark.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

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

/**
 * 
 * Pie chart panel representing statement timing distribution
 * 
 */
final class TimingPieChartPanel extends JXPanel implements RecordListener {
	/**
	 * Maps each section key to its accumulated milliseconds; reset clears it.
	 */
	DefaultPieDataset dataset;
	JFreeChart chart;
	/**
	 * Null until reset supplies the monitored instances, and onRecord iterates it, so reset must
	 * run before the first record.
	 */
	DatabaseInstance[] targets;
	private final boolean perDatabase;

	public TimingPieChartPanel(MainFrame owner, LayoutManager layout, boolean perDatabase) {
		super(layout);
		this.dataset = new DefaultPieDataset();
		this.chart = ChartFactory.createPieChart("", dataset, true, true, false);
		this.targets = null;
		this.perDatabase = perDatabase;
	}
	
	/**
	 * Adds the task's duration to the matching chart sections
	 */
	@Override
	public final void onRecord(TaskInfo task) {
		// Per database, sections are keyed by instance; otherwise they are keyed by the address on
		// the other side of the task.
		if (perDatabase) {
			for (int i = 0; i < targets.length; i ++) {
				// A task matches an instance when its source address and port equal the instance's,
				// or its destination address and port do; case is ignored.
				if ((task.getSourceIp().equalsIgnoreCase(targets[i].serverIp) && 
						task.getSourcePort().equalsIgnoreCase(targets[i].port)) || 
						(task.getDestIp().equalsIgnoreCase(targets[i].serverIp) && 
								task.getDestPort().equalsIgnoreCase(targets[i].port))) {
					// For example, server "db1" with no instance name and port 1433 gives
					// "db1@1433".
					String title = targets[i].server + "@" +
						(targets[i].dbOrInstance != null ? targets[i].dbOrInstance : targets[i].port);
					long duration;
					// Pending tasks have no end time yet, so they add zero.
					if (!task.isOrphan()) {
						duration = task.getEndTime().getTime() - 
							task.getStartTime().getTime();
					} else {
						duration = 0;
					}
					long prevValue;
					try {
						// An absent key throws UnknownKeyException, so the first task for a
						// section starts from zero.
						prevValue = dataset.getValue(title).longValue();
					} catch (UnknownKeyException x) {
						prevValue = 0;
					}
					dataset.setValue(title, prevValue + duration);
				}
			}
		} else {
			// Every matching instance adds the duration, so a task that matches two instances
			// counts in two sections.
			for (int i = 0; i < targets.length; i ++) {
				String connectionName = null;
				if (task.getSourceIp().equalsIgnoreCase(targets[i].serverIp) && 
						task.getSourcePort().equalsIgnoreCase(targets[i].port)) {
					// A source match keys the section by the destination address, and a destination
					// match keys it by the source address.
					connectionName = task.getDestIp();
				} else if ((task.getDestIp().equalsIgnoreCase(targets[i].serverIp) && 
								task.getDestPort().equalsIgnoreCase(targets[i].port))) {
					connectionName = task.getSourceIp();
				} else {
					continue;
				}
				long duration;
				if (!task.isOrphan()) {
					duration = task.getEndTime().getTime() -
						task.getStartTime().getTime();
				} else {
					duration = 0;
				}
				long prevValue;
				try {
					prevValue = dataset.getValue(connectionName).longValue();
				} catch (UnknownKeyException x) {
					prevValue = 0;
				}
				dataset.setValue(connectionName, prevValue + duration);
			}
		}
	}

	/**
	 * Clears the chart and sets the monitored targets
	 */
	static void reset(TimingPieChartPanel panel, DatabaseInstance[] targets) {
		panel.dataset.clear();
		panel.targets = targets;
	}

	/**
	 * Lays out the title label and the chart
	 */
	static JXPanel initPanel(TimingPieChartPanel panel) {
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JXLabel label = new JXLabel(SSUILabels.label8, SwingConstants.CENTER);
		label.setOpaque(false);
		panel.add(label, BorderLayout.NORTH);
		ChartPanel chartPanel = new ChartPanel(panel.chart, 325, 300, 100, 100, 325, 300, 
				true, true, true, true, true, true);
		panel.chart.setPadding(new RectangleInsets(0.0, 0.0, 0.0, 0.0));
		panel.chart.setBorderVisible(true);
		panel.chart.getLegend().setBorder(0.0, 0.0, 0.0, 0.0);
		panel.chart.getLegend().setItemFont(panel.chart.getLegend().getItemFont().deriveFont(9.0f));
		PiePlot plot = (PiePlot) panel.chart.getPlot();
		plot.setNoDataMessage(SSUILabels.label6);
		plot.setNoDataMessagePaint(Color.RED);
		// "{2}" labels each section with its percentage of the total.
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{2}"));
		plot.setLabelBackgroundPaint(new Color(220, 220, 220));
		plot.setLabelFont(plot.getLabelFont().deriveFont(9.0f));
		// Tooltips show the section's milliseconds as hh:mm:ss.mmm.
		plot.setToolTipGenerator(new TimingTooltipGenerator(panel));
		plot.setSimpleLabels(true);
		plot.getLabelDistributor().distributeLabels(300.0, 5.0);
		chartPanel.setOpaque(false);
		panel.add(chartPanel);
		return panel;
	}
}
