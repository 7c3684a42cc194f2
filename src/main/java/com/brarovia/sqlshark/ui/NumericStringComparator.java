/*
 * Orders strings by their integer values, so "9" sorts before "10", where a plain string
 * comparison puts "10" first.
 */
package com.brarovia.sqlshark.ui;

import java.util.Comparator;

final class NumericStringComparator implements Comparator {

	NumericStringComparator(MainFrame mainFrame) {
	}

	/**
	 * If either string is null or not an integer, the pair counts as equal: "abc" against "5"
	 * gives 0.
	 */
	private static int compareNumeric(String s1, String s2) {
		int value = 0;
		try {
			Integer i1 = Integer.valueOf(s1);
			Integer i2 = Integer.valueOf(s2);
			value = i1.compareTo(i2);
		} catch (Exception e) {
			// do nothing.
		}
		return value;
	}

	public final int compare(Object o1, Object o2) {
		return compareNumeric((String) o1, (String) o2);
	}

}
