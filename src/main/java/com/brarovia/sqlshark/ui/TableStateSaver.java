/*
 * Saves and restores the column widths, order and visibility of a JXTable. saveState records each
 * visible column's title and width. restoreState matches columns by title, hides any column that
 * was not recorded, and applies the saved order.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public final class TableStateSaver implements ComponentStateHandler {

	/**
	 * Rejects null and non-table components with IllegalArgumentException before any cast.
	 */
	private static void checkTable(Component c) {
		if (c == null)
			throw new IllegalArgumentException(
					"null component"); //$NON-NLS-1$
		if (!(c instanceof JTable))
			throw new IllegalArgumentException(
					"invalid component"); //$NON-NLS-1$
	}

	@Override
	public final Object saveState(Component c) {
		checkTable(c);
		JXTable t = (JXTable) c;
		List columnModel = t.getColumns(false);
		int[] columnWidths = new int[columnModel.size()];
		String[] columnOrder = new String[columnModel.size()];
		boolean saveState = false;
		for (int i = 0; i < columnModel.size(); i++) {
			final TableColumnExt column = ((TableColumnExt) columnModel.get(i));
			// Fixed-width columns are recorded as -1. State is returned only if at least one
			// column is resizable; otherwise the result is null.
			columnWidths[i] = column.getResizable() ? column.getWidth()
					: -1;
			saveState |= column.getResizable();

			columnOrder[i] = column.getTitle();
		}
		if (saveState) {
			return new SSSaveUI.TableState(columnWidths, columnOrder);
		} else {
			return null;
		}
	}

	@Override
	public final void restoreState(Component c, Object state) {
		checkTable(c);
		if (!(state instanceof SSSaveUI.TableState))
			throw new IllegalArgumentException(
					"invalid state"); //$NON-NLS-1$
		JXTable t = (JXTable) c;
		int[] columnWidths = ((SSSaveUI.TableState) state).getColumnWidths();
		final List columnOrder = Arrays
				.asList(((SSSaveUI.TableState) state).getColumnOrder());

		// Hidden columns are included here. Example: saved titles [A, B] with widths [80, -1] give
		// A a preferred width of 80 if A is resizable, while a column C that is not in the saved
		// list gets hidden.
		List columnModel = t.getColumns(true);
		for (int i = 0; i < columnModel.size(); i++) {
			final TableColumnExt column = (TableColumnExt) columnModel.get(i);
			int colIndex = columnOrder.indexOf(column.getTitle());

			if (colIndex != -1) {
				if (column.getResizable()) {
					column.setPreferredWidth(columnWidths[colIndex]);
				}
			} else {
				column.setVisible(false);
			}
		}

		// Reorders the columns to the saved title order.
		t.setColumnSequence(columnOrder.toArray());
	}
}
