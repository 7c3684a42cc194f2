// Stand-in for the jNetPcap class org.jnetpcap.packet.JPacket, handing on to pcap4j.
package org.jnetpcap.packet;

import java.util.Arrays;
import java.util.HexFormat;

import org.jnetpcap.protocol.network.Ip4;
import org.jnetpcap.protocol.network.Ip6;
import org.jnetpcap.protocol.tcpip.Tcp;

/**
 * A captured frame and the headers found in it: Ethernet, then IPv4 or IPv6, then TCP.
 */
public abstract class JPacket {

	final byte[] data;
	/** Set by scan: IP version (0 when none), IP header start and length, end of IP data, IP protocol. */
	int ipVersion;
	int ipOffset;
	int ipLength;
	int ipEnd;
	int protocol;

	JPacket(byte[] data) {
		this.data = data;
	}

	/**
	 * Decodes the frame as the protocol id; only 1 (Ethernet) is known.
	 */
	public void scan(int id) {
		ipVersion = 0;
		if (id != 1 || data.length < 14) {
			return;
		}
		int type = u16(12);
		ipOffset = 14;
		if (type == 0x0800 && data.length >= ipOffset + 20 && (data[ipOffset] & 0xf0) == 0x40) {
			ipVersion = 4;
			ipLength = (data[ipOffset] & 0x0f) * 4;
			ipEnd = ipOffset + u16(ipOffset + 2);
			protocol = data[ipOffset + 9] & 0xff;
		} else if (type == 0x86dd && data.length >= ipOffset + 40) {
			ipVersion = 6;
			ipLength = 40;
			ipEnd = ipOffset + 40 + u16(ipOffset + 4);
			protocol = data[ipOffset + 6] & 0xff;
		}
		// Ethernet pads small frames and the snapshot may cut large ones: the data ends at the
		// IP length or the captured length, whichever is less.
		ipEnd = Math.min(ipEnd, data.length);
	}

	/**
	 * Binds header to its bytes in this frame and returns whether the frame has it.
	 */
	public boolean hasHeader(JHeader header) {
		if (header instanceof Ip4 && ipVersion == 4 || header instanceof Ip6 && ipVersion == 6) {
			return bind(header, ipOffset, ipLength);
		}
		int tcpOffset = ipOffset + ipLength;
		if (header instanceof Tcp && ipVersion != 0 && protocol == 6 && tcpOffset + 20 <= ipEnd) {
			return bind(header, tcpOffset, ((data[tcpOffset + 12] & 0xf0) >> 4) * 4);
		}
		return false;
	}

	private boolean bind(JHeader header, int offset, int length) {
		header.data = data;
		header.offset = offset;
		header.length = length;
		header.end = ipEnd;
		return offset + length <= ipEnd;
	}

	public byte[] getByteArray(int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	private int u16(int i) {
		return (data[i] & 0xff) << 8 | data[i + 1] & 0xff;
	}

	@Override
	public String toString() {
		return "frame of " + data.length + " bytes, IPv" + ipVersion + " protocol " + protocol + ": "
				+ HexFormat.of().formatHex(data);
	}
}
