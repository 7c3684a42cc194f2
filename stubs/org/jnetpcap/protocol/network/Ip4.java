// Stand-in for the jNetPcap class org.jnetpcap.protocol.network.Ip4, handing on to pcap4j.
package org.jnetpcap.protocol.network;

import org.jnetpcap.packet.JHeader;

/**
 * The IPv4 header of a frame, once bound by JPacket.hasHeader.
 */
public class Ip4 extends JHeader {

	public byte[] source() {
		return bytes(12, 4);
	}

	public byte[] destination() {
		return bytes(16, 4);
	}
}
