// Stand-in for the jNetPcap class org.jnetpcap.PcapAddr, handing on to pcap4j.
package org.jnetpcap;

/**
 * One address of a device.
 */
public class PcapAddr {

	private final PcapSockAddr addr;

	PcapAddr(byte[] data) {
		addr = new PcapSockAddr(data);
	}

	public PcapSockAddr getAddr() {
		return addr;
	}

	@Override
	public String toString() {
		return addr.toString();
	}
}
