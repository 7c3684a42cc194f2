/*
 * A small command-line client for the TDS stand-in (TdsServer), which stands in for the SQL Server and Sybase
 * client tools: it logs in over plain TCP (TDS 7.2 PRELOGIN + LOGIN7, or the TDS 5.0 login record), sends each
 * statement (SQL batch, sp_executesql RPC, or TDS_LANGUAGE) and prints the columns, rows, row counts and errors.
 * Usage: TdsClient <mssql|sybase> <host> <port> [--charset NAME] [--rpc] [statement ...]
 * Without statements it reads one statement per line from standard input.
 */
package standin;

import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;

import standin.TdsServer.Buf;

public class TdsClient {
	public static void main(String[] args) throws IOException {
		boolean syb = args[0].equals("sybase"), rpc = false;
		String charsetName = "iso_1";
		List<String> statements = new ArrayList<>();
		for (int i = 3; i < args.length; i++) {
			if (args[i].equals("--charset")) {
				charsetName = args[++i];
			} else if (args[i].equals("--rpc")) {
				rpc = true;
			} else {
				statements.add(args[i]);
			}
		}
		if (statements.isEmpty()) {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = r.readLine()) != null;) {
				if (!line.isBlank()) {
					statements.add(line);
				}
			}
		}
		Charset cs = syb ? TdsServer.charset(charsetName) : StandardCharsets.UTF_16LE;
		int size = syb ? 512 : 4096;
		try (Socket s = new Socket(args[1], Integer.parseInt(args[2]))) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			boolean[] lng = new boolean[0];
			if (syb) {
				TdsServer.write(out, 0x02, 0, login5(args[1], charsetName), size);
				lng = print(in, true, cs, lng);
			} else {
				int pid = (int) ProcessHandle.current().pid();
				byte[] threadId = new Buf().be4(pid).toByteArray();
				TdsServer.write(out, 0x12, 0, TdsServer.prelogin(new byte[] {9, 0, 0, 0, 0, 0}, new byte[] {2}, new byte[] {0}, threadId, new byte[] {0}), size);
				TdsServer.read(in, new int[1]);
				TdsServer.write(out, 0x10, 0, login7(args[1], pid), size);
				print(in, false, cs, lng);
			}
			for (String sql : statements) {
				if (syb) {
					byte[] text = sql.getBytes(cs);
					TdsServer.write(out, 0x0F, 0, new Buf().b(0x21).s4(text.length + 1).b(0).a(text).toByteArray(), size);
				} else {
					// ALL_HEADERS: total length 22, one transaction descriptor header (length 18, type 2, descriptor 0, 1 request).
					Buf m = new Buf().s4(22).s4(18).s2(2).s8(0).s4(1);
					if (rpc) {
						byte[] text = sql.getBytes(cs);
						m.s2(0xffff).s2(10).s2(0).b(0).b(0).b(0xE7);
						if (text.length <= 8000) {
							m.s2(8000).a(new byte[] {0x09, 0x04, (byte) 0xD0, 0x00, 0x34}).s2(text.length).a(text);
						} else {
							m.s2(0xffff).a(new byte[] {0x09, 0x04, (byte) 0xD0, 0x00, 0x34}).s8(text.length).s4(text.length).a(text).s4(0);
						}
					} else {
						m.u(sql);
					}
					TdsServer.write(out, rpc ? 0x03 : 0x01, 0, m.toByteArray(), size);
				}
				lng = print(in, syb, cs, lng);
			}
		}
	}

	/** LOGIN7 (TDS 7.2): fixed part of 94 bytes with offset/length pairs, then the UCS-2 strings; user sa, no password. */
	static byte[] login7(String server, int pid) {
		String[] f = {"localhost", "sa", "", "standin TdsClient", server, "", "standin", "", "master"};
		Buf h = new Buf().s4(0x72090002).s4(4096).s4(0x07000000).s4(pid).s4(0).b(0xE0).b(0x03).b(0).b(0).s4(0).s4(0x0409);
		Buf d = new Buf();
		for (String v : f) {
			h.s2(94 + d.size()).s2(v.length());
			d.u(v);
		}
		h.a(new byte[6]).s2(94 + d.size()).s2(0).s2(94 + d.size()).s2(0).s2(94 + d.size()).s2(0).s4(0);
		return new Buf().s4(94 + d.size()).a(h.toByteArray()).a(d.toByteArray()).toByteArray();
	}

	/** The TDS 4.2/5.0 login record (568 bytes, little-endian, ASCII), then a CAPABILITY token. */
	static byte[] login5(String server, String charset) {
		byte[] l = new byte[568];
		put(l, 0, "localhost", 30);
		put(l, 31, "sa", 30);
		put(l, 93, Long.toString(ProcessHandle.current().pid()), 30);
		System.arraycopy(new byte[] {3, 1, 6, 10, 9, 1, 1}, 0, l, 124, 7);
		put(l, 140, "standin TdsClient", 30);
		put(l, 171, server, 30);
		l[457] = 2;
		System.arraycopy(new byte[] {5, 0, 0, 0}, 0, l, 458, 4);
		put(l, 462, "standin", 10);
		System.arraycopy(new byte[] {5, 0, 0, 0, 0, 13, 17}, 0, l, 473, 7);
		put(l, 480, "us_english", 30);
		l[511] = 1;
		put(l, 525, charset, 30);
		l[556] = 1;
		put(l, 557, "512", 6);
		// CAPABILITY: request mask (TDS_REQ_LANG only), empty response mask.
		Buf cap = new Buf().b(1).b(14).a(new byte[13]).b(2).b(2).b(14).a(new byte[14]);
		return new Buf().a(l).tok(0xE2, cap).toByteArray();
	}

	/** A login record string: the text in a field of max bytes, followed by its length byte. */
	static void put(byte[] l, int off, String v, int max) {
		byte[] b = v.getBytes(StandardCharsets.ISO_8859_1);
		int n = Math.min(b.length, max);
		System.arraycopy(b, 0, l, off, n);
		l[off + max] = (byte) n;
	}

	/** Reads one reply and prints it; returns the LONGCHAR flags of the last TDS 5.0 row format. */
	static boolean[] print(DataInputStream in, boolean syb, Charset cs, boolean[] lng) throws IOException {
		byte[] m = TdsServer.read(in, new int[1]);
		if (m == null) {
			throw new EOFException("connection closed by the server");
		}
		ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
		while (b.hasRemaining()) {
			int t = b.get() & 0xff;
			if (t == 0x81) {
				int n = b.getShort();
				String[] names = new String[n];
				for (int i = 0; i < n; i++) {
					b.position(b.position() + 14);
					names[i] = str(b, b.get() & 0xff, StandardCharsets.UTF_16LE);
				}
				lng = new boolean[n];
				System.out.println(String.join("\t", names));
			} else if (t == 0xEE) {
				b.getShort();
				int n = b.getShort();
				String[] names = new String[n];
				lng = new boolean[n];
				for (int i = 0; i < n; i++) {
					names[i] = new String(bytes(b, b.get() & 0xff), cs);
					b.position(b.position() + 5);
					lng[i] = (b.get() & 0xff) == 0xAF;
					b.position(b.position() + (lng[i] ? 4 : 1));
					int locale = b.get() & 0xff;
					b.position(b.position() + locale);
				}
				System.out.println(String.join("\t", names));
			} else if (t == 0xD1) {
				String[] row = new String[lng.length];
				for (int i = 0; i < row.length; i++) {
					if (syb) {
						int len = lng[i] ? b.getInt() : b.get() & 0xff;
						row[i] = len == 0 ? "NULL" : new String(bytes(b, len), cs);
					} else {
						int len = b.getShort() & 0xffff;
						row[i] = len == 0xffff ? "NULL" : str(b, len / 2, StandardCharsets.UTF_16LE);
					}
				}
				System.out.println(String.join("\t", row));
			} else if (t == 0xFD || t == 0xFE || t == 0xFF) {
				int status = b.getShort();
				b.getShort();
				long count = syb ? b.getInt() : b.getLong();
				if ((status & 0x12) == 0x10) {
					System.out.println("(" + count + " rows affected)");
				}
			} else if (t == 0xAA || t == 0xE5) {
				int len = b.getShort() & 0xffff, end = b.position() + len;
				int number = b.getInt();
				b.getShort();
				String msg;
				if (syb) {
					int stateLen = b.get() & 0xff;
					b.position(b.position() + stateLen + 3);
					msg = new String(bytes(b, b.getShort() & 0xffff), cs);
				} else {
					msg = str(b, b.getShort() & 0xffff, StandardCharsets.UTF_16LE);
				}
				System.out.println("Msg " + number + ": " + msg);
				b.position(end);
			} else {
				// Other tokens (LOGINACK, ENVCHANGE, INFO, CAPABILITY ...) carry a 2-byte length.
				int len = b.getShort() & 0xffff;
				b.position(b.position() + len);
			}
		}
		return lng;
	}

	static byte[] bytes(ByteBuffer b, int n) {
		byte[] x = new byte[n];
		b.get(x);
		return x;
	}

	static String str(ByteBuffer b, int chars, Charset cs) {
		return new String(bytes(b, chars * 2), cs);
	}
}
