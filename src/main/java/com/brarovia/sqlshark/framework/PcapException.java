package com.brarovia.sqlshark.framework;

/**
 * Exception signaled when interfacing with JNetPcap
 *
 */
public final class PcapException extends Exception {

	/**
	 * Constructor that sets the exception message
	 * @param message detail message
	 */
	public PcapException(String message) {
		// Callers log the pcap error details first and pass only a short text here.
		super(message);
	}

}
