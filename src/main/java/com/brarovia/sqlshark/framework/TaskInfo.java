package com.brarovia.sqlshark.framework;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * Interface containing the information about an operation
 */
public interface TaskInfo extends Serializable {

	/**
	 * Because this interface extends Serializable, implementations and all state behind these
	 * getters must serialize; Date and Properties both do.
	 */
	public int getId();

	/**
	 * Address of the destination (the database server)
	 */
	public String getDestIp();

	public long getSeqNo();

	public String getSourceIp();

	public String getSourceHostname();

	public String getSourcePort();

	public String getDestHostname();

	public String getDestPort();

	/**
	 * Identifier of the client connection (server process id)
	 */
	public String getConnId();

	public String getStatement();

	public Date getStartTime();

	public Date getEndTime();

	/**
	 * True when the reply was seen without its request
	 */
	public boolean isOrphan();

	public long getBytesSent();

	public long getBytesReceived();

	public int getRowsReturned();

	public boolean isActive();

	public Properties getProperties();

	public TaskStatus getStatus();

	public String getFailureDetail();

	/**
	 * True for a notice about the server (its version) rather than a request record
	 */
	public boolean isDeferred();

}
