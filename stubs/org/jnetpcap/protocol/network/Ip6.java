// Stand-in for the jNetPcap class org.jnetpcap.protocol.network.Ip6, handing on to pcap4j.
package org.jnetpcap.protocol.network;

import org.jnetpcap.packet.JHeader;

/**
 * The IPv6 header of a frame, once bound by JPacket.hasHeader.
 */
public class Ip6 extends JHeader {

	public byte[] source() {
		return bytes(8, 16);
	}

	public byte[] destination() {
		return bytes(24, 16);
	}
}
