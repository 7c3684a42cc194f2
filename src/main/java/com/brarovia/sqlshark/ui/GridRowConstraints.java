package com.brarovia.sqlshark.ui;

import java.awt.GridBagConstraints;

/**
 * Grid bag constraints where components are laid out
 * one on top of the other vertically.
 *
 */
final class GridRowConstraints extends GridBagConstraints {
	
	/**
	 * One instance can be reused for every add, because GridBagLayout copies the constraints when
	 * a component is added.
	 */
	public GridRowConstraints() {
		super();
		gridx = 0;
		gridy = 0;
		fill = BOTH;		
	}
	
	public final GridRowConstraints nextRow() {
		this.gridx = 0;
		this.gridy++;
		return this;
	}
	
	/**
	 * A clone, so the weightx of 1.0 does not leak into the shared instance.
	 */
	public final GridRowConstraints copyWithWeightX() {
		final GridRowConstraints newConstraints = (GridRowConstraints) this.clone();
		newConstraints.weightx = 1.0;
		return newConstraints;
	}
}
