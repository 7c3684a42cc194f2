// Stand-in for the jNetPcap class org.jnetpcap.winpcap.WinPcap, handing on to pcap4j.
package org.jnetpcap.winpcap;

import java.util.List;

import org.jnetpcap.Pcap;
import org.jnetpcap.PcapIf;

/**
 * The WinPcap extensions, which this libpcap stand-in never offers: isSupported is false and
 * the other members only exist for callers that check it first.
 */
public class WinPcap extends Pcap {

	private WinPcap() {
		super(null, 0);
	}

	public static boolean isSupported() {
		return false;
	}

	public static int findAllDevsEx(String source, Object auth, List<PcapIf> devices, StringBuilder err) {
		throw new UnsupportedOperationException("WinPcap is not supported");
	}

	public static WinPcap open(String source, int snaplen, int flags, int timeoutMs, Object auth, StringBuilder err) {
		throw new UnsupportedOperationException("WinPcap is not supported");
	}

	public int setBuff(int size) {
		return -1;
	}

	public int setMinToCopy(int size) {
		return -1;
	}
}
