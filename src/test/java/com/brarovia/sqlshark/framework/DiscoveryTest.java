package com.brarovia.sqlshark.framework;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Registering an instance that discovery found, against the stand-in's UDP replies */
public class DiscoveryTest {

	@Test
	public void listsTheInstancesOfEachProduct() throws Exception {
		// Fixed ports 1434 and 2638 make this test fail if another process already holds them.
		StandIn s = new StandIn(true);
		assertArrayEquals(new String[] {"SHARK [" + s.mssql + "]"},
				SSSQLServerInstanceFinder.discoverInstances("Microsoft SQL Server", "127.0.0.1"));
		assertArrayEquals(new String[] {"SYBSHARK [" + s.sybase + "]"},
				SSSQLServerInstanceFinder.discoverInstances("Sybase (ASE/SQL Anywhere)", "127.0.0.1"));
		assertArrayEquals(new String[0], SSSQLServerInstanceFinder.discoverInstances("Oracle", "127.0.0.1"));
	}
}
