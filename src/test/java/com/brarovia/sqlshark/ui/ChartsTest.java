/*
 * Feeds Task records directly to the three pie chart panels and reads their datasets, then checks
 * the lines of SessionSummaryPanel. With true as the constructor flag, slices belong to the target
 * instances, labelled "server@port", or "server@dbOrInstance" when that is set. With false, as on
 * an instance tab, slices are keyed by the IP at the other end of each record.
 */
package com.brarovia.sqlshark.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Date;

import org.junit.Test;

import com.brarovia.sqlshark.framework.DatabaseInstance;

/** The pie charts and the session summary beside the result tables. */
public class ChartsTest {
	private static final DatabaseInstance DB1 = new DatabaseInstance("127.0.0.1", "db1", "1433", null, "Microsoft SQL Server", "SQL Server 2005", true, "orders", null);
	private static final DatabaseInstance DB2 = new DatabaseInstance("127.0.0.5", "db2", "1500", "SALES", "Sybase (ASE/SQL Anywhere)", "Sybase ASE 15", false, "", "UTF-8");
	private static final DatabaseInstance[] BOTH = { DB1, DB2 };

	private static Task to(DatabaseInstance target, String statement) {
		return new Task("127.0.0.2:50000", target.serverIp + ":" + target.port, statement);
	}

	@Test
	public void statementTypesAreCountedByPrefix() {
		StatementTypePieChartPanel pie = new StatementTypePieChartPanel(null, new BorderLayout(), true);
		// Reset replaces the targets and the counts, so a later reset with both instances starts
		// from zero.
		StatementTypePieChartPanel.reset(pie, new DatabaseInstance[] { DB1 });
		for (String s : new String[] { "select 1", "SELECT 2", " select 3", "update t", "delete t", "insert t", "sp_who", "dbo.sp_help", null, "exec x" }) {
			pie.onRecord(to(DB1, s));
		}
		pie.onRecord(new Task("127.0.0.1:1433", "127.0.0.2:50000", "select 4"));
		pie.onRecord(new Task("127.0.0.2:50000", "127.0.0.9:1433", "select 5"));
		assertEquals(3, pie.dataset.getValue("Select {db1@1433}").intValue());
		assertEquals(1, pie.dataset.getValue("Update {db1@1433}").intValue());
		assertEquals(1, pie.dataset.getValue("Delete {db1@1433}").intValue());
		assertEquals(1, pie.dataset.getValue("Insert {db1@1433}").intValue());
		assertEquals(2, pie.dataset.getValue("SP {db1@1433}").intValue());
		assertEquals(3, pie.dataset.getValue("Other {db1@1433}").intValue());
		// Twelve records produce eleven counts over six slices, so not every record reaches the
		// dataset.
		assertEquals(6, pie.dataset.getItemCount());
		// each table's section counts its own statements
		StatementTypePieChartPanel.reset(pie, BOTH);
		pie.onRecord(to(DB1, "select 1"));
		pie.onRecord(to(DB2, "select 2"));
		assertEquals(1, pie.dataset.getValue("Select {db1@1433}").intValue());
		assertEquals(1, pie.dataset.getValue("Select {db2@SALES}").intValue());
	}

	@Test
	public void timingSumsDurationsPerInstanceAndOrphansAddNothing() {
		TimingPieChartPanel pie = new TimingPieChartPanel(null, new BorderLayout(), true);
		TimingPieChartPanel.reset(pie, BOTH);
		Task slow = to(DB1, "b"), orphan = to(DB2, "c");
		slow.end = new Date(1600);
		orphan.orphan = true;
		orphan.end = null;
		pie.onRecord(to(DB1, "a"));
		pie.onRecord(slow);
		pie.onRecord(orphan);
		// A plain Task counts 250 ms, as the instance-tab test shows, and slow's end of 1600 adds
		// 600: 250 + 600 = 850.
		assertEquals(850L, pie.dataset.getValue("db1@1433").longValue());
		// An orphan with no end adds nothing, yet its instance keeps a zero slice.
		assertEquals(0L, pie.dataset.getValue("db2@SALES").longValue());
	}

	@Test
	public void trafficIsSummedInMegabytesPerInstance() {
		PieChartPanel pie = new PieChartPanel(null, new BorderLayout(), true);
		pie.setTargets(BOTH);
		Task big = to(DB1, "x"), reply = to(DB1, "y");
		big.sent = 1048576;
		big.received = 524288;
		reply.received = 524288;
		pie.onRecord(big);
		pie.onRecord(reply);
		pie.onRecord(to(DB2, "z"));
		// 1048576 sent plus 524288 received, plus 524288 on the reply, is 2097152 bytes, which
		// divides by 1048576 to 2.0.
		assertEquals(2.0, pie.dataset.getValue("db1@1433").doubleValue(), 1e-6);
		assertEquals(0.0, pie.dataset.getValue("db2@SALES").doubleValue(), 1e-6);
	}

	@Test
	public void instanceTabChartsAreKeyedByTheOtherEnd() {
		StatementTypePieChartPanel types = new StatementTypePieChartPanel(null, new BorderLayout(), false);
		TimingPieChartPanel timing = new TimingPieChartPanel(null, new BorderLayout(), false);
		PieChartPanel traffic = new PieChartPanel(null, new BorderLayout(), false);
		StatementTypePieChartPanel.reset(types, BOTH);
		TimingPieChartPanel.reset(timing, BOTH);
		traffic.setTargets(BOTH);
		Task request = to(DB1, "select 1"), reply = new Task("127.0.0.1:1433", "127.0.0.3:50001", "update t");
		request.sent = 1048576;
		for (RecordListener chart : new RecordListener[] { types, timing, traffic }) {
			chart.onRecord(request);
			chart.onRecord(reply);
		}
		assertEquals(1, types.dataset.getValue("Select {127.0.0.2}").intValue());
		assertEquals(1, types.dataset.getValue("Update {127.0.0.3}").intValue());
		// The reply gets the 250 ms default under its destination IP, since the source is the
		// target itself.
		assertEquals(250L, timing.dataset.getValue("127.0.0.3").longValue());
		assertEquals(1.0, traffic.dataset.getValue("127.0.0.2").doubleValue(), 1e-6);
	}

	@Test
	public void sessionSummaryListsTargetsDetailStartAndEnd() {
		SessionSummaryPanel summary = new SessionSummaryPanel(null, new GridLayout(4, 1), false);
		Date start = new Date(0), end = new Date(60000);
		summary.setTargets(BOTH);
		summary.setStartTime(start);
		summary.buildPanel();
		summary.setEndTime(end);
		// DB2's description is empty, so only "orders" is listed, and an end time set after
		// buildPanel still shows.
		assertArrayEquals(new String[] { SSUILabels.label10 + ": db1@1433,db2@SALES", SSUILabels.label11 + ": orders",
				SSUILabels.label12 + start, SSUILabels.label13 + end }, summary.getLines());
	}
}
