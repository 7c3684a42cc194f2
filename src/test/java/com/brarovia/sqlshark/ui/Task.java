/*
 * A TaskInfo whose fields the tests set directly: the addresses taken from "ip:port" strings, the
 * statement, the times, the status and the flags. By default a record is a successful request with
 * id 1, running from 1000 to 1250 ms after the epoch. Host names, sequence number, connection id
 * and rows returned are fixed values.
 */
package com.brarovia.sqlshark.ui;

import java.util.Date;
import java.util.Properties;

import com.brarovia.sqlshark.framework.TaskInfo;
import com.brarovia.sqlshark.framework.TaskStatus;

/** Test stand-in for the analyzers' TaskInfo: one request from a client to a server. */
final class Task implements TaskInfo {
	/**
	 * Defaults to 1, and tests set other values to tell records apart.
	 */
	int id = 1;
	String sourceIp, sourcePort, destIp, destPort, statement, failureDetail;
	/**
	 * 250 ms apart; tests replace start with null or a set date.
	 */
	Date start = new Date(1000), end = new Date(1250);
	long sent, received;
	boolean orphan, deferred;
	TaskStatus status = TaskStatus.SUCCESS;

	/**
	 * Both addresses must contain a colon; without one, split yields a single part and [1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	Task(String source, String dest, String statement) {
		sourceIp = source.split(":")[0];
		sourcePort = source.split(":")[1];
		destIp = dest.split(":")[0];
		destPort = dest.split(":")[1];
		this.statement = statement;
	}

	public int getId() { return id; }
	public String getDestIp() { return destIp; }
	public long getSeqNo() { return 7; }
	public String getSourceIp() { return sourceIp; }
	public String getSourceHostname() { return "client"; }
	public String getSourcePort() { return sourcePort; }
	public String getDestHostname() { return "server"; }
	public String getDestPort() { return destPort; }
	public String getConnId() { return "52"; }
	public String getStatement() { return statement; }
	public Date getStartTime() { return start; }
	public Date getEndTime() { return end; }
	public boolean isOrphan() { return orphan; }
	public long getBytesSent() { return sent; }
	public long getBytesReceived() { return received; }
	public int getRowsReturned() { return 3; }
	public boolean isActive() { return false; }
	/**
	 * Returns a new, empty Properties on each call.
	 */
	public Properties getProperties() { return new Properties(); }
	public TaskStatus getStatus() { return status; }
	public String getFailureDetail() { return failureDetail; }
	public boolean isDeferred() { return deferred; }
}
