/*
 * Tooltip generator that shows a pie slice's value as a float followed by MB; the owner panel
 * passed in is not kept.
 */
package com.brarovia.sqlshark.ui;

import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.data.general.PieDataset;

final class PieTooltipGenerator implements PieToolTipGenerator {

	PieTooltipGenerator(PieChartPanel owner){
	}
	
	public final String generateToolTip(PieDataset dataset, Comparable key) {
		
		float mb = dataset.getValue(key).floatValue();
		return Float.toString(mb) + " MB";
	}

}
