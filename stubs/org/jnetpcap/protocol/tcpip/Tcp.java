// Stand-in for the jNetPcap class org.jnetpcap.protocol.tcpip.Tcp, handing on to pcap4j.
package org.jnetpcap.protocol.tcpip;

import org.jnetpcap.packet.JHeader;

/**
 * The TCP header of a frame, once bound by JPacket.hasHeader.
 */
public class Tcp extends JHeader {

	public int source() {
		return u16(0);
	}

	public int destination() {
		return u16(2);
	}

	public long seq() {
		return u32(4);
	}

	public long ack() {
		return u32(8);
	}

	/**
	 * The eight flag bits, FIN (1) to CWR (128).
	 */
	public int flags() {
		return u8(13);
	}

	/**
	 * Where the payload starts, counted from the start of the frame.
	 */
	public int getPayloadOffset() {
		return offset() + getLength();
	}

	/**
	 * The payload length the IP header declares, without Ethernet padding.
	 */
	public int getPayloadLength() {
		return Math.max(0, end() - getPayloadOffset());
	}
}
