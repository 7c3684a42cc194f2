package com.brarovia.sqlshark.framework;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * SQL Server Plugin 2.0: decodes TDS 7.x (MS-TDS) for SQL Server 2000, 2005 and 2008 (version ids 0, 1, 2)
 */
public final class SqlServerAnalyzer extends TdsAnalyzer {

	/** Names of the RPC ProcIDs 1-15 */
	private static final String[] PROCS = {null, "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute",
			"sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose",
			"sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare"};
	private static final Charset ANSI = Charset.forName("windows-1252");

	public SqlServerAnalyzer() {
		super("SQLSERVER", 1433);
	}

	int defaultTds(int id) { return id <= 0 ? 0x71 : id == 1 ? 0x72 : 0x73; }

	/** TDS 7.0/7.1: SQL Server 2000, 7.2: 2005, 7.3 and later: 2008 */
	int versionId(int v) { return v >>> 24 < 0x72 ? 0 : v >>> 24 == 0x72 ? 1 : 2; }

	String[] decodeRequest(Conn c, int type, byte[] m) {
		if (type != 1 && type != 3) return null;
		int h = allHeaders(m);
		if (!c.tdsKnown) c.tds = h > 0 ? Math.max(c.tds, 0x72) : Math.min(c.tds, 0x71);
		if (type == 1) return new String[] {"SQL Batch", new String(m, h, m.length - h, StandardCharsets.UTF_16LE).trim()};
		Buf b = new Buf(m, h, m.length, false);
		int n = b.u16();
		int id = n == 0xFFFF ? b.u16() : 0;
		String name = n != 0xFFFF ? b.str(2L * n, StandardCharsets.UTF_16LE) : id > 0 && id < PROCS.length ? PROCS[id] : "ProcID " + id;
		// the statement parameter of the procedures that carry one
		String s = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		int stmt = s.equals("sp_executesql") ? 0 : s.equals("sp_cursoropen") ? 1
				: s.equals("sp_prepare") || s.equals("sp_prepexec") || s.equals("sp_cursorprepare") ? 2
				: s.equals("sp_cursorprepexec") ? 3 : -1;
		try {
			b.u16(); // option flags
			for (int i = 0; i <= stmt; i++) {
				b.skip(2 * b.u8() + 1); // name, status flags
				int ty = b.b[b.p] & 0xFF, col = typeInfo(b, c.tds);
				byte[] v = value(b, col == TEXT ? LONGLEN : col, i == stmt);
				if (v != null) name = new String(v, ty == 0xE7 || ty == 0xEF || ty == 0x63 ? StandardCharsets.UTF_16LE : ANSI);
			}
		} catch (RuntimeException e) {
			// keep the procedure name
		}
		return new String[] {"RPC", name.trim()};
	}

	/** Length of the ALL_HEADERS block that TDS 7.2 puts before a batch or an RPC, 0 if there is none */
	private static int allHeaders(byte[] m) {
		if (m.length < 4) return 0;
		Buf b = new Buf(m, 0, m.length, false);
		long total = b.u32();
		if (total < 4 || total > m.length) return 0;
		for (long hl; b.p < total; b.skip(hl - 4)) {
			if ((hl = b.u32()) < 6 || b.p - 4 + hl > total) return 0;
		}
		return (int) total;
	}

	boolean token(Conn c, Buf b, int t, Reply r) {
		int tds = c.tds;
		if (t == 0x81) { // COLMETADATA: count, then user type, flags, TYPE_INFO, [table name], name of each column
			int n = b.u16();
			if (n == 0xFFFF) return true; // no metadata: the last one stays
			c.cols = null;
			int[] cols = new int[n];
			for (int i = 0; i < n; i++) {
				b.skip(tds >= 0x72 ? 6 : 4);
				cols[i] = typeInfo(b, tds);
				if (cols[i] == TEXT) {
					for (int k = tds >= 0x72 ? b.u8() : 1; k > 0; k--) b.skip(2 * b.u16());
				}
				b.skip(2 * b.u8());
			}
			c.cols = cols;
		} else if (t == 0xAA) { // ERROR: length, number, state, class, message, server, procedure, line
			int end = b.u16() + b.p;
			long number = b.u32();
			b.skip(2);
			r.error(number, b.str(2 * b.u16(), StandardCharsets.UTF_16LE));
			b.p = end;
		} else if (t == 0xAC) { // RETURNVALUE: ordinal, name, status, user type, flags, TYPE_INFO, value
			b.skip(2);
			b.skip(2 * b.u8() + (tds >= 0x72 ? 7 : 5));
			value(b, typeInfo(b, tds), false);
		} else if (t == 0xE4 || t == 0xEE) { // SESSIONSTATE, FEDAUTHINFO (7.4): 4-byte length
			b.skip(b.u32());
		} else {
			return false; // INFO, ENVCHANGE, ORDER, COLINFO, TABNAME, RETURNSTATUS... go by their length class
		}
		return true;
	}
}
