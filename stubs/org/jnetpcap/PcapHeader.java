// Stand-in for the jNetPcap class org.jnetpcap.PcapHeader, handing on to pcap4j.
package org.jnetpcap;

/**
 * The capture header of one packet.
 */
public class PcapHeader {

	private final long millis;

	public PcapHeader(long millis) {
		this.millis = millis;
	}

	public long timestampInMillis() {
		return millis;
	}
}
