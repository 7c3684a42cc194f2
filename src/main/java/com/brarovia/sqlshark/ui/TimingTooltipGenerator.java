/*
 * Formats a pie slice's value, taken as milliseconds, as an hh:mm:ss.mmm tooltip string.
 */
package com.brarovia.sqlshark.ui;

import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.data.general.PieDataset;

final class TimingTooltipGenerator implements PieToolTipGenerator {
	private TimingPieChartPanel panel;

	TimingTooltipGenerator(TimingPieChartPanel panel) {
		this.panel = panel;
	}
	
	public final String generateToolTip(PieDataset dataset, Comparable key) {
		// longValue drops any fraction of the dataset value.
		long value = dataset.getValue(key).longValue();
		// Converts milliseconds to hh:mm:ss.mmm; e.g. 3723045 gives 01:02:03.045. Hours wrap at
		// 24.
		int ms = (int) (value % 1000);
		int s = (int) ((value / 1000) % 60);
		int m = (int) ((value / 60000) % 60);
		int h = (int) ((value / 3600000) % 24);
		// Pads to three digits: 7 becomes "007", 45 becomes "045", and 123 stays "123".
		String sMs = (ms < 10 ? "00" : ms < 100 ? "0" : "") + ms;
		String sS = (s < 10 ? "0" : "") + s;
		String sM = (m < 10 ? "0" : "") + m;
		String sH = (h < 10 ? "0" : "") + h;
		return sH + ":" + sM + ":" + sS + "." + sMs;
	}
}
