package com.brarovia.sqlshark.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import com.brarovia.sqlshark.cli.MonitorLauncher;

/** Monitoring the registered instances without a window, within the licence */
public class MonitorLauncherTest {

	@Test
	public void storesTheRecordsOfTheInstancesTheLicenceAllowsAndStartsNoneWhenExpired() throws Exception {
		File home = TestHome.dir();
		StandIn s = new StandIn(false);
		boolean lo = false;
		for (NetworkCard c : CaptureFramework.getNetworkCards()) lo |= c.name.equals("lo");
		Assume.assumeTrue(lo);
		CaptureFramework.addInstance(new DatabaseInstance("127.0.0.1", "localhost", "" + s.mssql, null, "SQL Server", "SQL Server 2005", true, "", null));
		CaptureFramework.addInstance(new DatabaseInstance("127.0.0.1", "localhost", "" + s.sybase, null, "Sybase", "Sybase ASE 15", true, "", "iso_1"));
		// The launcher takes its card from this property, as the child process below takes it from
		// -D.
		System.setProperty("sqlshark.card", "lo");
		new MonitorLauncher().run();
		// the trial takes one instance: the Sybase one, registered second, is left out
		standin.TdsClient.main(new String[] {"sybase", "127.0.0.1", "" + s.sybase, "select 1"});
		standin.TdsClient.main(new String[] {"mssql", "127.0.0.1", "" + s.mssql, "select 42 as x"});
		List<String> records = Collections.emptyList();
		// Polls every 300 ms for at most 20 seconds until the mssql port has any stored record.
		for (long end = System.currentTimeMillis() + 20000; records.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(300)) {
			records = StandIn.records("SQLSERVER", s.mssql);
		}
		assertEquals(Arrays.asList("select 42 as x|SUCCESS|1|null"), records);
		assertEquals(Collections.emptyList(), StandIn.records("SYBASE", s.sybase));

		// the trial expired: the start without a window reports it, captures nothing and ends non-zero
		try (Connection c = DriverManager.getConnection("jdbc:derby:sqlSharkDatabase", "sa", "<SA_PASSWORD>");
				PreparedStatement p = c.prepareStatement("update SQLSHARK_MANAGER.MASTER set instdate = ?")) {
			// Backdating the install date by 60 days is what makes the child process see an
			// expired trial.
			p.setTimestamp(1, new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60)));
			p.executeUpdate();
		}
		// An embedded Derby database can be booted by one JVM at a time, so it must be shut down
		// here before the child can open it.
		DerbyDatabaseManager.shutdownDerby();
		File log = new File(home, "expired.log");
		// The child gets the same classpath and the home as its first argument, and its output and
		// errors both go to expired.log.
		Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dsqlshark.card=lo", "-cp", System.getProperty("java.class.path"),
				"com.brarovia.sqlshark.ui.SSApplication", home.getAbsolutePath(), "DISABLEUI").redirectErrorStream(true).redirectOutput(log).start();
		// The wait lasts at most 90 seconds. destroyForcibly kills a hung child, and the && keeps
		// exitValue from being read unless the process ended.
		boolean ended = start.waitFor(90, TimeUnit.SECONDS);
		start.destroyForcibly();
		String printed = new String(Files.readAllBytes(log.toPath()));
		assertTrue(printed, ended && start.exitValue() == 1 && printed.contains("Your license has expired"));
		assertTrue(printed, !printed.contains("Monitoring on"));
	}
}
