package com.brarovia.sqlshark.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JScrollPane;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brarovia.sqlshark.framework.DatabaseInstance;
import com.brarovia.sqlshark.framework.TaskStatus;
import com.brarovia.sqlshark.framework.TestHome;

/** The summary table of the main window as records arrive from the capture side. */
public class LiveTableTest {
	/**
	 * Written as "ip:port", because the Task constructor splits each address at the colon.
	 */
	private static final String CLIENT = "127.0.0.2:50000", SERVER = "127.0.0.1:1433";
	/**
	 * The single capture target; the chart key checked below takes the form "Select {db1@1433}".
	 */
	private static final DatabaseInstance[] TARGETS = { new DatabaseInstance("127.0.0.1", "db1", "1433", null, "Microsoft SQL Server", "SQL Server 2005", true, "", null) };
	private static SSApplication app;
	private MainFrame frame;
	private JXTable table;
	private RealtimeTableModel model;

	@BeforeClass
	public static void start() {
		TestHome.dir();
		app = new SSApplication();
	}

	@Before
	public void open() {
		frame = new MainFrame(app);
		frame.initComponents();
		table = Dialogs.find(frame, JXTable.class, t -> true);
		model = (RealtimeTableModel) table.getModel();
		// Gives the summary panel and the charts their targets before any record is written.
		capture(frame);
	}

	/** What opening a capture of db1 does to the summary panel and charts of the window. */
	static void capture(MainFrame frame) {
		frame.summaryPanel.setTargets(TARGETS);
		// The capture starts at the epoch.
		frame.summaryPanel.setStartTime(new Date(0));
		StatementTypePieChartPanel.reset(Dialogs.find(frame, StatementTypePieChartPanel.class, p -> true), TARGETS);
		TimingPieChartPanel.reset(Dialogs.find(frame, TimingPieChartPanel.class, p -> true), TARGETS);
		Dialogs.find(frame, PieChartPanel.class, p -> true).setTargets(TARGETS);
	}

	static void flush() throws Exception {
		// Waits on the event thread for an empty task, so every event queued before it has run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Registers a child model under key.hashCode(), the key of the endpoint whose rows it should
	 * receive. The child's table sits in a JScrollPane, whose reference is not kept.
	 */
	private RealtimeTableModel child(String key) {
		JXTable childTable = new JXTable();
		new JScrollPane(childTable);
		RealtimeTableModel child = new RealtimeTableModel(frame, childTable);
		childTable.setModel(child);
		model.childModels.put(key.hashCode(), child);
		return child;
	}

	@Test
	public void recordsAppearInTheTableAndTheCharts() throws Exception {
		StatementTypePieChartPanel types = Dialogs.find(frame, StatementTypePieChartPanel.class, p -> true);
		model.write(new Task(CLIENT, SERVER, "select 1"));
		flush();
		assertEquals(1, table.getRowCount());
		// Column 9 holds the statement text.
		assertEquals("select 1", table.getValueAt(0, 9));
		// The statement-type pie counts one Select for db1@1433.
		assertEquals(1, types.dataset.getValue("Select {db1@1433}").intValue());
	}

	@Test
	public void rowsAlsoGoToTheTabOfTheirInstance() throws Exception {
		RealtimeTableModel server = child(SERVER), client = child("127.0.0.3:5000");
		model.write(new Task(CLIENT, SERVER, "select 1"));
		// the source key is tried first
		model.write(new Task("127.0.0.3:5000", SERVER, "select 2"));
		// Neither end of this record has a child, so it stays only in the main model: 3 rows in
		// all and one in each child.
		model.write(new Task(CLIENT, "127.0.0.9:1433", "select 3"));
		flush();
		assertEquals(3, model.getRowCount());
		assertEquals(1, server.getRowCount());
		assertEquals(1, client.getRowCount());
		// "select 2" matched both children, yet only the source's child got it, so the server
		// child holds just "select 1".
		assertEquals("select 2", client.getValueAt(0, 9));
	}

	@Test
	public void statusAndElapsedColumns() throws Exception {
		Task cancelled = new Task(CLIENT, SERVER, "a"), failed = new Task(CLIENT, SERVER, "b");
		Task orphan = new Task(CLIENT, SERVER, "c"), open = new Task(CLIENT, SERVER, "d");
		cancelled.status = TaskStatus.CANCELLED;
		cancelled.orphan = true;
		failed.status = TaskStatus.FAILURE;
		failed.failureDetail = "208: Invalid object name";
		orphan.status = null;
		orphan.orphan = true;
		orphan.start = null;
		open.status = null;
		for (Task t : new Task[] { new Task(CLIENT, SERVER, "ok"), cancelled, failed, orphan, open }) model.write(t);
		flush();
		// Column 16 is the status text and column 12 the elapsed time: a SUCCESS task ends 1250 −
		// 1000 = 250 ms after it starts, shown as "250".
		assertEquals(SSUILabels.status_message2, model.getValueAt(0, 16));
		assertEquals("250", model.getValueAt(0, 12));
		// A CANCELLED task shows status_message1 even though it is also marked orphan.
		assertEquals(SSUILabels.status_message1, model.getValueAt(1, 16));
		// A FAILURE row shows status_message3, then the failure detail, then '>'.
		assertEquals(SSUILabels.status_message3 + "208: Invalid object name>", model.getValueAt(2, 16));
		// An orphan with a null status shows status_message4 and "ORPHAN" in column 17, and with
		// no start time its elapsed cell is null; a null status that is not an orphan shows null.
		assertEquals(SSUILabels.status_message4, model.getValueAt(3, 16));
		assertNull(model.getValueAt(3, 12));
		assertEquals("ORPHAN", model.getValueAt(3, 17));
		assertNull(model.getValueAt(4, 16));
	}

	@Test
	public void timeColumnsSortByDate() throws Exception {
		Task february = new Task(CLIENT, SERVER, "february"), january = new Task(CLIENT, SERVER, "january");
		february.start = new GregorianCalendar(2026, Calendar.FEBRUARY, 1, 9, 0).getTime();
		january.start = new GregorianCalendar(2026, Calendar.JANUARY, 15, 10, 30).getTime();
		// February is written first, so only a sort of column 10 by date brings January to the
		// top.
		model.write(february);
		model.write(january);
		flush();
		// Sorting is switched on and set on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			table.setSortable(true);
			table.setSortOrder(10, SortOrder.ASCENDING);
		});
		assertEquals("january", table.getValueAt(0, 9));
	}

	@Test
	public void filterFreezesTheVisibleRowsUntilReleased() throws Exception {
		model.write(new Task(CLIENT, SERVER, "a"));
		flush();
		// toggleFilter returns true when the freeze starts; the rows written while it lasts stay
		// out of both model and table until the second call returns false, after which they appear
		// in order, the last one at row 2.
		assertTrue(model.toggleFilter());
		model.write(new Task(CLIENT, SERVER, "b"));
		model.write(new Task(CLIENT, SERVER, "c"));
		flush();
		assertEquals(1, model.getRowCount());
		assertEquals(1, table.getRowCount());
		assertFalse(model.toggleFilter());
		flush();
		assertEquals(3, model.getRowCount());
		assertEquals(3, table.getRowCount());
		assertEquals("c", table.getValueAt(2, 9));
	}

	@Test
	public void serverNoticesGoToTheStatusLabelNotTheRows() throws Exception {
		// Two deferred notices from server to client that differ only in id (1 by default, 3
		// here).
		Task v2005 = new Task(SERVER, CLIENT, "notice"), sybase = new Task(SERVER, CLIENT, "notice");
		v2005.deferred = sybase.deferred = true;
		sybase.id = 3;
		model.write(v2005);
		model.write(sybase);
		// The first notice comes again, yet the label names each server kind once, and no notice
		// becomes a row.
		model.write(v2005);
		flush();
		assertEquals(0, model.getRowCount());
		assertTrue(frame.messageLabel.isVisible());
		assertEquals(SSUILabels.label57 + " SQL Server 2005 and Sybase", frame.messageLabel.getText());
	}
}
