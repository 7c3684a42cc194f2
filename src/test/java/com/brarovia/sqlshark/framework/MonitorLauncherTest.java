package com.brarovia.sqlshark.framework;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

import com.brarovia.sqlshark.cli.MonitorLauncher;

/** Job: monitoring the registered instances without a window */
public class MonitorLauncherTest {

	@Test
	public void storesTheRecordsOfTheRegisteredInstances() throws Exception {
		TestHome.dir();
		StandIn s = new StandIn(false);
		boolean lo = false;
		for (NetworkCard c : CaptureFramework.getNetworkCards()) lo |= c.name.equals("lo");
		Assume.assumeTrue(lo);
		CaptureFramework.addInstance(new DatabaseInstance("127.0.0.1", "localhost", "" + s.mssql, null, "SQL Server", "SQL Server 2005", true, "", null));
		System.setProperty("sqlshark.card", "lo");
		new MonitorLauncher().run();
		standin.TdsClient.main(new String[] {"mssql", "127.0.0.1", "" + s.mssql, "select 42 as x"});
		List<String> records = Collections.emptyList();
		for (long end = System.currentTimeMillis() + 20000; records.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(300)) {
			records = StandIn.records("SQLSERVER", s.mssql);
		}
		assertEquals(Arrays.asList("select 42 as x|SUCCESS|1|null"), records);
	}
}
