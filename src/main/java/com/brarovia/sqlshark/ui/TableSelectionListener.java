/*
 * Copies column 9 of the selected table row into the text area.
 */
package com.brarovia.sqlshark.ui;

import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

final class TableSelectionListener implements ListSelectionListener {

	private JXTable table;
	private JTextArea textArea;

	TableSelectionListener(MainFrame mainFrame, JXTable table, JTextArea area) {

		this.table = table;
		this.textArea = area;
	}

	public final void valueChanged(ListSelectionEvent e) {
		// Events from other sources, or with a negative first index, are ignored.
		if (e.getSource() != this.table.getSelectionModel()
				|| !(e.getFirstIndex() >= 0)) {
			return;
		}
		TableModel model = this.table.getModel();
		if (this.table.getSelectedRow() == -1) {

			return;
		}
		// The selected view row is mapped to the model row, since sorting can reorder rows; view
		// row 0 might be model row 7.
		int selectedRowIndex = this.table.convertRowIndexToModel(this.table
				.getSelectedRow());

		if (selectedRowIndex == -1) {
			return;
		}
		// Column 9 is read through the model, so reordering columns in the view does not change
		// which value is shown.
		String strcontent = (String) model.getValueAt(selectedRowIndex, 9);

		this.textArea.setText(strcontent);
	}

}
