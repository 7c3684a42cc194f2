// Stand-in for the jNetPcap class org.jnetpcap.packet.PcapPacket, handing on to pcap4j.
package org.jnetpcap.packet;

import java.util.Date;

import org.jnetpcap.PcapHeader;

/**
 * A frame captured by libpcap with its capture header.
 */
public class PcapPacket extends JPacket {

	private final PcapHeader header;

	public PcapPacket(PcapHeader header, byte[] data) {
		super(data);
		this.header = header;
	}

	/**
	 * A copy with its own bytes, valid after the handler returns.
	 */
	public PcapPacket(PcapPacket packet) {
		super(packet.data.clone());
		header = packet.header;
		ipVersion = packet.ipVersion;
		ipOffset = packet.ipOffset;
		ipLength = packet.ipLength;
		ipEnd = packet.ipEnd;
		protocol = packet.protocol;
	}

	public PcapHeader getCaptureHeader() {
		return header;
	}

	@Override
	public String toString() {
		return new Date(header.timestampInMillis()) + " " + super.toString();
	}
}
