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
     * TCP sequence number of this packet
     */
    public long getSequence();

    /**
     * TCP acknowledgment number of this packet
     */
    public long getAcknowledgment();
	
}
