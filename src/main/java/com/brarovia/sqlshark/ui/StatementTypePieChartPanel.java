/*
 * Pie chart that counts monitored statements by kind, fed one record at a time through onRecord.
 * reset must run before the first record, because onRecord walks targets, which starts out null;
 * reset also empties the dataset and all counters. initPanel lays out a title and the chart made
 * in the constructor, which draws straight from the dataset, so every setValue changes the pie.
 * The perDatabase flag, fixed at construction, chooses whether sections are grouped by monitored
 * instance or by the address on the other side of each record.
 */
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
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.RectangleInsets;

import com.brarovia.sqlshark.framework.DatabaseInstance;
import com.brarovia.sqlshark.framework.TaskInfo;

/**
 * 
 * Pie chart panel representing statement type distribution
 * 
 */
final class StatementTypePieChartPanel extends JXPanel implements RecordListener {
	/**
	 * Sections keyed as kind plus a bracketed name, each holding an integer count.
	 */
	DefaultPieDataset dataset;
	JFreeChart chart;
	/**
	 * Instances that records are matched against; null until reset is called.
	 */
	DatabaseInstance[] targets;
	/**
	 * Counts are per statement type across all sections; each dataset value counts the records of
	 * its own section.
	 */
	int selectCount = 0;
	int insertCount = 0;
	int updateCount = 0;
	int deleteCount = 0;
	int otherCount = 0;
	private int spCount = 0;
	/**
	 * True groups sections by monitored instance, false groups them by the other side's address.
	 */
	private final boolean perDatabase;

	public StatementTypePieChartPanel(MainFrame owner, LayoutManager layout, boolean perDatabase) {
		super(layout);
		this.dataset = new DefaultPieDataset();
		// Empty title, with legend and tooltips but no URLs, built on the dataset so that dataset
		// changes redraw the chart.
		this.chart = ChartFactory.createPieChart("", dataset, true, true, false);
		this.targets = null;
		this.perDatabase = perDatabase;
	}
	
	/**
	 * Counts the task's statement type for the matching chart sections
	 */
	@Override
	public final void onRecord(TaskInfo task) {
		// Section keys join the type prefix and instance title, e.g. "Select {db1@1433}".
		if (perDatabase) {
			// A record that matches several targets is counted once for each of them, so the
			// counters can exceed the number of records.
			for (int i = 0; i < targets.length; i ++) {
				// A task matches when its source address and port, or its destination address and
				// port, equal the target's, ignoring case. A target whose address or port is null
				// never matches.
				if ((task.getSourceIp().equalsIgnoreCase(targets[i].serverIp) && 
						task.getSourcePort().equalsIgnoreCase(targets[i].port)) || 
						(task.getDestIp().equalsIgnoreCase(targets[i].serverIp) && 
								task.getDestPort().equalsIgnoreCase(targets[i].port))) {
					// The instance name is preferred over the port, so server "db1" with instance
					// "SALES" gives "db1@SALES".
					String title = targets[i].server + "@" +
						(targets[i].dbOrInstance != null ? targets[i].dbOrInstance : targets[i].port);
					String pfx;
					// A null or empty statement counts as Other.
					if (task.getStatement() != null && task.getStatement().length() != 0) {
			            // Prefixes are tested in order on the upper-cased text, so "select ..."
			            // counts as Select, but text with leading spaces or a leading comment
			            // falls through to Other.
			            if (task.getStatement().toUpperCase().startsWith("SELECT")) {
			            	selectCount++;  
			            	pfx = "Select";
			            } else if (task.getStatement().toUpperCase().startsWith("UPDATE")) {
			            	updateCount++;
			                pfx = "Update";
			            } else if (task.getStatement().toUpperCase().startsWith("DELETE")) {
			            	deleteCount++;
			                pfx = "Delete";
			            } else if (task.getStatement().toUpperCase().startsWith("INSERT")) {
			            	insertCount++;
			            	pfx = "Insert";
			            } else if (task.getStatement().toUpperCase().startsWith("SP") || 
			            		task.getStatement().toUpperCase().startsWith("DBO.SP")) {
			            	spCount++;
			            	pfx = "SP";
			            } else {
			            	otherCount++;
			                pfx = "Other";
			            }
					} else {
						otherCount++;
			            pfx = "Other";
					}
		            // The section's previous value plus one, so each instance's section counts its own
		            // records.
		            String key = pfx + " {" + title + "}";
		            // getIndex guards the lookup of an unseen key: the first Select on "db1@1433"
		            // stores 1 and the second stores 2.
		            dataset.setValue(key, dataset.getIndex(key) >= 0 ? dataset.getValue(key).intValue() + 1 : 1);
				}
			}
		} else {
			// Matching and key choice follow the timing chart: a source match keys by the
			// destination address, a destination match keys by the source address.
			for (int i = 0; i < targets.length; i ++) {
				String connectionName = null;
				// The source side is tested first, so each target yields at most one key per
				// record.
				if (task.getSourceIp().equalsIgnoreCase(targets[i].serverIp) && 
						task.getSourcePort().equalsIgnoreCase(targets[i].port)) {
					connectionName = task.getDestIp();
				} else if ((task.getDestIp().equalsIgnoreCase(targets[i].serverIp) && 
								task.getDestPort().equalsIgnoreCase(targets[i].port))) {
					connectionName = task.getSourceIp();
				} else {
					continue;
				}
				String pfx;
				if (task.getStatement() != null && task.getStatement().length() != 0) {
					if (task.getStatement().toUpperCase().startsWith("SELECT")) {
		                selectCount++;
		                pfx = "Select";
		            } else if (task.getStatement().toUpperCase().startsWith("UPDATE")) {
		                updateCount++;  
		                pfx = "Update";
		            } else if (task.getStatement().toUpperCase().startsWith("DELETE")) {
		                deleteCount++;  
		                pfx = "Delete";
		            } else if (task.getStatement().toUpperCase().startsWith("INSERT")) {
		                insertCount++;
		                pfx = "Insert";
		            } else if (task.getStatement().toUpperCase().startsWith("SP")) {
		                spCount++;
		                pfx = "SP";
		            } else {
		                otherCount++;
		                pfx = "Other";
		            }
				} else {
					otherCount++;
	                pfx = "Other";
				}
	            // The key is, e.g., "Update {" plus the other side's address plus "}"; its value is
	            // the section's previous value plus one.
	            String key = pfx + " {" + connectionName + "}";
	            dataset.setValue(key, dataset.getIndex(key) >= 0 ? dataset.getValue(key).intValue() + 1 : 1);
			}
		}
	}

	/**
	 * Clears the chart and counters and sets the monitored targets
	 */
	static void reset(StatementTypePieChartPanel panel, DatabaseInstance[] targets) {
		// Clearing the dataset redraws the chart, and an empty pie shows the no-data message set
		// in initPanel.
		panel.dataset.clear();
		panel.selectCount = 0;
		panel.insertCount = 0;
		panel.updateCount = 0;
		panel.deleteCount = 0;
		panel.otherCount = 0;
		panel.spCount = 0;
		// The caller's array is stored as is, so later changes to it affect matching.
		panel.targets = targets;
	}

	/**
	 * Lays out the title label and the chart
	 */
	static JXPanel initPanel(StatementTypePieChartPanel panel) {
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The NORTH constraint needs the panel to use a BorderLayout, as passed to the
		// constructor.
		JXLabel label = new JXLabel(SSUILabels.label9, SwingConstants.CENTER);
		label.setOpaque(false);
		panel.add(label, BorderLayout.NORTH);
		// Preferred size 325 by 300, minimum drawing size 100 by 100 and maximum drawing size 325
		// by 300, so a larger panel scales the drawing rather than redrawing at the bigger size.
		// The flags turn on buffering, the properties, save, print and zoom menu items, and
		// tooltips.
		ChartPanel chartPanel = new ChartPanel(panel.chart, 325, 300, 100, 100, 325, 300, 
				true, true, true, true, true, true);
		panel.chart.setPadding(new RectangleInsets(0.0, 0.0, 0.0, 0.0));
		panel.chart.setBorderVisible(true);
		panel.chart.getLegend().setBorder(0.0, 0.0, 0.0, 0.0);
		panel.chart.getLegend().setItemFont(panel.chart.getLegend().getItemFont().deriveFont(9.0f));
		PiePlot plot = (PiePlot) panel.chart.getPlot();
		plot.setNoDataMessage(SSUILabels.label6);
		plot.setNoDataMessagePaint(Color.RED);
		// The "{2}" pattern labels each slice with its percentage share rather than its raw count.
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{2}"));
		plot.setLabelBackgroundPaint(new Color(220, 220, 220));
		plot.setLabelFont(plot.getLabelFont().deriveFont(9.0f));
		plot.setSimpleLabels(true);
		plot.getLabelDistributor().distributeLabels(300.0, 5.0);
		chartPanel.setOpaque(false);
		// Added without a constraint, so BorderLayout places the chart in its center area.
		panel.add(chartPanel);
		return panel;
	}
}
