package com.brarovia.sqlshark.framework;

import java.util.Date;

/**
 * Addressing and routing data that every captured network packet carries.
 */
public interface Packet {

	/**
	 * Capture time of this packet
	 */
	public Date getTimestamp();

	/**
	 * Server version id of the analyzer this packet is meant for, -1 if none
	 */
	public int getDbServerType();

	public String getSrcHost();

	public String getSrcPort();

	public String getDestHost();

	public String getDestPort();

	/**
	 * "srcHost:srcPort" + "to" + "destHost:destPort"
	 */
	public String forwardKey();

	/**
	 * The forward key of the opposite direction
	 */
	public String reverseKey();

	/**
	 * "host:port" of the database server this packet belongs to
	 */
	public String getFlowKey();

	/**
	 * The name registered for the database server of this packet
	 */
	public String getClientKey();
}
