/*
 * Orders date-time strings by parsing them with the default locale's short-date, long-time format
 * and comparing the resulting dates; the MainFrame argument is ignored.
 */
package com.brarovia.sqlshark.ui;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

final class DateStringComparator implements Comparator {
	
	// The format RealtimeTableModel writes the start and end times in.
	private SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.LONG);
	
	DateStringComparator(final MainFrame owner) {
	}
	
	private int compareDates(String o1, String o2) {
		// A string that fails to parse makes the pair compare as equal (0), so unparsable cells
		// keep no defined order against any other cell.
		try {
			Date date1 = dateFormat.parse(o1);
			Date date2 = dateFormat.parse(o2);
			return		date1.compareTo(date2);
		}
		catch (Exception e) { return 0; }
	}

	public final int compare(Object arg0, Object arg1) {
		return compareDates((String) arg0, (String) arg1);
	}
}
