package com.brarovia.sqlshark.framework;

import java.util.concurrent.BlockingQueue;
import java.util.logging.Logger;

import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.packet.PcapPacketHandler;

/**
 * Puts every captured packet on the capture queue as a TcpSegment.
 */
final class PacketHandler implements PcapPacketHandler<BlockingQueue<TcpSegment>> {
	private final NetworkInterface owner;
	private final boolean[] reconnect;

	PacketHandler(NetworkInterface owner, BlockingQueue<TcpSegment> queue, boolean[] reconnect) {
		this.owner = owner;
		this.reconnect = reconnect;
	}

	public final void nextPacket(PcapPacket packet, BlockingQueue<TcpSegment> queue) {
		TcpSegment segment = new TcpSegment();
		// The handed packet is only valid during this call, so it is copied.
		segment.setPacket(new PcapPacket(packet));
		try {
			queue.put(segment);
		} catch (InterruptedException e) {
			Logger.getLogger("com.brarovia.sqlshark").info("PacketHandler: interrupted while queueing a packet of " + owner);
			reconnect[0] = true;
		}
	}
}
