/*
 * Swaps the page shown in a ConnectionDialog container when the combo selection changes.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import org.jdesktop.swingx.JXPanel;

import com.brarovia.sqlshark.framework.DatabaseInstance;

final class PanelSwitchListener implements ActionListener {

	private ConnectionDialog owner;
	private boolean replaceMode;
	private JXPanel currentPanel;
	private JXPanel container;
	private int lastIndex;

	PanelSwitchListener(ConnectionDialog owner, boolean mode, JXPanel container) {
		this.owner = owner;
		this.replaceMode = mode;
		this.container = container;
		this.lastIndex = -1;
		this.currentPanel = null;

	}

	/**
	 * In replace mode, it builds the page for the new index, loads the selected DatabaseInstance
	 * into it, then removes the previously added panel and adds the new one.
	 */
	public final void actionPerformed(ActionEvent e) {

		if (this.replaceMode) {
			DatabaseInstance selectedItem = (DatabaseInstance) ((JComboBox) e
					.getSource()).getSelectedItem();

			JXPanel selected = ConnectionDialog.createPage(this.owner, ((JComboBox) e.getSource())
					.getSelectedIndex());
			ConnectionDialog.loadServer(this.owner, ((JComboBox) e.getSource())
					.getSelectedIndex(), selectedItem);
			if (this.currentPanel != null) {
				this.container.remove(this.currentPanel);
			}
			container.add(selected);
			this.currentPanel = selected;

		} else {
			// Otherwise it removes createPage of the last index; the removal only takes effect if
			// createPage returns the very panel added earlier for that index.
			int index = ((JComboBox) e.getSource()).getSelectedIndex();
			if (this.lastIndex != -1) {
				this.container.remove(ConnectionDialog.createPage(this.owner, lastIndex));
			}

			container.add(ConnectionDialog.createPage(this.owner, index));
			this.lastIndex = index;

		}
		// Revalidating and packing resize the dialog to fit the newly added page.
		this.container.revalidate();
		owner.pack();

	}

}
