/*
 * Writes a properties file with two free TCP ports and two UDP ports, starts standin.TdsServer
 * from it, and reads stored records for one port back from a Derby schema. Free ports are found by
 * binding port 0 and closing the socket, so a port is free but not reserved when the server binds
 * it.
 */
package com.brarovia.sqlshark.framework;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the TDS stand-in (standin.TdsServer) on free 127.0.0.1 ports and reads the records the
 * analyzers stored in Derby.
 */
final class StandIn {
	/**
	 * Both ports are picked at construction, before the server starts, and tests reuse them for
	 * instances, clients and record lookups.
	 */
	final int mssql = freePort(), sybase = freePort();

	/** fixedUdp: the browser and discovery replies on the ports the finder asks (1434, 2638) */
	StandIn(boolean fixedUdp) throws Exception {
		File f = File.createTempFile("standin", ".properties");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write("bind=127.0.0.1\nmssql.instance=SHARK\nsybase.name=SYBSHARK\nmssql.port=" + mssql + "\nsybase.port=" + sybase
					+ "\nbrowser.port=" + (fixedUdp ? 1434 : freeUdpPort()) + "\nsybase.discovery.port=" + (fixedUdp ? 2638 : freeUdpPort()) + "\n");
		}
		standin.TdsServer.main(new String[] {f.getPath()});
	}

	static int freePort() throws IOException {
		// Port 0 lets the OS choose, and the socket is closed on return, releasing the port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	private static int freeUdpPort() throws IOException {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** "statement|status|rows|detail" of each row of schema.RECORDS of the given server port */
	static List<String> records(String schema, int port) throws SQLException {
		List<String> out = new ArrayList<String>();
		// The embedded URL is resolved against derby.system.home, which TestHome sets.
		try (Connection c = DriverManager.getConnection("jdbc:derby:sqlSharkDatabase", "sa", "<SA_PASSWORD>");
				PreparedStatement p = c.prepareStatement("select sql_query, status, total_rows_returned, failure_detail from "
						+ schema + ".RECORDS where dest_port = ? order by seq_num")) {
			// dest_port is compared as text, so the port is bound as a string.
			p.setString(1, Integer.toString(port));
			ResultSet rs = p.executeQuery();
			while (rs.next()) out.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getInt(3) + "|" + rs.getString(4));
		}
		return out;
	}
}
