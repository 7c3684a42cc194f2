// Stand-in for the jNetPcap class org.jnetpcap.packet.JHeader, handing on to pcap4j.
package org.jnetpcap.packet;

import java.util.Arrays;

/**
 * A protocol header that JPacket.hasHeader binds to the bytes of a frame.
 */
public abstract class JHeader {

	/** The frame, the start and length of this header in it, and the end of its protocol's data. */
	byte[] data;
	int offset;
	int length;
	int end;

	/**
	 * The length of this header in bytes.
	 */
	public int getLength() {
		return length;
	}

	protected int u8(int i) {
		return data[offset + i] & 0xff;
	}

	protected int u16(int i) {
		return u8(i) << 8 | u8(i + 1);
	}

	protected long u32(int i) {
		return (long) u16(i) << 16 | u16(i + 2);
	}

	protected byte[] bytes(int i, int n) {
		return Arrays.copyOfRange(data, offset + i, offset + i + n);
	}

	protected int offset() {
		return offset;
	}

	protected int end() {
		return end;
	}
}
