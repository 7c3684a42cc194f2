// Stand-in for the jNetPcap interface org.jnetpcap.packet.PcapPacketHandler, handing on to pcap4j.
package org.jnetpcap.packet;

/**
 * Receives the packets of Pcap.dispatch.
 */
public interface PcapPacketHandler<T> {

	void nextPacket(PcapPacket packet, T user);
}
