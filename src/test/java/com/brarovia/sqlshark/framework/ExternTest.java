/*
 * Registers one instance, then logs in to the Derby network server on port 12709 as extern and
 * checks that user's rights. Extern may read serverip, server and port of DBSERVERS and may export
 * them to CSV through SYSCS_EXPORT_QUERY. Reading description, inserting and deleting are refused.
 */
package com.brarovia.sqlshark.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/** Export for the extern user over the Derby network server */
public class ExternTest {

	@Test
	public void externReadsAndExportsOnlyTheGrantedColumns() throws Exception {
		// Called for its effect of preparing the shared home and framework before the connection
		// below.
		TestHome.framework();
		CaptureFramework.addInstance(new DatabaseInstance("127.0.0.1", "localhost", "1433", null, "SQL Server", "SQL Server 2005", true, "secret", null));
		File out = new File(TestHome.dir(), "export.csv").getAbsoluteFile();
		try (Connection c = DriverManager.getConnection("jdbc:derby://localhost:12709/sqlSharkDatabase", "extern", "<EXTERN_PASSWORD>");
				Statement st = c.createStatement()) {
			try (ResultSet rs = st.executeQuery("select serverip, server, port from SQLSHARK_MANAGER.DBSERVERS")) {
				rs.next();
				assertEquals("127.0.0.1|localhost|1433", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
			}
			for (String refused : new String[] {"select description from SQLSHARK_MANAGER.DBSERVERS",
					"insert into SQLSHARK_MANAGER.DBSERVERS (serverip, server, port, databasetype, servertype, opennewtab, description) "
							+ "values ('127.0.0.2', 'x', '1', 'x', 'x', 'x', 'x')",
					"delete from SQLSHARK_MANAGER.DBSERVERS"}) {
				try {
					st.execute(refused);
					fail("extern may not run " + refused);
				} catch (SQLException e) {
					// Derby reports a missing privilege with an SQLState starting 425, so any
					// other error still fails the test.
					assertTrue(refused + " " + e, e.getSQLState().startsWith("425"));
				}
			}
			// The three nulls keep Derby's default column delimiter, character delimiter and
			// codeset.
			try (CallableStatement call = c.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY(?, ?, null, null, null)")) {
				call.setString(1, "select serverip, server, port from SQLSHARK_MANAGER.DBSERVERS");
				call.setString(2, out.getPath());
				call.execute();
			}
		}
		// Under the default character delimiter every value is double-quoted, the port too, since
		// it is stored as text.
		assertEquals("\"127.0.0.1\",\"localhost\",\"1433\"", Files.readAllLines(out.toPath()).get(0));
	}
}
