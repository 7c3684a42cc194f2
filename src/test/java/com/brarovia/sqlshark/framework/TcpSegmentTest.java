package com.brarovia.sqlshark.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import org.jnetpcap.PcapHeader;
import org.jnetpcap.packet.PcapPacket;
import org.junit.Test;

/** The stream reassembly rules of TcpSegment.reassemble, from hand-built Ethernet/IPv4/TCP frames */
public class TcpSegmentTest {
	/**
	 * TCP flag bytes: ACK is 0x10, PSH|ACK is 0x18 and SYN|ACK is 0x12.
	 */
	private static final int CLIENT = 40000, SERVER = 1433, ACK = 16, PSH_ACK = 24, SYN_ACK = 18;
	/**
	 * JUnit makes a new instance per test, so each test starts with empty maps.
	 */
	private final Map<String, Boolean> acks = new HashMap<String, Boolean>();
	private final Map<String, Long[]> windows = new HashMap<String, Long[]>();
	private final Map<String, SortedMap<Long, TcpSegment>> segments = new HashMap<String, SortedMap<Long, TcpSegment>>();

	/** Feeds one frame from src to dst port through reassemble */
	private TcpSegment frame(int src, int dst, long seq, long ack, int flags, String data) throws Exception {
		byte[] p = data.getBytes(StandardCharsets.US_ASCII);
		// 14 bytes of Ethernet, 20 of IPv4 and 20 of TCP header give 54 before the payload.
		ByteBuffer f = ByteBuffer.allocate(54 + p.length);
		f.position(12);
		// 0x0800 marks IPv4, and 0x45 is version 4 with a five-word header. The total length is 40
		// + payload, and id and fragment bits are zero.
		f.putShort((short) 0x0800).put((byte) 0x45).put((byte) 0).putShort((short) (40 + p.length)).putInt(0);
		f.put((byte) 64).put((byte) 6).putShort((short) 0).put(new byte[] {127, 0, 0, 1}).put(new byte[] {127, 0, 0, 1});
		// 0x50 is a 20-byte TCP header with no options, and the int casts keep the low 32 bits of
		// seq and ack.
		f.putShort((short) src).putShort((short) dst).putInt((int) seq).putInt((int) ack).put((byte) 0x50).put((byte) flags);
		f.putShort((short) 65535).putInt(0).put(p);
		TcpSegment s = new TcpSegment();
		// The seq doubles as capture time, so a joined segment's timestamp shows which frame came
		// first.
		s.setPacket(new PcapPacket(new PcapHeader(seq), f.array()));
		return s.reassemble(acks, windows, segments);
	}

	private String clientStream() {
		return "127.0.0.1:" + CLIENT + "to127.0.0.1:" + SERVER;
	}

	@Test
	public void acknowledgedSegmentsAreJoinedInSequenceOrder() throws Exception {
		// "CD" arrives before "AB" although its seq is higher, and both are held.
		assertNull(frame(CLIENT, SERVER, 1002, 5000, PSH_ACK, "CD"));
		assertNull(frame(CLIENT, SERVER, 1000, 5000, PSH_ACK, "AB"));
		// Ack 1004 covers both two-byte segments from 1000, so they join in seq order. The
		// timestamp is 1002, from the first frame fed, and the acknowledged stream's window is
		// cleared.
		TcpSegment s = frame(SERVER, CLIENT, 5000, 1004, ACK, "");
		assertEquals("ABCD", new String(s.getData(), StandardCharsets.US_ASCII));
		assertEquals("127.0.0.1:" + CLIENT, s.getSrcHost() + ":" + s.getSrcPort());
		assertEquals(1002, s.getTimestamp().getTime());
		assertFalse(windows.containsKey(clientStream()));
	}

	@Test
	public void retransmissionCountsOnceAndReplyDataAcknowledges() throws Exception {
		frame(CLIENT, SERVER, 1000, 5000, PSH_ACK, "AB");
		// The repeat of seq 1000 is kept once, so the result is AB, not ABAB.
		frame(CLIENT, SERVER, 1000, 5000, PSH_ACK, "AB");
		// A reply carrying data acknowledges 1002 and also opens a window of its own on the
		// reverse stream.
		TcpSegment s = frame(SERVER, CLIENT, 5000, 1002, PSH_ACK, "reply");
		assertEquals("AB", new String(s.getData(), StandardCharsets.US_ASCII));
		assertTrue(windows.containsKey("127.0.0.1:" + SERVER + "to127.0.0.1:" + CLIENT));
	}

	@Test
	public void synAckClearsTheReverseStream() throws Exception {
		frame(CLIENT, SERVER, 1000, 5000, PSH_ACK, "AB");
		assertNull(frame(SERVER, CLIENT, 5000, 1000, SYN_ACK, ""));
		assertFalse(windows.containsKey(clientStream()) || segments.containsKey(clientStream()));
		assertNull(frame(SERVER, CLIENT, 5001, 1002, ACK, ""));
	}

	@Test
	public void ackBeyondTheWindowDiscardsIt() throws Exception {
		frame(CLIENT, SERVER, 1000, 5000, PSH_ACK, "AB");
		// Ack 1010 lies past 1002, the end of the sent data, so the stream is dropped with no
		// result.
		assertNull(frame(SERVER, CLIENT, 5000, 1010, ACK, ""));
		assertFalse(windows.containsKey(clientStream()) || segments.containsKey(clientStream()));
	}
}
