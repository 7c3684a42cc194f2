/*
 * Feeds hand-built TDS byte streams through SqlServerAnalyzer and SybaseAnalyzer as fake captured
 * packets and checks the TaskInfo produced for each exchange. The builders write little-endian
 * token bodies and wrap them in TDS packets with big-endian headers. send wraps the bytes as a
 * CapturedPacket whose sequence and timestamp both come from the given time. Each test sends the
 * client's request packets first and reads the resulting task from the server's reply.
 */
package com.brarovia.sqlshark.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The TDS 7.2 and TDS 5.0 decoding of the analyzers, from hand-built messages */
public class AnalyzerTest {
	private static final Charset UTF8 = StandardCharsets.UTF_8;

	/** Little-endian byte builder */
	static final class B extends ByteArrayOutputStream {
		/**
		 * write keeps only the low eight bits of each int, so s2(0x1234) adds 0x34 and then 0x12.
		 */
		B b(int... v) { for (int x : v) write(x); return this; }
		B s2(int v) { return b(v, v >> 8); }
		B s4(long v) { return s2((int) v).s2((int) (v >> 16)); }
		B s8(long v) { return s4(v).s4(v >> 32); }
		B a(byte[] x) { write(x, 0, x.length); return this; }
		B u(String s) { return a(s.getBytes(StandardCharsets.UTF_16LE)); }
		/**
		 * bv prefixes a one-byte character count and us a two-byte one; both then write UTF-16LE,
		 * two bytes per character.
		 */
		B bv(String s) { return b(s.length()).u(s); }
		B us(String s) { return s2(s.length()).u(s); }
		/**
		 * A token with a two-byte length for its body: tok(0xAA, a 5-byte body) writes AA 05 00
		 * and then the body.
		 */
		B tok(int t, B body) { return b(t).s2(body.size()).a(body.toByteArray()); }
	}

	/** One TDS packet: type, status (1 = end of message), length and spid big-endian, packet id, window */
	static B tds(int type, int status, int spid, B payload) {
		// The length counts the 8-byte header, so a 12-byte payload gives 20, written high byte
		// first.
		int n = payload.size() + 8;
		return new B().b(type, status, n >> 8, n, spid >> 8, spid, 1, 0).a(payload.toByteArray());
	}

	/** TDS 7.2 ALL_HEADERS with one transaction descriptor */
	static B headers() { return new B().s4(22).s4(18).s2(2).s8(0).s4(1); }

	/**
	 * DONE token: status, a current-command field of 0xC1, then an eight-byte row count.
	 */
	static B done72(int status, long count) { return new B().b(0xFD).s2(status).s2(0xC1).s8(count); }

	/**
	 * Both directions of one client share a flow key built from the server port, and the sequence
	 * number is simply the time.
	 */
	static CapturedPacket pkt(int type, int serverPort, int clientPort, boolean fromClient, long time, byte[] data) {
		return new CapturedPacket() {
			public byte[] getData() { return data; }
			public long getSequence() { return time; }
			public long getAcknowledgment() { return 0; }
			public Date getTimestamp() { return new Date(time); }
			public int getDbServerType() { return type; }
			public String getSrcHost() { return "127.0.0.1"; }
			public String getSrcPort() { return "" + (fromClient ? clientPort : serverPort); }
			public String getDestHost() { return "127.0.0.1"; }
			public String getDestPort() { return "" + (fromClient ? serverPort : clientPort); }
			public String forwardKey() { return null; }
			public String reverseKey() { return null; }
			public String getFlowKey() { return "127.0.0.1:" + serverPort; }
			public String getClientKey() { return null; }
		};
	}

	/**
	 * analyze returns a raw List, hence the unchecked conversion.
	 */
	@SuppressWarnings("unchecked")
	static List<TaskInfo> send(Analyzer a, int type, int serverPort, int clientPort, boolean fromClient, long time, B data) {
		return a.analyze(pkt(type, serverPort, clientPort, fromClient, time, data.toByteArray()));
	}

	@Test
	public void batchWithRowsSplitOverPacketsAndCalls() {
		Analyzer a = new SqlServerAnalyzer();
		byte[] req = new B().a(tds(1, 0, 0, headers().u("select a ")).toByteArray()).a(tds(1, 1, 0, new B().u("from t")).toByteArray()).toByteArray();
		// "from t" is 12 bytes in UTF-16LE, so the cut lands four bytes into the second packet's
		// eight-byte header and the first call ends mid-header.
		int cut = req.length - new B().u("from t").size() - 4; // the second packet's header is cut
		assertTrue(send(a, 1, 1433, 50000, true, 1000, new B().a(Arrays.copyOf(req, cut))).isEmpty());
		assertTrue(send(a, 1, 1433, 50000, true, 1001, new B().a(Arrays.copyOfRange(req, cut, req.length))).isEmpty());
		// COLMETADATA: one INTN(4) column "a"; two ROWs; DONE with count
		B reply = new B().b(0x81).s2(1).s4(0).s2(0).b(0x26, 4).bv("a").b(0xD1, 4).s4(7).b(0xD1, 4).s4(8).a(done72(0x10, 2).toByteArray());
		// spid 55 in the reply header becomes the connection id.
		B packet = tds(4, 1, 55, reply);
		List<TaskInfo> l = send(a, 1, 1433, 50000, false, 1250, packet);
		assertEquals(1, l.size());
		TaskInfo t = l.get(0);
		assertEquals("select a from t", t.getStatement());
		assertEquals(TaskStatus.SUCCESS, t.getStatus());
		assertEquals(2, t.getRowsReturned());
		// Bytes sent cover both request packets with their headers; bytes received cover the reply
		// packet with its header.
		assertEquals(req.length, t.getBytesSent());
		assertEquals(packet.size(), t.getBytesReceived());
		// The start time comes from the first request packet and the end time from the reply.
		assertEquals(1000, t.getStartTime().getTime());
		assertEquals(1250, t.getEndTime().getTime());
		assertEquals("55", t.getConnId());
		assertEquals("127.0.0.1|50000|1433|1", t.getDestIp() + "|" + t.getSourcePort() + "|" + t.getDestPort() + "|" + t.getId());
		assertTrue(t.isActive() && !t.isOrphan());
	}

	@Test
	public void errorReplyOrphanReplyAndRpcStatement() {
		Analyzer a = new SqlServerAnalyzer();
		send(a, 1, 1433, 50001, true, 1, tds(1, 1, 0, headers().u("select * from x")));
		// ERROR body: number 208, state 1, class 16, message, server name, empty procedure name,
		// four-byte line number; the failure detail joins the number and the message.
		B error = new B().s4(208).b(1, 16).us("Invalid object name 'x'.").bv("SRV").bv("").s4(1);
		TaskInfo t = send(a, 1, 1433, 50001, false, 2, tds(4, 1, 55, new B().tok(0xAA, error).a(done72(2, 0).toByteArray()))).get(0);
		assertEquals(TaskStatus.FAILURE, t.getStatus());
		assertEquals("208: Invalid object name 'x'.", t.getFailureDetail());

		// A reply on port 50002, where no request was seen, gives an orphan task with no
		// statement.
		t = send(a, 1, 1433, 50002, false, 3, tds(4, 1, 56, done72(0x10, 0))).get(0);
		assertEquals(TaskStatus.ORPHAN, t.getStatus());
		assertTrue(t.isOrphan() && !t.isActive());
		assertNull(t.getStatement());

		// sp_executesql by ProcID 10, its NVARCHAR statement parameter
		byte[] text = "select @p".getBytes(StandardCharsets.UTF_16LE);
		// 0xFFFF in the name-length position means a two-byte ProcID follows. Then come the option
		// flags and an unnamed parameter with status 0, type 0xE7 and max length 8000. Five
		// collation bytes and the text length follow.
		B rpc = headers().s2(0xFFFF).s2(10).s2(0).b(0, 0, 0xE7).s2(8000).b(9, 4, 0xD0, 0, 0x34).s2(text.length).a(text);
		send(a, 1, 1433, 50001, true, 4, tds(3, 1, 0, rpc));
		t = send(a, 1, 1433, 50001, false, 5, tds(4, 1, 55, done72(0x10, 0))).get(0);
		assertEquals("select @p", t.getStatement());
		assertEquals("RPC", t.getProperties().getProperty("DATABASE_SPECIFIC"));
		assertEquals(TaskStatus.SUCCESS, t.getStatus());
	}

	@Test
	public void loginAckOfAnotherVersionGivesOneNotice() {
		Analyzer a = new SqlServerAnalyzer();
		B ack = new B().tok(0xAD, new B().b(1, 0x72, 0x09, 0, 2).bv("SRV").b(9, 0, 0, 0)).a(done72(0, 0).toByteArray());
		// A login packet of type 0x10 with a four-byte body opens each connection.
		send(a, 0, 1433, 50003, true, 1, tds(0x10, 1, 0, new B().s4(0)));
		List<TaskInfo> l = send(a, 0, 1433, 50003, false, 2, tds(4, 1, 57, ack));
		assertEquals(1, l.size());
		assertTrue(l.get(0).isDeferred());
		assertEquals(1, l.get(0).getId());
		send(a, 0, 1433, 50004, true, 3, tds(0x10, 1, 0, new B().s4(0)));
		// A second connection with the same acknowledgement gives no task, because the same
		// analyzer gives the notice only once.
		assertTrue(send(a, 0, 1433, 50004, false, 4, tds(4, 1, 58, ack)).isEmpty());
	}

	/** The TDS 5.0 login record: byte order little-endian, lcharset */
	static B login5(String charset) {
		// Only byte 124, the charset name at offset 525 and its length at 555 are set; every other
		// byte is zero.
		byte[] l = new byte[568];
		l[124] = 3;
		System.arraycopy(charset.getBytes(StandardCharsets.US_ASCII), 0, l, 525, charset.length());
		l[555] = (byte) charset.length();
		return new B().a(l);
	}

	static B language(String sql) {
		byte[] text = sql.getBytes(UTF8);
		// Language token: a four-byte length counting the status byte and the text, status 0, then
		// the UTF-8 text.
		return new B().b(0x21).s4(text.length + 1).b(0).a(text);
	}

	@Test
	public void sybaseLanguageInRegisteredOrLoginCharsetRowsAndEed() throws Exception {
		TestHome.framework();
		// Registers port 5001 with charset utf8, which the first connection's statement is then
		// decoded with instead of the login's iso_1.
		CaptureFramework.addInstance(new DatabaseInstance("127.0.0.1", "localhost", "5001", null, "Sybase", "Sybase ASE 15", true, "", "utf8"));
		Analyzer a = new SybaseAnalyzer();
		// registered utf8 over the login's iso_1
		send(a, 4, 5001, 50005, true, 1, tds(2, 1, 0, login5("iso_1")));
		send(a, 4, 5001, 50005, true, 2, tds(0x0F, 1, 0, language("select 'Gr\u00fc\u00dfe'")));
		assertEquals("select 'Gr\u00fc\u00dfe'", send(a, 4, 5001, 50005, false, 3, tds(4, 1, 0, new B().b(0xFD).s2(0x10).s2(0).s4(0))).get(0).getStatement());

		// not registered: the login's utf8; ROWFMT of a VARCHAR column, two ROWs
		send(a, 4, 5000, 50006, true, 1, tds(2, 1, 0, login5("utf8")));
		send(a, 4, 5000, 50006, true, 2, tds(0x0F, 1, 0, language("select n from t where n <> '\u00e9'")));
		// ROWFMT: one column named "n", status 0, user type 0, type 0x27 with length 255, and an
		// empty locale.
		B rows = new B().tok(0xEE, new B().s2(1).b(1).a("n".getBytes(UTF8)).b(0).s4(0).b(0x27, 255, 0));
		// Each ROW carries a one-byte length and one character; the DONE has status 0x10 and a
		// four-byte row count of 2.
		rows.b(0xD1, 1, 'a').b(0xD1, 1, 'b').b(0xFD).s2(0x10).s2(0).s4(2);
		TaskInfo t = send(a, 4, 5000, 50006, false, 3, tds(4, 1, 0, rows)).get(0);
		assertEquals("select n from t where n <> '\u00e9'", t.getStatement());
		assertEquals(TaskStatus.SUCCESS, t.getStatus());
		assertEquals(2, t.getRowsReturned());
		assertEquals("Language", t.getProperties().getProperty("DATABASE_SPECIFIC"));

		// EED of severity 16, then DONE with DONE_ERROR
		send(a, 4, 5000, 50006, true, 4, tds(0x0F, 1, 0, language("select x from t")));
		byte[] msg = "Invalid column name 'x'.".getBytes(UTF8);
		B eed = new B().s4(207).b(1, 16, 5).a("42S22".getBytes(UTF8)).b(0).s2(0).s2(msg.length).a(msg).b(3).a("SYB".getBytes(UTF8)).b(0).s2(1);
		t = send(a, 4, 5000, 50006, false, 5, tds(4, 1, 0, new B().tok(0xE5, eed).b(0xFD).s2(2).s2(0).s4(0))).get(0);
		assertEquals(TaskStatus.FAILURE, t.getStatus());
		assertEquals("207: Invalid column name 'x'.", t.getFailureDetail());
		// A failed reply still belongs to its request, so the task is not an orphan.
		assertFalse(t.isOrphan());
	}
}
