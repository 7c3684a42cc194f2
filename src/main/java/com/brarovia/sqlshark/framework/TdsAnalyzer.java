package com.brarovia.sqlshark.framework;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.sql.*;
import java.util.*;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the TDS 7.x and TDS 5.0 analyzers share: the TDS packet framing per direction of each client
 * connection, the pairing of each request message with its reply, the reply token loop and value
 * layouts, the SqlTaskInfo records and the analyzer's own Derby table SCHEMA.RECORDS.
 */
abstract class TdsAnalyzer implements Analyzer {

	static final Logger LOG = Logger.getLogger("com.brarovia.sqlshark");
	/** Value layouts of a column: its size for fixed types, else the kind of length prefix of its values */
	static final int BYTELEN = -1, USHORTLEN = -2, LONGLEN = -3, TEXT = -4, PLP = -5;

	/** A client connection; the arrays are per direction (0 from the client, 1 from the server) */
	static final class Conn {
		final String ip, port, flowKey;
		final ByteArrayOutputStream[] raw = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
		final ByteArrayOutputStream[] msg = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
		final int[] type = new int[2], spid = new int[2];
		final long[] bytes = new long[2], seq = new long[2];
		final Date[] time = new Date[2];
		SqlTaskInfo pending;
		int tds; // 0x70-0x74 for TDS 7.x (known once a LOGINACK gave it), 0x50 for 5.0
		boolean tdsKnown;
		Boolean bigEndian; // TDS 5.0 byte order of the client, null while unknown
		Charset loginCharset;
		int[] cols, params;

		Conn(String ip, String port, String flowKey, int tds) { this.ip = ip; this.port = port; this.flowKey = flowKey; this.tds = tds; }
	}

	/** What a reply held */
	static final class Reply {
		int rows, loginAck;
		long done;
		boolean rowsOk = true, error, attn;
		String detail;

		void error(long number, String text) {
			if (detail == null) detail = number + ": " + text.trim();
			error = true;
		}

		void done(int status, long count) {
			if ((status & 0x10) != 0) done += count; // DONE_COUNT
			error |= (status & 0x102) != 0; // DONE_ERROR, DONE_SRVERROR
			attn |= (status & 0x20) != 0; // DONE_ATTN
		}
	}

	private final String schema;
	private final int port;
	private final Map<String, Conn> conns = new HashMap<String, Conn>();
	private final Set<String> noticed = new HashSet<String>();
	private final Map<String, String> hostNames = new HashMap<String, String>();

	TdsAnalyzer(String schema, int port) {
		this.schema = schema;
		this.port = port;
	}

	/** TDS version assumed for a registered version id until a LOGINACK is seen */
	abstract int defaultTds(int id);

	/** The version id a LOGINACK's TDS version stands for, -1 if it tells none */
	abstract int versionId(int loginAckVersion);

	/** {kind, statement} of a complete client message, or null for one that gives no record */
	abstract String[] decodeRequest(Conn c, int type, byte[] m);

	/** Decodes a reply token of the dialect (formats, errors); false if it is not one of them */
	abstract boolean token(Conn c, Buf b, int t, Reply r);

	Buf reader(Conn c, byte[] m) { return new Buf(m, 0, m.length, false); }

	public int[] getPorts() { return new int[] {port}; }
	public void start() { clear(); }
	public void stop() { clear(); }
	void clear() { conns.clear(); noticed.clear(); hostNames.clear(); }

	/** Buffers the data per direction and handles each message once its packet with status bit 0x01 is in */
	public List analyze(CapturedPacket cp) {
		List<TaskInfo> out = new ArrayList<TaskInfo>();
		byte[] d = cp.getData();
		String flow = cp.getFlowKey();
		if (d == null || d.length == 0 || flow == null) return out;
		int dir = flow.equals(cp.getSrcHost() + ":" + cp.getSrcPort()) ? 1 : 0;
		String ip = dir == 1 ? cp.getDestHost() : cp.getSrcHost(), prt = dir == 1 ? cp.getDestPort() : cp.getSrcPort();
		Conn c = conns.get(ip + ":" + prt + "|" + flow);
		if (c == null) conns.put(ip + ":" + prt + "|" + flow, c = new Conn(ip, prt, flow, defaultTds(cp.getDbServerType())));
		c.raw[dir].write(d, 0, d.length);
		byte[] r = c.raw[dir].toByteArray();
		int pos = 0;
		while (r.length - pos >= 8) {
			int type = r[pos] & 0xFF, len = (r[pos + 2] & 0xFF) << 8 | r[pos + 3] & 0xFF;
			if (type < 1 || type > 0x12 || len < 8) {
				// not TDS framing (such as TLS records of an encrypted login): dropped, and its reply gives no record
				pos = r.length;
				c.msg[dir].reset();
				c.bytes[dir] = c.type[dir] = 0;
				if (dir == 0) c.pending = record(c, cp, null, c.seq[0]);
				break;
			}
			if (r.length - pos < len) break;
			if (c.bytes[dir] == 0) {
				c.type[dir] = type;
				c.spid[dir] = (r[pos + 4] & 0xFF) << 8 | r[pos + 5] & 0xFF;
				c.time[dir] = cp.getTimestamp();
				c.seq[dir] = cp.getSequence();
			}
			c.msg[dir].write(r, pos + 8, len - 8);
			c.bytes[dir] += len;
			pos += len;
			if ((r[pos - len + 1] & 1) != 0) {
				complete(c, dir, cp, out);
				c.msg[dir].reset();
				c.bytes[dir] = 0;
			}
		}
		c.raw[dir].reset();
		c.raw[dir].write(r, pos, r.length - pos);
		return out;
	}

	/**
	 * A request becomes the pending record of its connection (inactive for traffic that gives no record,
	 * such as logins) and is completed by the reply.
	 */
	private void complete(Conn c, int dir, CapturedPacket cp, List<TaskInfo> out) {
		byte[] m = c.msg[dir].toByteArray();
		SqlTaskInfo p = c.pending;
		if (dir == 0 && c.type[0] == 6 && p != null && p.active) {
			p.status = TaskStatus.CANCELLED; // an attention while the request awaits its reply
			p.bytesSent += c.bytes[0];
		} else if (dir == 0) {
			String[] s = null;
			try {
				s = c.type[0] == 6 ? new String[] {"Attention", null} : decodeRequest(c, c.type[0], m);
			} catch (RuntimeException e) {
				LOG.log(Level.FINE, "Undecodable TDS request", e);
			}
			c.pending = p = record(c, cp, s == null ? null : s[0], c.seq[0]);
			p.active = s != null;
			p.statement = s == null ? null : s[1];
			p.status = c.type[0] == 6 ? TaskStatus.CANCELLED : null;
			p.startTime = c.time[0];
			p.bytesSent = c.bytes[0];
		} else if (p != null && c.type[0] == 0x12) {
			c.pending = null; // the PRELOGIN reply holds no tokens
		} else {
			Reply r = decodeReply(c, m);
			int rows = r.rowsOk && r.rows > 0 ? r.rows : (int) r.done;
			if (r.loginAck != 0 || p != null && !p.active) {
				c.pending = null;
				int id = r.loginAck == 0 ? -1 : versionId(r.loginAck);
				if (id >= 0 && id != cp.getDbServerType() && noticed.add(c.flowKey)) {
					// the server is of another version than it was registered with: one notice per server
					SqlTaskInfo t = record(c, cp, "Server TDS version " + Integer.toHexString(r.loginAck), c.seq[1]);
					t.id = id;
					t.deferred = true;
					t.status = TaskStatus.SUCCESS;
					t.startTime = t.endTime = cp.getTimestamp();
					t.connId = Integer.toString(c.spid[1]);
					out.add(t);
				}
				return;
			}
			p = p != null ? p : record(c, cp, "Reply", c.seq[1]);
			p.bytesReceived += c.bytes[1];
			p.rowsReturned += rows;
			if (p.status == TaskStatus.CANCELLED && !r.attn) return; // the replies to a cancelled request end with DONE_ATTN
			c.pending = null;
			p.orphan = !p.active;
			p.status = p.orphan ? TaskStatus.ORPHAN : r.attn ? TaskStatus.CANCELLED : p.status != null ? p.status
					: r.error ? TaskStatus.FAILURE : TaskStatus.SUCCESS;
			if (p.status == TaskStatus.FAILURE) p.failureDetail = r.detail != null ? r.detail : "0: DONE_ERROR";
			p.endTime = cp.getTimestamp();
			p.connId = Integer.toString(c.spid[1]);
			out.add(p);
		}
	}

	private SqlTaskInfo record(Conn c, CapturedPacket cp, String remark, long seq) {
		SqlTaskInfo t = new SqlTaskInfo();
		int colon = c.flowKey.lastIndexOf(':');
		t.id = cp.getDbServerType();
		t.destIp = c.flowKey.substring(0, colon);
		t.destPort = c.flowKey.substring(colon + 1);
		t.destHostname = hostName(t.destIp);
		t.sourceIp = c.ip;
		t.sourcePort = c.port;
		t.sourceHostname = hostName(c.ip);
		t.seqNo = seq;
		if (remark != null) t.properties.setProperty("DATABASE_SPECIFIC", remark);
		return t;
	}

	/** Looks each address up once */
	private String hostName(String ip) {
		return hostNames.computeIfAbsent(ip, a -> {
			try { return InetAddress.getByName(a).getHostName(); } catch (Exception e) { return a; }
		});
	}

	/** Counts the rows while every token and value layout is known; then the last DONE of the message gives the count */
	private Reply decodeReply(Conn c, byte[] m) {
		Reply r = new Reply();
		Buf b = reader(c, m);
		try {
			while (b.p < b.end) {
				int t = b.u8();
				if (t == 0xD1 || t == 0xD2 || t == 0xD7) { // ROW, NBCROW (7.3), PARAMS (5.0)
					row(b, t == 0xD7 ? c.params : c.cols, t == 0xD2);
					if (t != 0xD7) r.rows++;
				} else if (t >= 0xFD) { // DONE, DONEPROC, DONEINPROC
					done(b, c, r);
				} else if (t == 0xAD) { // LOGINACK: length, interface or status, TDS version, program name and version
					int end = b.u16() + b.p;
					b.u8();
					r.loginAck = (int) new Buf(m, b.p, end, true).u32();
					int major = r.loginAck >>> 24;
					c.tds = major == 7 ? 0x70 : major == 5 ? 0x50 : Math.min(major, 0x74);
					c.tdsKnown = true;
					b.p = end;
				} else if (!token(c, b, t, r) && !skipToken(b, t, c.tds == 0x50)) {
					r.rowsOk = false;
					break;
				}
			}
		} catch (RuntimeException e) {
			r.rowsOk = false;
		}
		int k = m.length - (c.tds >= 0x72 ? 13 : 9);
		if (!r.rowsOk && k >= 0 && (m[k] & 0xFF) >= 0xFD) done(new Buf(m, k + 1, m.length, b.bigEndian), c, r);
		return r;
	}

	/** DONE: status, current command or transaction state, count (8 bytes from TDS 7.2 on) */
	private static void done(Buf b, Conn c, Reply r) {
		int status = b.u16();
		b.skip(2);
		r.done(status, c.tds >= 0x72 ? b.u64() : b.u32());
	}

	/** Reads a message, little-endian unless bigEndian; reading past its end throws IndexOutOfBoundsException */
	static final class Buf {
		final byte[] b;
		final int end;
		final boolean bigEndian;
		int p;

		Buf(byte[] b, int p, int end, boolean bigEndian) { this.b = b; this.p = p; this.end = end; this.bigEndian = bigEndian; }
		int u8() { skip(1); return b[p - 1] & 0xFF; }
		int u16() { int x = u8(), y = u8(); return bigEndian ? x << 8 | y : y << 8 | x; }
		long u32() { long x = u16(), y = u16(); return bigEndian ? x << 16 | y : y << 16 | x; }
		long u64() { long x = u32(), y = u32(); return bigEndian ? x << 32 | y : y << 32 | x; }
		String str(long n, Charset cs) { skip(n); return new String(b, p - (int) n, (int) n, cs); }

		void skip(long n) {
			if (n < 0 || n > end - p) throw new IndexOutOfBoundsException("past the end of the TDS message");
			p += (int) n;
		}
	}

	/** Reads a TYPE_INFO (TDS 7.x) or the data type and length of a format (TDS 5.0, tds 0x50) */
	static int typeInfo(Buf b, int tds) {
		int ty = b.u8();
		boolean s5 = tds == 0x50;
		switch (ty) {
			case 0x1F: return 0;
			case 0x30: case 0x32: return 1;
			case 0x34: case 0x41: return 2;
			case 0x38: case 0x3A: case 0x3B: case 0x7A: case 0x31: case 0x33: case 0x42: return 4;
			case 0x3C: case 0x3D: case 0x3E: case 0x7F: case 0xBF: case 0x43: return 8;
			case 0x28: if (s5) break; return BYTELEN;
			case 0x6A: case 0x6C: case 0x37: case 0x3F: b.skip(3); return BYTELEN;
			case 0x29: case 0x2A: case 0x2B: case 0x24: if (s5) break; b.u8(); return BYTELEN;
			case 0x26: case 0x68: case 0x6D: case 0x6E: case 0x6F: case 0x2F: case 0x27: case 0x2D: case 0x25:
			case 0x7B: case 0x93: case 0x44: case 0x67:
				b.u8(); return BYTELEN;
			case 0xE1: if (!s5) break; b.skip(4); return LONGLEN;
			case 0xAF: if (s5) { b.skip(4); return LONGLEN; } // else BIGCHAR:
			case 0xA7: case 0xE7: case 0xEF: {
				int n = b.u16();
				if (tds >= 0x71) b.skip(5); // collation
				return n == 0xFFFF ? PLP : USHORTLEN;
			}
			case 0xA5: case 0xAD: return b.u16() == 0xFFFF ? PLP : USHORTLEN;
			case 0xAE: if (!s5) break; // else UNITEXT:
			case 0x22: case 0x23: case 0x63:
				b.skip(4);
				if (s5) b.skip(b.u16()); // table name
				else if (ty != 0x22 && tds >= 0x71) b.skip(5);
				return TEXT;
			case 0x62: if (s5) break; b.skip(4); return LONGLEN;
			case 0xF1: // XML: schema present, then database, owner, collection
				if (s5) break;
				if (b.u8() != 0) for (int i = 0; i < 3; i++) b.skip(2 * (i < 2 ? b.u8() : b.u16()));
				return PLP;
		}
		throw new IllegalArgumentException("unknown TDS data type " + ty);
	}

	/** Reads one value: its bytes when keep, else (and for NULL) null */
	static byte[] value(Buf b, int col, boolean keep) {
		long n = col;
		if (col == BYTELEN) n = b.u8();
		else if (col == USHORTLEN && (n = b.u16()) == 0xFFFF) return null;
		else if (col == LONGLEN) n = b.u32();
		else if (col == TEXT) {
			int ptr = b.u8();
			if (ptr == 0) return null;
			b.skip(ptr + 8); // text pointer, timestamp
			n = b.u32();
		} else if (col == PLP) {
			if (b.u64() == -1L) return null;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (long k; (k = b.u32()) != 0; o.write(b.b, b.p - (int) k, keep ? (int) k : 0)) b.skip(k);
			return keep ? o.toByteArray() : null;
		}
		b.skip(n);
		return keep ? Arrays.copyOfRange(b.b, b.p - (int) n, b.p) : null;
	}

	/** Skips a ROW (or an NBCROW, with its null bitmap) laid out by cols */
	static void row(Buf b, int[] cols, boolean nbc) {
		if (cols == null) throw new IllegalStateException("row without format");
		int bitmap = b.p;
		if (nbc) b.skip((cols.length + 7) / 8);
		for (int i = 0; i < cols.length; i++) {
			if (!nbc || (b.b[bitmap + i / 8] >> (i % 8) & 1) == 0) value(b, cols[i], false);
		}
	}

	/** Skips a token by the length class in its type byte; false when that gives no length */
	static boolean skipToken(Buf b, int t, boolean tds5) {
		switch (t & 0x30) {
			case 0x30: b.skip(1 << ((t >> 2) & 3)); return true;
			case 0x20: b.skip(tds5 && t == 0x65 ? b.u8() : tds5 && t < 0x80 ? b.u32() : b.u16()); return true;
			default: return false;
		}
	}

	/** Creates SCHEMA.RECORDS when missing: the columns of DatabaseSink's RECORDMASTER, then id, status, detail, orphan */
	public boolean accepts(Connection conn) {
		synchronized (conn) {
			try {
				try (ResultSet rs = conn.getMetaData().getTables(null, schema, "RECORDS", null)) {
					if (rs.next()) return true;
				}
				try (Statement st = conn.createStatement(); ResultSet rs = conn.getMetaData().getSchemas(null, schema)) {
					if (!rs.next()) st.executeUpdate("CREATE SCHEMA " + schema);
					st.executeUpdate("CREATE TABLE " + schema + ".RECORDS (src_ip varchar(64) NOT NULL, src_hostname varchar(256), "
							+ "src_port varchar(10) NOT NULL, dest_ip varchar(64) NOT NULL, dest_hostname varchar(256), "
							+ "dest_port varchar(10) NOT NULL, seq_num bigint NOT NULL, isvalid char(1) NOT NULL, "
							+ "request_time timestamp, response_time timestamp NOT NULL, completion_time bigint, "
							+ "spid varchar(20) NOT NULL, sql_query clob, request_size bigint NOT NULL, response_size bigint NOT NULL, "
							+ "total_rows_returned int NOT NULL, remarks varchar(512), server_type int NOT NULL, "
							+ "status varchar(16) NOT NULL, failure_detail varchar(2048), isorphan char(1) NOT NULL)");
				}
				conn.commit();
				return true;
			} catch (SQLException e) {
				rollback(conn, "Database error, could not create " + schema + ".RECORDS", e);
				return false;
			}
		}
	}

	/** Inserts a record (not a deferred notice) into SCHEMA.RECORDS */
	public void handle(Connection conn, TaskInfo t) {
		if (t.isDeferred()) return;
		Date start = t.getStartTime(), end = t.getEndTime();
		Object[] v = {t.getSourceIp(), cut(t.getSourceHostname(), 256), t.getSourcePort(), t.getDestIp(), cut(t.getDestHostname(), 256),
				t.getDestPort(), t.getSeqNo(), t.isActive() ? "Y" : "N", start == null ? null : new Timestamp(start.getTime()),
				new Timestamp(end.getTime()), start == null ? -1L : end.getTime() - start.getTime(), t.getConnId(), t.getStatement(),
				t.getBytesSent(), t.getBytesReceived(), t.getRowsReturned(), cut(t.getProperties().getProperty("DATABASE_SPECIFIC"), 512),
				t.getId(), t.getStatus().name(), cut(t.getFailureDetail(), 2048), t.isOrphan() ? "Y" : "N"};
		synchronized (conn) {
			try (PreparedStatement p = conn.prepareStatement("insert into " + schema + ".RECORDS values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
				for (int i = 0; i < v.length; i++) p.setObject(i + 1, v[i]);
				p.executeUpdate();
				conn.commit();
			} catch (SQLException e) {
				rollback(conn, "Database error, could not store a record in " + schema + ".RECORDS", e);
			}
		}
	}

	private static void rollback(Connection conn, String msg, SQLException e) {
		LOG.log(Level.SEVERE, msg, e);
		try { conn.rollback(); } catch (SQLException x) { /* logged above */ }
	}

	private static String cut(String s, int n) {
		return s == null || s.length() <= n ? s : s.substring(0, n);
	}
}
