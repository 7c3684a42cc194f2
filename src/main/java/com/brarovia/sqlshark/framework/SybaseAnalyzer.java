package com.brarovia.sqlshark.framework;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Sybase Plugin 1.0: decodes TDS 5.0 for Sybase servers (version ids 3, 4, 5)
 */
public final class SybaseAnalyzer extends TdsAnalyzer {

	/** Sybase character set names, each followed by its Java name; other names are tried as Java names */
	private static final String[] CHARSETS = ("iso_1 ISO-8859-1 utf8 UTF-8 roman8 ISO-8859-1 ascii_8 ISO-8859-1 mac x-MacRoman "
			+ "iso15 ISO-8859-15 iso88592 ISO-8859-2 iso88595 ISO-8859-5 iso88596 ISO-8859-6 iso88597 ISO-8859-7 greek8 ISO-8859-7 "
			+ "iso88598 ISO-8859-8 iso88599 ISO-8859-9 turkish8 ISO-8859-9 koi8 KOI8-R eucjis EUC-JP sjis Shift_JIS eucgb GB2312 "
			+ "cp936 GBK eucksc EUC-KR tis620 TIS-620").split(" ");
	/** Charset registered for each server (flow key), looked up once; null when none is usable */
	private final Map<String, Charset> charsets = new HashMap<String, Charset>();

	public SybaseAnalyzer() {
		super("SYBASE", 5000);
	}

	int defaultTds(int id) { return 0x50; }

	int versionId(int v) { return -1; }

	void clear() {
		super.clear();
		charsets.clear();
	}

	String[] decodeRequest(Conn c, int type, byte[] m) {
		if (type == 2) { // login record: byte order (lint2) and lcharset
			if (m.length > 556) {
				if (m[124] == 2 || m[124] == 3) c.bigEndian = m[124] == 2;
				c.loginCharset = toCharset(new String(m, 525, Math.min(m[555] & 0xFF, 30), StandardCharsets.ISO_8859_1));
			}
			return null;
		}
		Charset cs = charset(c);
		if (type == 1) return new String[] {"Language", new String(m, cs).trim()};
		Buf b = reader(c, m);
		if (type == 3) return new String[] {"RPC", b.str(b.u8(), cs)};
		while (type == 0x0F && b.p < b.end) {
			int t = b.u8();
			if (t == 0x21) { // LANGUAGE: length, status, text
				long n = b.u32() - 1;
				b.u8();
				return new String[] {"Language", b.str(n, cs).trim()};
			}
			if (t == 0xE6) { // DBRPC: length, name, options
				b.u16();
				return new String[] {"RPC", b.str(b.u8(), cs)};
			}
			if (t == 0xE7 || t == 0x62) { // DYNAMIC, DYNAMIC2
				boolean wide = t == 0x62;
				b.skip(wide ? 4 : 2);
				int op = b.u8();
				b.u8();
				String id = b.str(b.u8(), cs);
				if ((op & 0x09) != 0) return new String[] {"Dynamic", b.str(wide ? b.u32() : b.u16(), cs).trim()};
				return op == 0x02 ? new String[] {"Dynamic", "execute " + id} : null;
			}
			if (!skipToken(b, t, true)) return null;
		}
		return null;
	}

	boolean token(Conn c, Buf b, int t, Reply r) {
		if (t == 0xEE || t == 0x61 || t == 0xEC || t == 0x20) { // ROWFMT, ROWFMT2, PARAMFMT, PARAMFMT2
			boolean wide = t < 0x80, rows = t == 0xEE || t == 0x61;
			long len = wide ? b.u32() : b.u16();
			int start = b.p;
			if (rows) c.cols = null; else c.params = null;
			int[] cols = new int[b.u16()];
			for (int i = 0; i < cols.length; i++) {
				for (int k = t == 0x61 ? 5 : 1; k > 0; k--) b.skip(b.u8()); // names
				b.skip(wide ? 8 : 5); // status, user type
				cols[i] = typeInfo(b, 0x50);
				b.skip(b.u8()); // locale
			}
			b.p = start;
			b.skip(len);
			if (rows) c.cols = cols; else c.params = cols;
		} else if (t == 0xE5 || t == 0xAA) { // EED, ERROR: length, number, state, severity, [sqlstate, status, transtate], message...
			int end = b.u16() + b.p;
			long number = b.u32();
			b.u8();
			int severity = b.u8();
			if (t == 0xE5) b.skip(b.u8() + 3);
			String text = b.str(b.u16(), charset(c));
			if (t == 0xAA || severity > 10) r.error(number, text);
			b.p = end;
		} else {
			return false; // CAPABILITY, ENVCHANGE, ORDERBY, CONTROL, INFO... go by their length class
		}
		return true;
	}

	/** A reader in the client's byte order; while unknown, guessed from the length of the first token */
	Buf reader(Conn c, byte[] m) {
		int t = m.length > 4 ? m[0] & 0xFF : 0, w = t < 0x80 ? 4 : 2;
		if (c.bigEndian == null && (t & 0x30) == 0x20 && t != 0x65) {
			long le = 0, be = 0;
			for (int i = w; i > 0; i--) {
				le = le << 8 | m[i] & 0xFF;
				be = be << 8 | m[w + 1 - i] & 0xFF;
			}
			if (le + w < m.length != be + w < m.length) c.bigEndian = be + w < m.length;
		}
		return new Buf(m, 0, m.length, Boolean.TRUE.equals(c.bigEndian));
	}

	/** The charset the server was registered with, else the one of the login record, else ISO-8859-1 */
	private Charset charset(Conn c) {
		if (!charsets.containsKey(c.flowKey)) {
			Charset cs = null;
			try {
				for (Object o : DerbyDatabaseManager.loadDbServers()) {
					DatabaseInstance di = (DatabaseInstance) o;
					if (c.flowKey.equals(di.serverIp + ":" + di.port)) cs = toCharset(di.currentCharset);
				}
			} catch (Exception | LinkageError e) {
				LOG.log(Level.WARNING, "Registered charset of " + c.flowKey + " could not be read", e);
			}
			charsets.put(c.flowKey, cs);
		}
		Charset cs = charsets.get(c.flowKey);
		return cs != null ? cs : c.loginCharset != null ? c.loginCharset : StandardCharsets.ISO_8859_1;
	}

	static Charset toCharset(String name) {
		if (name == null || name.trim().isEmpty()) return null;
		String n = name.trim();
		for (int i = 0; i < CHARSETS.length; i += 2) {
			if (CHARSETS[i].equalsIgnoreCase(n)) n = CHARSETS[i + 1];
		}
		try { return Charset.forName(n); } catch (RuntimeException e) { return null; }
	}
}
