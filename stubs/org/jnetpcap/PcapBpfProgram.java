// Stand-in for the jNetPcap class org.jnetpcap.PcapBpfProgram, handing on to pcap4j.
package org.jnetpcap;

import org.pcap4j.core.BpfProgram;

/**
 * Holds a filter program that Pcap.compile fills in.
 */
public class PcapBpfProgram {

	BpfProgram program;
}
