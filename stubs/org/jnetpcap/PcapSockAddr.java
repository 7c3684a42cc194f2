// Stand-in for the jNetPcap class org.jnetpcap.PcapSockAddr, handing on to pcap4j.
package org.jnetpcap;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A socket address: the raw IPv4 (4 bytes) or IPv6 (16 bytes) address.
 */
public class PcapSockAddr {

	private final byte[] data;

	PcapSockAddr(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data.clone();
	}

	@Override
	public String toString() {
		try {
			return InetAddress.getByAddress(data).getHostAddress();
		} catch (UnknownHostException e) {
			return "?";
		}
	}
}
