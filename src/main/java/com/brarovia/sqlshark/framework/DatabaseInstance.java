/*
 * Holds one registered database server as fixed public fields, and builds from its address and
 * port the capture filter passed to the network card.
 */
package com.brarovia.sqlshark.framework;

/**
 * A registered database server instance, one row of the DBSERVERS table.
 */
public final class DatabaseInstance {

	public final String serverIp;
	public final String server;
	public final String port;
	public final String dbOrInstance;
	public final String databaseType;
	public final String serverType;
	public final boolean openNewTab;
	public final String description;
	public final String currentCharset;
	/**
	 * The capture filter expression for this server's address and port
	 */
	public final String filter;

	public DatabaseInstance(String serverIp, String server, String port, String dbOrInstance, String databaseType,
			String serverType, boolean openNewTab, String description, String currentCharset) {
		this.serverIp = serverIp;
		this.server = server;
		this.port = port;
		this.dbOrInstance = dbOrInstance;
		this.databaseType = databaseType;
		this.serverType = serverType;
		this.openNewTab = openNewTab;
		this.description = description;
		this.currentCharset = currentCharset;
		// The filter names the host and TCP port, so a server "db1" on port "1433" gives "(host
		// db1 and tcp port 1433)".
		this.filter = "(host " + serverIp + " and tcp port " + port + ")";
	}

	@Override
	public String toString() {
		// The bracket shows dbOrInstance, or the port when dbOrInstance is null, e.g. "db1[1433] "
		// followed by the server type.
		return server + "[" + (dbOrInstance == null ? port : dbOrInstance) + "] " + serverType;
	}
}
