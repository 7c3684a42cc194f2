package com.brarovia.sqlshark.framework;

/**
 * Status of completion of an operation
 */
public enum TaskStatus {
	
	/**
	 * Reordering changes ordinal() values; add new constants at the end.
	 */
	SUCCESS, FAILURE, CANCELLED, ORPHAN;

}
