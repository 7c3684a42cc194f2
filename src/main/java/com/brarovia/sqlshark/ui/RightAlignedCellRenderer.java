/*
 * Default table cell renderer whose text is aligned to the right edge of each cell it renders.
 */
package com.brarovia.sqlshark.ui;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 
 * Right-aligned Table Cell Renderer
 * 
 */
final class RightAlignedCellRenderer extends DefaultTableCellRenderer {
	protected RightAlignedCellRenderer(MainFrame owner) {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}
}
