package com.brarovia.sqlshark.framework;

/**
 * data consumers will call back this object when a 
 * TaskInfo object has to be written to a repository.
 */
public interface RecordSink {
    /**
     * @param info the TaskInfo object to be sent to a record sink
     */
    public void write(TaskInfo info);
    /**
     * performs a cleanup if necessary 
     * (e.g. closing connections and db connection resources)
     */
    public void close();
}
