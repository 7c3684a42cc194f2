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
	DatabaseInstance[] tables;
	private final boolean tableMode;

	public TimingPieChartPanel(MainFrame owner, LayoutManager layout, boolean tableMode) {
		super(layout);
		this.dataset = new DefaultPieDataset();
		this.chart = ChartFactory.createPieChart("", dataset, true, true, false);
		this.tables = null;
		this.tableMode = tableMode;
	}
	
	/**
	 * Adds the task's duration to the matching chart sections
	 */
	@Override
	public final void onRecord(TaskInfo task) {
		// In table mode sections are keyed by instance; otherwise they are keyed by the connection
		// name on the other side of the task.
		if (tableMode) {
			for (int i = 0; i < tables.length; i ++) {
				// A task matches an instance when its host and database equal the instance's, or
				// its name and target database do; case is ignored.
				if ((task.getSourceIp().equalsIgnoreCase(tables[i].serverIp) && 
						task.getSourcePort().equalsIgnoreCase(tables[i].port)) || 
						(task.getDestIp().equalsIgnoreCase(tables[i].serverIp) && 
								task.getDestPort().equalsIgnoreCase(tables[i].port))) {
					// For example, name "orders" with no alias and database "shop" gives
					// "orders@shop".
					String title = tables[i].server + "@" +
						(tables[i].dbOrInstance != null ? tables[i].dbOrInstance : tables[i].port);
					long duration;
					// Pending tasks have no end time yet, so they add zero.
					if (!task.isOrphan()) {
						duration = task.getEndTime().getTime() - 
							task.getStartTime().getTime();
					} else {
						duration = (long) 0;
					}
					long prevValue;
					try {
						// An absent key throws UnknownKeyException, so the first task for a
						// section starts from zero.
						prevValue = dataset.getValue(title).longValue();
					} catch (UnknownKeyException x) {
						prevValue = (long) 0;
					}
					dataset.setValue(title, (long) (prevValue + duration));
				}
			}
		} else {
			// Every matching instance adds the duration, so a task that matches two instances
			// counts in two sections.
			for (int i = 0; i < tables.length; i ++) {
				String connectionName = null;
				if (task.getSourceIp().equalsIgnoreCase(tables[i].serverIp) && 
						task.getSourcePort().equalsIgnoreCase(tables[i].port)) {
					// A host match keys the section by task name, and a name match keys it by
					// host.
					connectionName = task.getDestIp();
				} else if ((task.getDestIp().equalsIgnoreCase(tables[i].serverIp) && 
								task.getDestPort().equalsIgnoreCase(tables[i].port))) {
					connectionName = task.getSourceIp();
				} else {
					continue;
				}
				long duration;
				if (!task.isOrphan()) {
					duration = task.getEndTime().getTime() -
						task.getStartTime().getTime();
				} else {
					duration = (long) 0;
				}
				long prevValue;
				try {
					prevValue = dataset.getValue(connectionName).longValue();
				} catch (UnknownKeyException x) {
					prevValue = (long) 0;
				}
				dataset.setValue(connectionName, (long) (prevValue + duration));
			}
		}
	}

	/**
	 * Clears the chart and sets the monitored tables
	 */
	static void reset(TimingPieChartPanel panel, DatabaseInstance[] tables) {
		panel.dataset.clear();
		panel.tables = tables;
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
		((PiePlot) panel.chart.getPlot()).getLabelDistributor().distributeLabels(300.0, 5.0);
		chartPanel.setOpaque(false);
		panel.add(chartPanel);
		return panel;
	}
}
