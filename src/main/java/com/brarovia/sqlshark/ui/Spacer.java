/*
 * Layout filler. The no-arg form starts at 0x0 and may grow without bound to take up spare space
 * in layouts that honour maximum sizes.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Dimension;

import javax.swing.JComponent;

final class Spacer extends JComponent {

	public Spacer() {

		super();
		Dimension dimensionMinSize = new Dimension(0,0);
		Dimension dimensionMaxSize = new Dimension(Integer.MAX_VALUE,
				Integer.MAX_VALUE);
		this.setMinimumSize(dimensionMinSize);
		this.setPreferredSize(dimensionMinSize);
		this.setMaximumSize(dimensionMaxSize);
	}

	/**
	 * The sized form is a fixed square: Spacer(8) reports 8x8 as its minimum, preferred and
	 * maximum size.
	 */
	public Spacer(int size) {

		super();

		Dimension squareSize = new Dimension(size, size);
		this.setMinimumSize(squareSize);
		this.setPreferredSize(squareSize);
		this.setMaximumSize(squareSize);
	}

}
