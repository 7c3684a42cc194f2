/*
 * Holds one analyzed request and its reply, or a version notice, as package fields that
 * TdsAnalyzer fills and the TaskInfo getters expose to the sinks.
 */
package com.brarovia.sqlshark.framework;

import java.util.Date;
import java.util.Properties;

/**
 * One request and its reply (or a server notice when deferred), as filled in by the TDS analyzers
 */
final class SqlTaskInfo implements TaskInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * id is the server version id, taken from the packet or, for a notice, from the LOGINACK
	 * version.
	 */
	int id, rowsReturned;
	long seqNo, bytesSent, bytesReceived;
	String destIp, sourceIp, sourceHostname, sourcePort, destHostname, destPort, connId, statement, failureDetail;
	Date startTime, endTime;
	/**
	 * active is false for traffic that gives no record, such as logins; a reply to such a request
	 * is marked orphan. deferred marks version notices, which handle does not insert.
	 */
	boolean orphan, active, deferred;
	TaskStatus status;
	/**
	 * Holds the request kind under DATABASE_SPECIFIC when one was decoded.
	 */
	final Properties properties = new Properties();

	public int getId() { return id; }
	public String getDestIp() { return destIp; }
	public long getSeqNo() { return seqNo; }
	public String getSourceIp() { return sourceIp; }
	public String getSourceHostname() { return sourceHostname; }
	public String getSourcePort() { return sourcePort; }
	public String getDestHostname() { return destHostname; }
	public String getDestPort() { return destPort; }
	public String getConnId() { return connId; }
	public String getStatement() { return statement; }
	public Date getStartTime() { return startTime; }
	public Date getEndTime() { return endTime; }
	public boolean isOrphan() { return orphan; }
	public long getBytesSent() { return bytesSent; }
	public long getBytesReceived() { return bytesReceived; }
	public int getRowsReturned() { return rowsReturned; }
	public boolean isActive() { return active; }
	public Properties getProperties() { return properties; }
	public TaskStatus getStatus() { return status; }
	public String getFailureDetail() { return failureDetail; }
	public boolean isDeferred() { return deferred; }
}
