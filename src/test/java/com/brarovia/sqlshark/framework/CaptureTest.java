package com.brarovia.sqlshark.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/** Monitoring, as the window runs it: card, instances, live records and the Derby tables */
public class CaptureTest {

	@Test
	public void monitorsStatementsOfSqlServerAndSybase() throws Exception {
		// False gives the UDP replies random free ports, so this test never contends for the fixed
		// ports that DiscoveryTest binds.
		StandIn s = new StandIn(false);
		CaptureFramework fw = TestHome.framework();
		NetworkCard lo = null;
		for (NetworkCard c : CaptureFramework.getNetworkCards()) if (c.name.equals("lo")) lo = c;
		Assume.assumeNotNull(lo);
		try {
			fw.openDevice(lo);
		} catch (PcapException e) {
			// Opening a capture device can fail for lack of rights, and a PcapException turns the
			// test into a skip rather than a failure.
			Assume.assumeNoException(e);
		}
		for (DatabaseInstance di : Arrays.asList(
				new DatabaseInstance("127.0.0.1", "localhost", "" + s.mssql, null, "SQL Server", "SQL Server 2005", true, "", null),
				new DatabaseInstance("127.0.0.1", "localhost", "" + s.sybase, null, "Sybase", "Sybase ASE 15", true, "", "iso_1"))) {
			fw.setServerVersion(di.serverIp, di.port, NetworkInterface.parseServerVersion(di.serverType));
			fw.setFilter(di.serverIp, di.port, di.filter);
		}
		// The sink's write may run on capture threads while this thread polls, so a blocking queue
		// carries records between them.
		BlockingQueue<TaskInfo> got = new LinkedBlockingQueue<TaskInfo>();
		CaptureFramework.export(new RecordSink() {
			public void write(TaskInfo info) { got.add(info); }
			public void close() { }
		});
		Map<String, TaskInfo> byStatement = new HashMap<String, TaskInfo>();
		// Capture runs until stopAll in the finally, so a client that throws still stops it.
		fw.startLocal();
		try {
			standin.TdsClient.main(new String[] {"mssql", "127.0.0.1", "" + s.mssql, "create table t (a int, b varchar(9))",
					"insert into t values (1, 'x'), (2, 'y')", "select * from t", "select * from nosuch"});
			standin.TdsClient.main(new String[] {"sybase", "127.0.0.1", "" + s.sybase, "--charset", "iso_1", "select 'M\u00fcller' as n"});
			// Waits at most 20 seconds, half a second per poll, for five distinct statements; on
			// time-out the size assertion prints the keys that did arrive.
			for (long end = System.currentTimeMillis() + 20000; byStatement.size() < 5 && System.currentTimeMillis() < end;) {
				TaskInfo t = got.poll(500, TimeUnit.MILLISECONDS);
				if (t != null) byStatement.put(t.getStatement(), t);
			}
		} finally {
			fw.stopAll();
		}
		assertEquals(byStatement.keySet().toString(), 5, byStatement.size());
		TaskInfo select = byStatement.get("select * from t");
		assertEquals(TaskStatus.SUCCESS, select.getStatus());
		assertEquals(2, select.getRowsReturned());
		assertEquals("" + s.mssql, select.getDestPort());
		// The ids, 1 here and 4 for the statement on the other port, fix how one capture numbers
		// records across both instances.
		assertEquals(1, select.getId());
		assertTrue(select.getBytesSent() > 8 && select.getBytesReceived() > 8 && select.isActive());
		// Equal start and end times pass; only an end before the start fails.
		assertTrue(!select.getEndTime().before(select.getStartTime()));
		assertEquals(2, byStatement.get("insert into t values (1, 'x'), (2, 'y')").getRowsReturned());
		TaskInfo bad = byStatement.get("select * from nosuch");
		assertEquals(TaskStatus.FAILURE, bad.getStatus());
		assertTrue(bad.getFailureDetail(), bad.getFailureDetail().matches("42102: Table \"NOSUCH\" not found.*"));
		TaskInfo syb = byStatement.get("select 'M\u00fcller' as n");
		assertEquals(4, syb.getId());
		assertEquals(TaskStatus.SUCCESS, syb.getStatus());
		assertEquals(1, syb.getRowsReturned());

		// Rows come in seq_num order, and a SQL NULL failure_detail reads "null" through string
		// concatenation.
		assertEquals(Arrays.asList("create table t (a int, b varchar(9))|SUCCESS|0|null",
				"insert into t values (1, 'x'), (2, 'y')|SUCCESS|2|null", "select * from t|SUCCESS|2|null",
				"select * from nosuch|FAILURE|0|" + bad.getFailureDetail()), StandIn.records("SQLSERVER", s.mssql));
		assertEquals(Arrays.asList("select 'M\u00fcller' as n|SUCCESS|1|null"), StandIn.records("SYBASE", s.sybase));
	}
}
