// Stand-in for the jNetPcap class org.jnetpcap.packet.JRegistry, handing on to pcap4j.
package org.jnetpcap.packet;

import org.jnetpcap.Pcap;

/**
 * Maps libpcap link types to the protocol ids that JPacket.scan takes.
 */
public final class JRegistry {

	/**
	 * DLT_EN10MB gives 1, the Ethernet id. Other link types are not decoded here and give -1.
	 */
	public static int mapDLTToId(int dlt) {
		return dlt == Pcap.DLT_EN10MB ? 1 : -1;
	}

	private JRegistry() {
	}
}
