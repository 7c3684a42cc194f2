/*
 * Sends one UDP discovery datagram to port 2638 at a single address, then copies each reply into
 * the shared results list until a receive times out. The socket is closed when run ends, whether
 * it ends normally or by error.
 */
package com.brarovia.sqlshark.framework;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends a discovery request to the Sybase discovery port and collects every reply until the socket
 * times out.
 */
final class DiscoveryThread implements Runnable {
	private final DatagramSocket socket;
	private final byte[] message;
	private final DatagramPacket receiveBuffer;
	private final InetAddress address;
	private final List<byte[]> results;

	DiscoveryThread(DatagramSocket socket, byte[] message, DatagramPacket receiveBuffer, InetAddress address, List<byte[]> results) {
		this.socket = socket;
		this.message = message;
		this.receiveBuffer = receiveBuffer;
		this.address = address;
		this.results = results;
	}

	public final void run() {
		try {
			// The loop below has no exit of its own; only an exception ends it, so a receive
			// timeout on the socket is what stops collection.
			socket.send(new DatagramPacket(message, message.length, address, 2638));
			while (true) {
				socket.receive(receiveBuffer);
				// The buffer's array is reused by every receive, so only this reply's length is
				// copied out before the next one overwrites it.
				results.add(Arrays.copyOf(receiveBuffer.getData(), receiveBuffer.getLength()));
			}
		} catch (SocketTimeoutException e) {
			// no more replies
		} catch (Exception e) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Sybase discovery failed for " + address, e);
		} finally {
			socket.close();
		}
	}
}
