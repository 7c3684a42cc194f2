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

	public String getName();

	public String getDescription();

	public String getOwner();

	public String getType();

	public String getCommand();

	public String getMessage();

	public Date getCreatedAt();

	public Date getEndedAt();

	public boolean isActive();

	public long getDuration();

	public boolean isRecurring();

	public long getStartTime();

	public long getElapsed();

	public Properties getProperties();

	public TaskStatus getStatus();

	public String getResult();

	public boolean isDone();

	public String getTarget();

	public int getPriority();

	public String getUser();

}
