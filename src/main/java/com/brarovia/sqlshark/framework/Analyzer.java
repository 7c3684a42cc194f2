package com.brarovia.sqlshark.framework;

import java.sql.Connection;
import java.util.List;

/**
 * Implementations of this interface will decode the TCP traffic and
 * return TaskInfo objects that can be stored in a data repository 
 * or used for analysis and reporting.
 */
public interface Analyzer {

    /**
     * the port(s) on which the analyzer wants to receive data
     */
    public int[] getPorts();
     /**
     * the actual task of analyzing a CapturedPacket and building a 
     * list of TaskInfo objects. The actual task may involve parsing
     * multiple Capturedpackets before sufficient data can be gathered
     * and a single TaskInfo can be returned. also, more than one TaskInfo
     * can be returned for one CapturedPacket.
     * 
     * @param cp the captured packet containing data to be analyzed. Data can be 
     * partial data and the analyzer must remember state and only
     * return data that is known to be complete
     * 
     * @return an empty list object is nothing to be analyzed. if non-empty
     * the list must contain only TaskInfo objects. Do not reuse the list per
     * call as it will be used at the consuming object independent of the 
     * Analyzer
     */
    
    public List analyze(CapturedPacket cp);
    
    /**
     * @param conn the connection object
     * @return true if accepted, false otherwise
     */
    public boolean accepts(Connection conn);
    
    /**
     * @param conn
     * @param info
     */
    public void handle(Connection conn, TaskInfo info);
    
    /**
     * for performing additional startup activities
     */
    
    public void start();
    /**
     * Counterpart to start(). Note that AnalyzerThread clears each list returned by analyze()
     * after writing it, which is why analyze() must not hand back the same list twice.
     */
    public void stop();
}
