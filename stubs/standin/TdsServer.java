/*
 * Stand-in for Microsoft SQL Server and Sybase ASE servers, which cannot run here: a small TDS endpoint on the
 * 127.0.0.1 ports of its settings file. It logs clients in, runs each statement for real on an embedded H2
 * database (one in-memory database per flavour) and answers in TDS 7.2 (SQL Server) or TDS 5.0 (Sybase) with rows,
 * row counts or errors. It also gives the SQL Server Browser reply (UDP) and the Sybase discovery reply (UDP).
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TdsServer {
	private static final Logger LOG = Logger.getLogger("com.brarovia.sqlshark");
	private static final AtomicInteger SPIDS = new AtomicInteger(51);
	/** Collation of the NVARCHAR columns: LCID 0x0409, sort id 52 (Latin1_General_CI_AS). */
	private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/standin/standin.properties")) {
			p.load(in);
		}
		InetAddress bind = InetAddress.getByName(p.getProperty("bind", "127.0.0.1"));
		String instance = p.getProperty("mssql.instance", "SHARK"), sybName = p.getProperty("sybase.name", "SYBSHARK");
		int msPort = Integer.parseInt(p.getProperty("mssql.port", "14330"));
		int sybPort = Integer.parseInt(p.getProperty("sybase.port", "15000"));
		Class.forName("org.h2.Driver");
		listen(new ServerSocket(msPort, 50, bind), false, instance);
		listen(new ServerSocket(sybPort, 50, bind), true, sybName);
		udp(new DatagramSocket(Integer.parseInt(p.getProperty("browser.port", "1434")), bind),
				q -> q.length > 0 && (q[0] == 2 || q[0] == 3) ? browserReply(instance, msPort) : null);
		udp(new DatagramSocket(Integer.parseInt(p.getProperty("sybase.discovery.port", "2638")), bind),
				q -> new String(q, StandardCharsets.ISO_8859_1).contains("CONNECTIONLESS_TDS") ? discoveryReply(sybName, sybPort) : null);
		System.out.println("standin: mssql " + instance + " on " + msPort + ", sybase " + sybName + " on " + sybPort);
	}

	static void listen(ServerSocket ss, boolean syb, String name) {
		new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					new Thread(() -> serve(s, syb, name), "standin-client").start();
				} catch (IOException e) {
					LOG.log(Level.WARNING, "standin accept failed", e);
				}
			}
		}, "standin-" + name).start();
	}

	static void udp(DatagramSocket ds, Function<byte[], byte[]> answer) {
		new Thread(() -> {
			while (true) {
				try {
					DatagramPacket d = new DatagramPacket(new byte[2048], 2048);
					ds.receive(d);
					byte[] reply = answer.apply(Arrays.copyOf(d.getData(), d.getLength()));
					if (reply != null) {
						ds.send(new DatagramPacket(reply, reply.length, d.getSocketAddress()));
						System.out.println("standin: UDP " + ds.getLocalPort() + " answered " + d.getSocketAddress());
					}
				} catch (IOException e) {
					LOG.log(Level.WARNING, "standin UDP failed", e);
				}
			}
		}, "standin-udp").start();
	}

	/** SVR_RESP: 0x05, length (2 bytes LE), then the cp1252 text. */
	static byte[] browserReply(String instance, int port) {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			host = "localhost";
		}
		byte[] text = ("ServerName;" + host + ";InstanceName;" + instance + ";IsClustered;No;Version;9.00.0000.00;tcp;" + port + ";;")
				.getBytes(Charset.forName("windows-1252"));
		return new Buf().b(5).s2(text.length).a(text).toByteArray();
	}

	/** 0x1b, 0, 0, total length, 0 x4, 0x12, "CONNECTIONLESS_TDS", 0 x12, name length + 1 (byte 39), name, 0, 0, 0, port (4 bytes BE). */
	static byte[] discoveryReply(String name, int port) {
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		Buf r = new Buf().b(0x1b).b(0).b(0).b(47 + n.length).s4(0).b(18).a("CONNECTIONLESS_TDS".getBytes(StandardCharsets.US_ASCII));
		r.a(new byte[12]).b(n.length + 1).a(n).b(0).b(0).b(0);
		return r.b(port >>> 24).b(port >>> 16).b(port >>> 8).b(port).toByteArray();
	}

	static void serve(Socket s, boolean syb, String name) {
		int spid = syb ? 0 : SPIDS.getAndIncrement();
		String tag = syb ? "[sybase] " : "[mssql spid " + spid + "] ";
		try (s; Connection c = DriverManager.getConnection("jdbc:h2:mem:" + (syb ? "sybase" : "mssql") + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1")) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			Charset cs = StandardCharsets.ISO_8859_1;
			int[] type = new int[1];
			byte[] m;
			while ((m = read(in, type)) != null) {
				ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
				Buf r = new Buf();
				if (type[0] == 0x12) {
					r.a(prelogin(new byte[] {9, 0, 0, 0, 0, 0}, new byte[] {2}, new byte[] {0}, new byte[0], new byte[] {0}));
				} else if (type[0] == 0x10) {
					String user = ucs(b, b.getShort(40) & 0xffff, b.getShort(42) & 0xffff);
					String db = ucs(b, b.getShort(68) & 0xffff, b.getShort(70) & 0xffff);
					db = db.isEmpty() ? "master" : db;
					System.out.println(tag + "login user=" + user + " database=" + db);
					Buf ack = new Buf().b(1).be4(0x72090002).bv("Microsoft SQL Server").be4(0x09000000);
					r.tok(0xAD, ack).tok(0xE3, new Buf().b(1).bv(db).bv("master"));
					done(r, false, 0, 0, 0);
				} else if (type[0] == 0x02) {
					String user = new String(m, 31, m[61], StandardCharsets.ISO_8859_1);
					String lcharset = m.length > 555 ? new String(m, 525, m[555], StandardCharsets.ISO_8859_1) : "iso_1";
					cs = charset(lcharset);
					System.out.println(tag + "login user=" + user + " charset=" + lcharset + " (" + cs + ")");
					Buf ack = new Buf().b(5).b(5).b(0).b(0).b(0);
					byte[] sn = name.getBytes(StandardCharsets.ISO_8859_1);
					r.tok(0xAD, ack.b(sn.length).a(sn).b(15).b(0).b(0).b(0));
					done(r, true, 0, 0, 0);
				} else if (syb && type[0] == 0x0F && m.length > 5 && m[0] == 0x21) {
					run(c, new String(m, 6, b.getInt(1) - 1, cs), true, cs, name, tag, r);
				} else if (syb && type[0] == 0x01) {
					run(c, new String(m, cs), true, cs, name, tag, r);
				} else if (type[0] == 0x01) {
					int h = b.getInt(0);
					run(c, new String(m, h, m.length - h, StandardCharsets.UTF_16LE), false, cs, name, tag, r);
				} else if (type[0] == 0x03) {
					rpc(c, b, name, tag, r);
				} else {
					LOG.warning("standin: ignored packet type " + type[0]);
					continue;
				}
				write(out, 0x04, spid, r.toByteArray(), syb ? 512 : 4096);
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, "standin connection ended", e);
		}
	}

	/** sp_executesql (ProcID 10 or by name): the first parameter (NVARCHAR/NCHAR, PLP too, or NTEXT) is the statement. */
	static void rpc(Connection c, ByteBuffer b, String server, String tag, Buf r) throws SQLException {
		b.position(b.getInt(0));
		int nl = b.getShort() & 0xffff;
		String proc = nl == 0xffff ? (b.getShort() == 10 ? "sp_executesql" : "#proc") : ucs(b, b.position(), nl);
		if (nl != 0xffff) {
			b.position(b.position() + nl * 2);
		}
		b.getShort();
		String sql = null;
		if (proc.equalsIgnoreCase("sp_executesql") && b.hasRemaining()) {
			int pn = b.get() & 0xff;
			b.position(b.position() + pn * 2 + 1);
			int t = b.get() & 0xff;
			int max = t == 0x63 ? b.getInt() : b.getShort() & 0xffff;
			b.position(b.position() + 5);
			ByteArrayOutputStream v = new ByteArrayOutputStream();
			if (t != 0x63 && max == 0xffff) {
				b.getLong();
				for (int n; (n = b.getInt()) != 0; b.position(b.position() + n)) {
					v.write(b.array(), b.position(), n);
				}
			} else {
				int n = t == 0x63 ? b.getInt() : b.getShort() & 0xffff;
				v.write(b.array(), b.position(), n == 0xffff || n < 0 ? 0 : n);
			}
			sql = v.toString(StandardCharsets.UTF_16LE);
		}
		if (sql == null) {
			System.out.println(tag + "RPC " + proc);
			error(r, false, 2812, "S0001", "Could not find stored procedure '" + proc + "'.", server, StandardCharsets.UTF_16LE);
		} else {
			run(c, sql, false, StandardCharsets.UTF_16LE, server, tag, r);
		}
	}

	/** Runs one statement on H2 and appends the reply tokens: result set + DONE, DONE with the update count, or error + DONE. */
	static void run(Connection c, String sql, boolean syb, Charset cs, String server, String tag, Buf r) {
		System.out.println(tag + sql);
		try (Statement st = c.createStatement()) {
			if (!st.execute(sql)) {
				done(r, syb, 0x10, 0, st.getUpdateCount());
				return;
			}
			ResultSet rs = st.getResultSet();
			int n = rs.getMetaData().getColumnCount();
			List<String[]> rows = new ArrayList<>();
			while (rs.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
			if (syb) {
				rows5(r, rs.getMetaData(), rows, cs);
			} else {
				r.b(0x81).s2(n);
				for (int i = 1; i <= n; i++) {
					r.s4(0).s2(1).b(0xE7).s2(8000).a(COLLATION).bv(rs.getMetaData().getColumnLabel(i));
				}
				for (String[] row : rows) {
					r.b(0xD1);
					for (String v : row) {
						v = v == null ? null : v.substring(0, Math.min(v.length(), 4000));
						if (v == null) {
							r.s2(0xffff);
						} else {
							r.s2(v.length() * 2).u(v);
						}
					}
				}
			}
			done(r, syb, 0x10, 0xC1, rows.size());
		} catch (SQLException e) {
			String msg = e.getMessage();
			int cut = msg.indexOf("; SQL statement:");
			error(r, syb, e.getErrorCode(), e.getSQLState(), cut > 0 ? msg.substring(0, cut) : msg, server, cs);
		}
	}

	/** TDS 5.0 ROWFMT + ROW tokens; a column is VARCHAR (0x27, 1-byte lengths) unless a value needs LONGCHAR (0xAF, 4-byte lengths). */
	static void rows5(Buf r, ResultSetMetaData md, List<String[]> rows, Charset cs) throws SQLException {
		int n = md.getColumnCount();
		boolean[] lng = new boolean[n];
		List<byte[][]> enc = new ArrayList<>();
		for (String[] row : rows) {
			byte[][] e = new byte[n][];
			for (int i = 0; i < n; i++) {
				// An empty string goes as one blank, since a zero length means NULL.
				e[i] = row[i] == null ? null : (row[i].isEmpty() ? " " : row[i]).getBytes(cs);
				lng[i] |= e[i] != null && e[i].length > 255;
			}
			enc.add(e);
		}
		Buf f = new Buf().s2(n);
		for (int i = 0; i < n; i++) {
			byte[] label = md.getColumnLabel(i + 1).getBytes(cs);
			f.b(label.length).a(label).b(0x20).s4(0).b(lng[i] ? 0xAF : 0x27);
			(lng[i] ? f.s4(Integer.MAX_VALUE) : f.b(255)).b(0);
		}
		r.tok(0xEE, f);
		for (byte[][] e : enc) {
			r.b(0xD1);
			for (int i = 0; i < n; i++) {
				int len = e[i] == null ? 0 : e[i].length;
				(lng[i] ? r.s4(len) : r.b(len)).a(e[i] == null ? new byte[0] : e[i]);
			}
		}
	}

	/** ERROR (TDS 7.2) or EED (TDS 5.0) token, then DONE with DONE_ERROR. */
	static void error(Buf r, boolean syb, int number, String sqlState, String msg, String server, Charset cs) {
		if (syb) {
			byte[] state = (sqlState == null ? "" : sqlState).getBytes(StandardCharsets.US_ASCII), text = msg.getBytes(cs);
			byte[] sn = server.getBytes(cs);
			Buf e = new Buf().s4(number).b(1).b(16).b(state.length).a(state).b(0).s2(0);
			r.tok(0xE5, e.s2(text.length).a(text).b(sn.length).a(sn).b(0).s2(1));
		} else {
			r.tok(0xAA, new Buf().s4(number).b(1).b(16).s2(msg.length()).u(msg).bv(server).bv("").s4(1));
		}
		done(r, syb, 0x02, 0, 0);
	}

	/** DONE: status(2) curCmd(2) count(8) in TDS 7.2; status(2) tranState(2) count(4) in TDS 5.0. */
	static void done(Buf r, boolean syb, int status, int curCmd, long count) {
		r.b(0xFD).s2(status);
		if (syb) {
			r.s2(0).s4((int) count);
		} else {
			r.s2(curCmd).s8(count);
		}
	}

	/** PRELOGIN options 0..n-1 (offset and length big-endian), terminator 0xFF, then the option data. */
	static byte[] prelogin(byte[]... opts) {
		Buf h = new Buf(), d = new Buf();
		for (int i = 0; i < opts.length; i++) {
			int off = opts.length * 5 + 1 + d.size();
			h.b(i).b(off >> 8).b(off).b(opts[i].length >> 8).b(opts[i].length);
			d.a(opts[i]);
		}
		return h.b(0xFF).a(d.toByteArray()).toByteArray();
	}

	/** Sybase character set names to Java ones; unknown names fall back to ISO-8859-1. */
	static Charset charset(String sybase) {
		String n = sybase.equalsIgnoreCase("iso_1") ? "ISO-8859-1" : sybase.equalsIgnoreCase("utf8") ? "UTF-8" : sybase;
		try {
			return Charset.forName(n);
		} catch (RuntimeException e) {
			return StandardCharsets.ISO_8859_1;
		}
	}

	static String ucs(ByteBuffer b, int off, int chars) {
		return new String(b.array(), off, chars * 2, StandardCharsets.UTF_16LE);
	}

	/** One message: the payloads of packets up to the one with status bit 0x01 (end of message); null at end of stream. */
	static byte[] read(DataInputStream in, int[] type) throws IOException {
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		byte[] h = new byte[8];
		do {
			int t = in.read();
			if (t < 0) {
				return null;
			}
			h[0] = (byte) t;
			in.readFully(h, 1, 7);
			type[0] = t;
			byte[] p = new byte[(((h[2] & 0xff) << 8) | (h[3] & 0xff)) - 8];
			in.readFully(p);
			m.write(p);
		} while ((h[1] & 1) == 0);
		return m.toByteArray();
	}

	/** Sends a message in packets of at most size bytes: type, status (0x01 on the last), length BE, spid BE, packet id, window 0. */
	static void write(OutputStream out, int type, int spid, byte[] data, int size) throws IOException {
		int off = 0, id = 1;
		do {
			int n = Math.min(size - 8, data.length - off);
			Buf p = new Buf().b(type).b(off + n == data.length ? 1 : 0).b((n + 8) >> 8).b(n + 8).b(spid >> 8).b(spid).b(id++).b(0);
			out.write(p.a(Arrays.copyOfRange(data, off, off + n)).toByteArray());
			off += n;
		} while (off < data.length);
		out.flush();
	}

	/** Byte builder: little-endian integers unless named be; u = UCS-2LE text, bv = B_VARCHAR, tok = token + 2-byte length + body. */
	static class Buf extends ByteArrayOutputStream {
		Buf b(int v) {
			write(v);
			return this;
		}

		Buf s2(int v) {
			return b(v).b(v >> 8);
		}

		Buf s4(int v) {
			return s2(v).s2(v >> 16);
		}

		Buf s8(long v) {
			return s4((int) v).s4((int) (v >> 32));
		}

		Buf be4(int v) {
			return b(v >> 24).b(v >> 16).b(v >> 8).b(v);
		}

		Buf a(byte[] x) {
			write(x, 0, x.length);
			return this;
		}

		Buf u(String s) {
			return a(s.getBytes(StandardCharsets.UTF_16LE));
		}

		Buf bv(String s) {
			return b(s.length()).u(s);
		}

		Buf tok(int token, Buf body) {
			return b(token).s2(body.size()).a(body.toByteArray());
		}
	}
}
