package com.brarovia.sqlshark.framework;

/**
 * Interface collecting common data that all network packets share.
 * 
 * @see Packet
 *
 */
public interface CapturedPacket extends Packet{
	/**
	 * Raw data for this packet
	 */
    public byte[] getData();
    
    /**
     * Timestamp of this packet
     */
    public long getTimestamp();

    /**
     * Length of this packet
     */
    public long getLength();
	
}
