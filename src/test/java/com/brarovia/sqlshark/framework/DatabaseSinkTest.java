/*
 * Writes five H2 sinks into ext_datasinks.properties, sends one normal and one orphan record
 * through a DatabaseSink, and reads each in-memory database back. The sinks differ by SINKSTATUS,
 * reachability and FILTER_SRV, and the assertions show which ones received RECORDMASTER rows and
 * how record fields map to columns.
 */
package com.brarovia.sqlshark.framework;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.Test;

/** External data sinks of ext/ext_datasinks.properties */
public class DatabaseSinkTest {

	private static String query(String db, String sql) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the sink's connection
		// closes, so its rows are still there to read.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			StringBuilder out = new StringBuilder();
			while (rs.next()) {
				// Columns are joined with | and each row ends with ;, and a SQL NULL appends as
				// "null".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) out.append(i > 1 ? "|" : "").append(rs.getString(i));
				out.append(";");
			}
			return out.toString();
		}
	}

	/**
	 * A null start builds an orphan record, inactive with ORPHAN status, and the fixed end of
	 * 10250 against a start of 10000 gives 250 ms.
	 */
	private static SqlTaskInfo record(long seq, Date start, String statement) {
		SqlTaskInfo t = new SqlTaskInfo();
		t.destIp = t.sourceIp = "127.0.0.1";
		t.sourcePort = "50000";
		t.destPort = "1433";
		t.seqNo = seq;
		t.active = start != null;
		t.orphan = start == null;
		t.startTime = start;
		t.endTime = new Date(10250);
		t.connId = "55";
		t.statement = statement;
		t.bytesSent = 40;
		t.bytesReceived = 90;
		t.rowsReturned = 3;
		t.status = start == null ? TaskStatus.ORPHAN : TaskStatus.SUCCESS;
		t.properties.setProperty("DATABASE_SPECIFIC", "SQL Batch");
		return t;
	}

	@Test
	public void writesToEachActiveReachableSinkOfTheServer() throws Exception {
		// Each row holds the sink key, SINKSTATUS, the JDBC URL and FILTER_SRV, and an empty
		// filter writes no key. Sink 3 points at a TCP server on a free port where nothing
		// listens.
		String[][] sinks = {
				{"1", "active", "jdbc:h2:mem:sink1;MODE=MySQL;DB_CLOSE_DELAY=-1", ""},
				{"2", "inactive", "jdbc:h2:mem:sink2;MODE=MySQL;DB_CLOSE_DELAY=-1", ""},
				{"3", "active", "jdbc:h2:tcp://127.0.0.1:" + StandIn.freePort() + "/mem:sink3", ""},
				{"4", "active", "jdbc:h2:mem:sink4;MODE=MySQL;DB_CLOSE_DELAY=-1", "127.0.0.2"},
				{"5", "active", "jdbc:h2:mem:sink5;MODE=MySQL;DB_CLOSE_DELAY=-1", "127.0.0.2 127.0.0.1"}};
		try (FileWriter w = new FileWriter(new File(TestHome.dir(), "ext/ext_datasinks.properties"))) {
			for (String[] s : sinks) {
				String n = "\n" + s[0] + ".";
				w.write(n + "SINKTYPE=DB" + n + "DB_JDBC_CLASS=org.h2.Driver" + n + "DB_JDBC_UNAME=sa" + n + "DB_JDBC_PASSWD=" + n
						+ "SINKSTATUS=" + s[1] + n + "DB_JDBC_CONNSTR=" + s[2] + (s[3].isEmpty() ? "" : n + "FILTER_SRV=" + s[3]));
			}
		}
		DatabaseSink sink = new DatabaseSink();
		sink.write(record(7, new Date(10000), "select 1"));
		sink.write(record(8, null, null));

		String rows = "select sql_query, isvalid, request_time is null, completion_time, total_rows_returned, remarks, spid, "
				+ "request_size, response_size from RECORDMASTER order by seq_num";
		// The first record gives Y, a request_time and 250 (10250 - 10000). The orphan gives a
		// null statement, N, no request_time and -1.
		String expected = "select 1|Y|FALSE|250|3|SQL Batch|55|40|90;null|N|TRUE|-1|3|SQL Batch|55|40|90;";
		assertEquals(expected, query("sink1", rows));
		assertEquals(expected, query("sink5", rows));
		assertEquals("", query("sink4", "select * from RECORDMASTER"));
		// The inactive sink never even gets the RECORDMASTER table.
		assertEquals("0;", query("sink2", "select count(*) from information_schema.tables where table_name = 'RECORDMASTER'"));
	}
}
