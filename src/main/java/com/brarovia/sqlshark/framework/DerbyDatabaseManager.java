/*
 * Sets up and serves an encrypted embedded Derby database that backs the application: a static
 * initializer loads the embedded driver, waits for the Derby network server, configures built-in
 * authentication and grants, creates the manager schema on first run, then refreshes stored host
 * addresses, records the module version and lets every registered analyzer prepare its own tables.
 * All later calls share one static, non-autocommit connection, so each method commits or rolls
 * back its own work. Callers use the static helpers for UI state, licensing and the list of saved
 * database servers. Record writing through the RecordSink interface is handed to analyzers.
 */
package com.brarovia.sqlshark.framework;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Manages the schema, a Derby database for an instance of sqlShark.
 */
final class DerbyDatabaseManager implements RecordSink {
	
	private static final String driverClassName;

	private static final String jdbcUrl;	

	/**
	 * The single shared connection for the whole class, opened in the static initializer with
	 * autocommit turned off; it stays null only if initialization failed, which the constructor
	 * checks.
	 */
	private static Connection connection = null;
	
	/**
	 * The schema name and the CREATE TABLE texts are filled in by the static initializer before
	 * createSchema can run, because createSchema reads them.
	 */
	private static String schemaName, masterTableSql, licenseTableSql, 
	modVersionsTableSql, dbServersTableSql, uiStateTableSql;	
	
	static {
    	       	
    	// These system properties must be set before the embedded driver is loaded below, since
    	// Derby reads derby.drda.startNetworkServer when it boots and then starts the network
    	// server inside this JVM.
    	System.setProperty("derby.database.sqlAuthorization", "true");    	
    	System.setProperty("derby.drda.startNetworkServer", "true");
    	
    	driverClassName = "org.apache.derby.jdbc.EmbeddedDriver";
    	
    	// create=true makes Derby create the database on first connect; dataEncryption with
    	// bootPassword means the same boot password is needed on every later boot to open it.
    	jdbcUrl = "jdbc:derby:sqlSharkDatabase;create=true;dataEncryption=true;bootPassword=<BOOT_PASSWORD>;";
    	
    	reportProgress(SSAppMessages.progress_message4, 5);
    	
   	    NetworkServerControl control;
		try {
			// This control object does not start a server; it is only used by waitForServer to
			// ping the network server that booting the embedded driver starts.
			control = new NetworkServerControl("sa", "<SA_PASSWORD>");
		} catch (Exception ex) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "NetworkServerControl could not be started", ex);
			throw new RuntimeException(ex);
		}		
    	reportProgress(SSAppMessages.progress_message5, 5);
    	
    	try {
			// Loading the embedded driver boots Derby and, because of the property set above, the
			// network server too.
			Class.forName(driverClassName).newInstance();	
		} catch (Exception ex) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Derby database could not be initialized", ex);			
			throw new RuntimeException(ex);
		}     	
    	
    	// With 10 retries of about half a second each, startup gives up after roughly five seconds
    	// if the server never answers a ping.
    	if(waitForServer(control, 10) == false) {    		
    		Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "NetworkServerControl could not be started");
    		throw new RuntimeException("NetworkServerControl at 12709 could not be started");
    	}    	
    	    	
    	reportProgress(SSAppMessages.progress_message6, 5);
    	 
    	try {
			Properties properties = new Properties();   		
			properties.put("user", "sa");
			properties.put("password", "<SA_PASSWORD>");			
    		connection = DriverManager.getConnection(jdbcUrl, properties);
    		
    		Statement statement = connection.createStatement();

    		Logger.getLogger("com.brarovia.sqlshark").log(Level.FINEST, "Turning on authentication.");
    		    		
    		// These settings are stored in the database, and autocommit is still on here, so each
    		// CALL is committed as it runs; each value is read back only to log it at FINEST.
    		statement.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')");
    		ResultSet rs = statement.executeQuery("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('derby.connection.requireAuthentication')");
    		rs.next();
    		Logger.getLogger("com.brarovia.sqlshark").log(Level.FINEST, "Value of requireAuthentication is " + rs.getString(1));

    		statement.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider', 'BUILTIN')");
    		statement.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.sa', '<SA_PASSWORD>')");
    		statement.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.extern', '<EXTERN_PASSWORD>')");

    		// With noAccess as the default mode, only the users listed in fullAccessUsers below
    		// (sa and extern) can connect at all.
    		statement.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.defaultConnectionMode', 'noAccess')");        		
    		rs = statement.executeQuery("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('derby.database.defaultConnectionMode')");
    		rs.next();
    		Logger.getLogger("com.brarovia.sqlshark").log(Level.FINEST, "Value of defaultConnectionMode is " + rs.getString(1));

    		statement.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.fullAccessUsers', 'sa,extern')");    		
    		rs = statement.executeQuery("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('derby.database.fullAccessUsers')");
    		rs.next();
    		Logger.getLogger("com.brarovia.sqlshark").log(Level.FINEST, "Value of fullAccessUsers is " + rs.getString(1));

    		statement.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.sqlAuthorization', 'TRUE')");
    		rs = statement.executeQuery("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('derby.database.sqlAuthorization')");
    		rs.next();
    		Logger.getLogger("com.brarovia.sqlshark").log(Level.FINEST, "Value of sqlAuthorization is " + rs.getString(1));

    		// extern gets execute rights on the export procedures because sqlAuthorization is on,
    		// so without these grants only the database owner could call them.
    		statement.executeUpdate("grant execute on PROCEDURE SYSCS_UTIL.SYSCS_EXPORT_TABLE to extern");
    		statement.executeUpdate("grant execute on PROCEDURE SYSCS_UTIL.SYSCS_EXPORT_TABLE_LOBS_TO_EXTFILE to extern");
    		statement.executeUpdate("grant execute on PROCEDURE SYSCS_UTIL.SYSCS_EXPORT_QUERY to extern");
    		statement.executeUpdate("grant execute on PROCEDURE SYSCS_UTIL.SYSCS_EXPORT_QUERY_LOBS_TO_EXTFILE to extern");

    		statement.close();
    		
    		// From here on nothing is committed automatically, so every later method has to commit
    		// or roll back its own changes on the shared connection.
    		connection.setAutoCommit(false);
    		
    		schemaName = "SQLSHARK_MANAGER";
    		
    		masterTableSql = "CREATE TABLE " + schemaName + ".MASTER (" 
						   + "instid varchar(512) NOT NULL," 
						   + "instdate timestamp NOT NULL," 
						   + "pder varchar (2048) NOT NULL, "
                           + "selfact int NOT NULL)";
    		
    		licenseTableSql = "CREATE TABLE " + schemaName + ".LICENSE (" 
    			            + "revid bigint generated always as identity(increment by 1)," 
			                + "dateofreq timestamp NOT NULL," 
			                + "licensekey varchar (2048) NOT NULL)";    		
    		
    		
    		// modidentifier is the primary key, which is why recordModVersion checks for an
    		// existing row before it inserts.
    		modVersionsTableSql = "CREATE TABLE " + schemaName + ".MODVERSIONS (" 
    			       + "modidentifier varchar(255) NOT NULL , "
    			       + "currversion decimal NOT NULL, "
                       + "PRIMARY KEY (modidentifier))";
    		
    		// A saved server is identified by the pair serverip and port; opennewtab holds the
    		// text of a boolean, written by Boolean.toString and read back with Boolean.valueOf.
    		dbServersTableSql =  "CREATE TABLE " + schemaName + ".DBSERVERS (" 
		       + "serverip varchar(255) NOT NULL ,"
		       + "server varchar(255) NOT NULL ,"
		       + "port varchar(255) NOT NULL ,"
		       + "dborinstance varchar(255), "
		       + "databasetype varchar(255) NOT NULL, "
		       + "servertype varchar(255) NOT NULL, "
		       + "opennewtab varchar(255) NOT NULL, "
		       + "description varchar(512) NOT NULL, "
		       + "currentcharset varchar(512), "
		       + "PRIMARY KEY (serverip,port))";
    		
    		// UISTATE is meant to hold a single row, uid 0, which createSchema inserts and the UI
    		// state methods read and overwrite.
    		uiStateTableSql = "CREATE TABLE " + schemaName + ".UISTATE ("  
     		       + "uid int NOT NULL ,"
     		       + "uistate CLOB(256 K) ," 
                   + "PRIMARY KEY (uid))";    		
    		
    		// Stays true unless schema creation reports a failure; a false value aborts startup
    		// with a RuntimeException below.
    		boolean noExceptions = true;    		
    		Statement createSchemaStatement;
    		try {
    			createSchemaStatement = connection.createStatement();
    		} catch(SQLException exception) {
    			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create Derby Statement", exception);
    			throw exception;
    		}
    		
    		try {    			
    			// Probes for the MASTER table: if the query succeeds the schema is taken as
    			// present and nothing is created.
    			createSchemaStatement.executeQuery(("select * from " + schemaName + ".MASTER"));    			
    		} catch(SQLException exception) {
    			// A failed probe whose SQLState is not X0Y68, such as a missing table on first
    			// run, triggers full schema creation; X0Y68 is only logged.
    			if(!exception.getSQLState().equals("X0Y68")) {
    				noExceptions = createSchema(createSchemaStatement);    				
    			} else if(exception.getSQLState().equals("X0Y68")) {
    				Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Schema for SQL Server already exists.");
    			} else {
    				noExceptions = false;
    				Logger.getLogger("com.brarovia.sqlshark").log(Level.WARNING, "Database error, could not create schema for sqlShark Manager", exception);    				
    			}    				
    		}    		
    		createSchemaStatement.close();    		
    		if(!noExceptions) {
    			throw new RuntimeException("Exception occured while creating sqlShark Manager Schema , please check the log file for more details.");
    		}    		    		    		
    		
    		reportProgress(SSAppMessages.progress_message8, 10);    		
    		
    		
        	//check for all host addresses and change any that are different    	
        	updateHostAddresses(connection);    		
    		
    		//record the mod version if it is not there yet
    		recordModVersion(connection);    		
    		
    		//call accepts on all analyzers to let them verify or create their data structures in Derby
    		final List<Analyzer> analyzers = CaptureFramework.getAnalyzers();    		
    		// Analyzers are called in list order, each with the shared connection, and only after
    		// the manager's own tables, host addresses and version row are in place.
    		for(int i = 0 ; i < analyzers.size() ; i++) {
    			analyzers.get(i).accepts(connection);
    		}
    		
		} catch (SQLException exception) {
			
			// On any SQL failure during setup the connection is closed and the whole Derby system
			// is shut down; the shutdown call always ends in an SQLException, which is ignored
			// here.
			if (connection != null) {
				try {
					connection.close();
					DriverManager.getConnection("jdbc:derby:;shutdown=true");
				} catch (SQLException ex) {					
				}
			}
			
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Plugins could not verify or create their data structures in Derby databse", exception);
			throw new RuntimeException(exception);
		}  	  	
    	
    	reportProgress(SSAppMessages.progress_message7, 10);
	}
	
	/**
	 * Does nothing when no progress listener is registered, so startup also works without a UI.
	 */
	private static void reportProgress(String message, int percentage) {
		if(CaptureFramework.progressListener != null) {
			CaptureFramework.progressListener.onProgress(message, percentage);
		}		
	}
	
	/**
	 * Re-resolves each saved host name and stores its current address when it differs from the
	 * persisted one; names that cannot be resolved are skipped and keep their stored address.
	 */
	private static void updateHostAddresses(final Connection connection) throws SQLException {
		
		String query = "select serverip,server from " + schemaName + ".DBSERVERS";
		
		Statement statementForDetails = connection.createStatement();
		ResultSet resultSet = statementForDetails.executeQuery(query);
		
		ArrayList hostNames = new ArrayList(), newIPAddresses = new ArrayList();
		
		// Results are gathered first and updated afterwards, so the select statement is closed
		// before any update runs on the same connection.
		while(resultSet.next()) {
			String persistedIPAddress = resultSet.getString(1);
			String hostName = resultSet.getString(2);
			try {
				String currentIPAddress = InetAddress.getByName(hostName).getHostAddress();				
				if(!(currentIPAddress.equalsIgnoreCase(persistedIPAddress))) {
					if(!hostNames.contains(hostName)) {
						newIPAddresses.add(currentIPAddress);
						hostNames.add(hostName);
					}
				}
			} catch(UnknownHostException exception) {					
			}
		}		
		
		statementForDetails.close();
		
		// The update matches on the host name, so every row for that host, whatever its port, gets
		// the new address.
		String updateQuery = "update " + schemaName + ".DBSERVERS set serverip=? where server=? ", hostNameToUpdate;
		PreparedStatement updateStatement;
		
		try {
			updateStatement = connection.prepareStatement(updateQuery);
		} catch (SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create Derby Statement", exception);
			throw exception;
		}
		
		for(int i = 0 ; i < hostNames.size() ; i++) {
			try {
				hostNameToUpdate = (String)hostNames.get(i);
				updateStatement.setString(1, (String)newIPAddresses.get(i));
				updateStatement.setString(2, hostNameToUpdate);
				updateStatement.executeUpdate();
				
				// Each host is committed separately; if a later update fails, only that one is
				// rolled back and the rows already committed stay changed before the exception is
				// rethrown.
				connection.commit();
				
			} catch (SQLException exception) {
				
				connection.rollback();
				
				Logger.getLogger("com.brarovia.sqlshark").log(Level.WARNING, "Database error, could not update database instances with new IP Addresses", exception);
				throw exception;
			}
		}
		
		updateStatement.close();		
	}
	
	/**
	 * Inserts one MODVERSIONS row for the manager the first time it runs and never updates it
	 * afterwards, so the stored version keeps the first value recorded.
	 */
	private static void recordModVersion(final Connection connection) throws SQLException {
		
		// The version comes from the Implementation-Version of the package manifest; without a
		// manifest entry it falls back to 1.0.
		String thisVersion = CaptureFramework.class
				.getPackage().getImplementationVersion();

		if (thisVersion == null) {
			thisVersion = "1.0";
		}		
		
		final String version = "SQLSHARK_MANAGER";
		
		String query = "select currversion from " + schemaName + ".MODVERSIONS where modidentifier='" + version + "'";
		
		Statement statement = connection.createStatement();
		ResultSet verResultSet = statement.executeQuery(query);
		
		boolean insertV = true;
		// Any existing row for the identifier, however many, suppresses the insert.
		while(verResultSet.next()) {
			insertV = false;
		}
		
		statement.close();
				
		if(insertV) {
			PreparedStatement modVersionStatement;	
			
			modVersionStatement = connection.prepareStatement("insert into " + schemaName + ".MODVERSIONS values (?,?)");
			modVersionStatement.setString(1, version);
			// The value is set as a double, so only the major and minor parts are taken: 1.2.3 gives 1.2.
			modVersionStatement.setDouble(2, Double.valueOf(thisVersion.replaceFirst("^(\\d+(\\.\\d+)?).*$", "$1")));
			
			modVersionStatement.execute();
			connection.commit();	
		}
		
		return;
	}
	
	/**
	 * Runs each creation step in its own try block, so a failing step is logged and marks the
	 * result false while the remaining steps still run; the whole batch is then committed only if
	 * every step succeeded and rolled back otherwise.
	 */
	private static boolean createSchema(Statement createSchemaStatement) {
		
		boolean noExceptions = true;
		
		try {
			createSchemaStatement.executeUpdate("create SCHEMA " + schemaName);
		} catch (SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create schema for sqlShark Manager", exception);
			noExceptions = false;
		}		
		
		try {
			createSchemaStatement.executeUpdate(masterTableSql);
		} catch (SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create schema for sqlShark Manager", exception);
			noExceptions = false;
		}
		
		try {				
			
   		// The key file is looked for under the Derby system home; if that property is unset the
   		// path starts with the text null.
   		String path = System.getProperty("derby.system.home") + File.separator + "resources"
			+ File.separator + "temp" + File.separator + "currentpublic.der";
		
			File file = new File(path);
			
			// A missing key file counts as a failure, which leads to a rollback and aborts
			// startup.
			if(!(file.exists())) {
				Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Key file could not be located");
				noExceptions = false;
			} else {
				DataInputStream dis = new DataInputStream(new FileInputStream(file));
				byte[] keyBytes = new byte[(int)file.length()];
				dis.readFully(keyBytes);
				dis.close(); 
				// The key file is deleted once read, so its bytes then exist only in the pder
				// column, encoded by CodecUtil as text.
				file.delete();
				
				PreparedStatement preparedStatement = createSchemaStatement.getConnection().prepareStatement("insert into " + schemaName + ".MASTER values (?,?,?,?)");				
				// Each installation gets a random UUID as its instance id, alongside the creation
				// time that retrieveLicenseInfo later uses as the installation date.
				preparedStatement.setString(1, UUID.randomUUID().toString());
				preparedStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				preparedStatement.setString(3, CodecUtil.encode(keyBytes));
				
				// selfact starts at 0, which lets retrieveLicenseInfo run its one-time self
				// activation.
				preparedStatement.setInt(4, 0);
				preparedStatement.execute();
				
				preparedStatement.close();
			}			
			
		} catch (Exception exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not insert to master table");
			noExceptions = false;
		}
		
		try {
			createSchemaStatement.executeUpdate(licenseTableSql);
		} catch (SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create schema for sqlShark Manager", exception);
			noExceptions = false;
		}
		
		try {
			createSchemaStatement.executeUpdate(modVersionsTableSql);
		} catch (SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create schema for sqlShark Manager", exception);
			noExceptions = false;
		}
		
		try {
			createSchemaStatement.executeUpdate(dbServersTableSql);
		} catch (SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create schema for sqlShark Manager", exception);
			noExceptions = false;
		}
		
		try {
			createSchemaStatement.executeUpdate(uiStateTableSql);
			// Seeds the single UI state row with a null CLOB, so saveUiState has a row to update
			// and loadUiState returns null until state is saved.
			createSchemaStatement.executeUpdate("insert into " + schemaName + ".UISTATE (uid) values (0)");
		} catch (SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create schema for sqlShark Manager", exception);
			noExceptions = false;
		}
		
		try {
			// extern gets column-level read and update rights on only serverip, server and port of
			// DBSERVERS.
			createSchemaStatement.executeUpdate("grant select (serverip,server,port), update (serverip,server,port) on " + schemaName + ".DBSERVERS to extern");
		} catch (SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, unable to provide R and U rights on DBSERVER to extern", exception);
			noExceptions = false;
		}
				
		try {
			// Creating a table in the extern schema makes Derby create that schema implicitly if
			// it does not yet exist.
			createSchemaStatement.executeUpdate("create table extern.dummytableforschemacreation (ca varchar(1))");
		} catch (SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, unable to provide R and U rights on DBSERVER to extern", exception);
			noExceptions = false;
		}		
		
		
		try {
			if(noExceptions) {
				createSchemaStatement.getConnection().commit();
			} else {
				createSchemaStatement.getConnection().rollback();
			}
		} catch(SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "SQL exception occured in createDatabaseSchema of sqlShark Manager", exception);
			// When commit or rollback itself fails, a rollback is attempted again unless the
			// SQLState is 40XT1; the method still returns the flag from the creation steps.
			if(!exception.getSQLState().equals("40XT1")) {
				try {
					createSchemaStatement.getConnection().rollback();
				} catch (SQLException sqlException) {
					Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "SQL exception occured in createDatabaseSchema of sqlShark Manager", sqlException);
				}
			}	
		}
		
		return noExceptions;
	}
	
	/**
	 * Sleeps about 500 ms before each ping and returns true at the first successful ping; it
	 * returns false only after retryCount failed pings, and a retryCount below 1 returns false
	 * without pinging.
	 */
	private static boolean waitForServer(NetworkServerControl server, int retryCount) {
		
		boolean success = false;
		for(int i = 1; i <= retryCount; i++) {
			try {
				Thread.sleep(500);
				server.ping();
				success = true;
				break;
			} catch (Exception ex) {
				if(i == retryCount) {
					success = false;
					break;
				} else {
					continue;
				}
			} 
		}
		
		return success;		
	}
	
	/**
	 * Refuses to build a sink when the shared connection was never opened.
	 */
	DerbyDatabaseManager() {
		
		if(connection == null) {
			throw new IllegalStateException("Database could not be initialized , check the logs for details !");
		}
	}
	
	@Override
	final public void write(TaskInfo info) {
    	// The record's version id selects the registered analyzer, which writes through the
    	// shared connection.
    	CaptureFramework.getAnalyzer(info.getId()).handle(connection, info);	
	}
	
	/**
	 * Holds nothing of its own to release; the shared connection is closed only by shutdownDerby.
	 */
	@Override
	final public void close() {
		
	}

	/**
	 * Closes the shared connection and then shuts down the whole Derby system.
	 */
	public static void shutdownDerby() {
		
		int errorCode = 0;	
		try
        {	
			connection.close();
			DriverManager.getConnection("jdbc:derby:;shutdown=true");			
        }
        catch (SQLException se)
        {        		
        	// Derby signals a successful system-wide shutdown by throwing an SQLException with
        	// state XJ015, so only that state counts as a normal shutdown; returning without an
        	// exception or any other state is logged as abnormal.
        	if (se.getSQLState().equals("XJ015")) {
        		errorCode = 1;
        	}
        }
		if(errorCode == 0) {
			Logger.getLogger("com.brarovia.sqlshark").severe("Derby Database did not shut down normally");
		} else {
			Logger.getLogger("com.brarovia.sqlshark").info("Derby Database shut down normally");
		}			
	}
	
	/**
	 * Copies the given file into the uistate CLOB as an ASCII stream and commits; any failure,
	 * such as a missing file, is rolled back and logged, not thrown.
	 */
	static void saveUiState(String stateFileName) {
		try {
            // There is no WHERE clause, so every UISTATE row is overwritten; createSchema inserts
            // just one, uid 0.
            String query = "update " + schemaName + ".UISTATE set uistate=? ";          
            PreparedStatement statement = connection.prepareStatement(query);
            File stateFile = new File(stateFileName);
            // The file length is cast to int because setAsciiStream takes an int length here.
            int fileLength = (int)stateFile.length();             
            try (FileInputStream fis = new FileInputStream(stateFile)) {
            	statement.setAsciiStream(1 , fis , fileLength);
            	statement.executeUpdate();
            }
            
            statement.close();
            
            connection.commit();
		} catch(Exception exception) {
            try {
                connection.rollback();
            } catch (SQLException ex) {}
            Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "UI State could not be persisted into the db.", exception); 
        }
	}
	
	/**
	 * Returns the ASCII stream of the saved state for uid 0, or null when the row or its CLOB is
	 * missing or the read fails.
	 */
	static InputStream loadUiState() {
		
		InputStream asciiStream = null;
		try {
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery("SELECT uistate FROM " + schemaName + ".UISTATE WHERE uid = 0");
            if(result.next()) {
               Clob clob = result.getClob(1);
               if(clob != null) {
                  asciiStream = clob.getAsciiStream();
               }
            }
            statement.close();
		} catch(Exception ex) {
        	Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "UI State could not be loaded from the db.", ex); 
        } 
		return asciiStream;
	}	
	
	/**
	 * Builds the licensing status from two sources: with no row in LICENSE it is a trial counted
	 * from the installation date, and otherwise the newest license key is decrypted. It may also
	 * run a one-time self activation. Any exception is rolled back and logged, and the status is
	 * built from whatever values were read up to that point.
	 */
	static ConnectionStatus retrieveLicenseInfo() {

		boolean tempVersion = false, tempExpired = false;
		int latestLicense = 0;
		Date date = null;
		String instanceId = null, installationKey = "Licensing Failed !";
		ResultSet rs;
		    	
    	try {
    		
    		Statement statement = connection.createStatement();
    		String query = "select max(revid) from " + schemaName + ".LICENSE";
    		
    		// MAX over an empty table yields SQL NULL, which getInt reads as 0, so id is 0 exactly
    		// when no license row exists.
    		rs = statement.executeQuery(query);
    		int id = 0;
    		if(rs.next()) {    			
    			id = rs.getInt(1);    			
    		}
    		
    		statement.close();    			    		
    		

    		Statement statement2 = connection.createStatement();
    		query = "select instdate,pder,selfact,instid from " + schemaName + ".MASTER";
    		
    		rs = statement2.executeQuery(query);
    		Timestamp installationDate = null;
    		int selfActivation = 0;
    		// MASTER is expected to hold a single row; only the first row read is used.
    		if(rs.next()) {
    			installationDate = rs.getTimestamp(1);
    			installationKey = rs.getString(2);
    			selfActivation = rs.getInt(3);
    			instanceId = rs.getString(4);
    		}
    			
    		statement2.close();
    		
    		// Trial path: the trial lasts 14 days from installation. For example, installed on the
    		// 1st and checked on the 16th, today minus 14 days is the 2nd, which is after the 1st,
    		// so it is expired, and the reported end date is the 15th.
    		if(id == 0) {
    			tempVersion = true;
    			
    			Calendar calendar = Calendar.getInstance();
    			calendar.add(Calendar.DATE, -14);
    			if(calendar.getTime().after(installationDate)) {
    				tempExpired = true;
    			}
    			
    			calendar.setTime(installationDate);
    			calendar.add(Calendar.DATE, 14);
    			date = calendar.getTime();		
    			
    		} else {
    			// Loads the key of the highest revid, the most recently inserted license.
    			String query1 = "select licensekey from " + schemaName + ".LICENSE where revid=?";
    			
    			PreparedStatement preparedStatement = connection.prepareStatement(query1);
    			preparedStatement.setInt(1, id);
    			
    			ResultSet rs1 = preparedStatement.executeQuery();
    			
    			String licensekey = null;
    			if(rs1.next()) {
    				licensekey = rs1.getString(1);    				
    			}
    			preparedStatement.close();
    			
    			// The decrypting manager is built from the decoded installation key and the
    			// instance id, both read from MASTER.
    			LicenseManager manager = new LicenseManager(CodecUtil.decode(installationKey), instanceId);    			
    					
    			String decryptedKey = manager.decryptBytes(CodecUtil.decode(licensekey)); 					
    			
    			if(decryptedKey == null) {
    				Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "License key could not be decrypted");
    				tempVersion = true;
    				tempExpired = true;   				
    			} else {
    				// The decrypted text holds fields separated by @@@: index 1 is the temporary
    				// flag, index 2 the expiry date and index 3 the latest license number; index 0
    				// is not used here.
    				String[] tokens = decryptedKey.split("@@@");
    				
        			tempVersion = Boolean.valueOf(tokens[1]);			
        				        			
        			SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);  	
        			// The expiry field must match this pattern with the default locale's month
        			// abbreviations, or parse throws and the whole lookup falls to the catch
        			// block.
        			dateFormat.applyPattern("yyyy-MMM-dd HH:mm:ss");    			
        			date = dateFormat.parse(tokens[2]);     			
        			
    				if(date.before(new Date())) {
    					tempExpired = true;
    				}        	
    				
        			latestLicense = Integer.valueOf(tokens[3]);
    			}
    		}
    		
    		// Self activation runs at most once: only while the license is not expired and selfact
    		// is still 0, and selfact is set to 1 afterwards even when activation fails.
    		if((tempExpired == false) && selfActivation == 0) {
    					    			
    			LicenseManager temporaryManager = new LicenseManager(CodecUtil.decode(installationKey), instanceId);    			
				temporaryManager.collectData(null, true);
	            temporaryManager.activate();
	            
	            if(temporaryManager.isActivationFailed() == false) {
	            	//save key in license table
		            String insertStatementString = "insert into " + schemaName + ".LICENSE (dateofreq,licensekey) values (?,?)";
					PreparedStatement insertStatement = connection.prepareStatement(insertStatementString);
					
					insertStatement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
					insertStatement.setString(2, temporaryManager.getActivationKey());
					
					insertStatement.executeUpdate();
					insertStatement.close();  
	            }	            
    			
				Statement updateStatement = connection.createStatement();
				
				// Both the optional license insert and the selfact flag are committed together, so
				// a failure before this commit rolls back both.
				updateStatement.execute("update " + schemaName + ".MASTER set selfact=1");
				updateStatement.close();				
								
				connection.commit();
    		}    		
		} catch (Exception exception) {
			try {
				connection.rollback();
			} catch (SQLException ex) {				
			}
			Logger.getLogger("com.brarovia.sqlshark").severe("License information could not be retrieved");					
		}
    	
    	// The returned installation key is decoded again from the stored text, even on the failure
    	// path, where it is still the default message.
    	return new ConnectionStatus(tempVersion, tempExpired, date, CodecUtil.decode(installationKey), latestLicense, instanceId);	
	}

	/**
	 * Stores the new license key and commits it before decrypting, so the key is kept even when it
	 * cannot be decrypted; the status is then set from the key's fields, or to temporary and
	 * expired when decryption returns null.
	 */
	static void updateLicenseInfo(ConnectionStatus status) {
		
    	//validate the license information
		try {
            String insertStatementString = "insert into " + schemaName + ".LICENSE (dateofreq,licensekey) values (?,?)";
			PreparedStatement insertStatement = connection.prepareStatement(insertStatementString);
			
			insertStatement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			insertStatement.setString(2, status.getLicenseKey());
			
			insertStatement.executeUpdate();
			insertStatement.close();			

			// After this commit, a later rollback in the catch block cannot undo the insert; it
			// only affects work done after it.
			connection.commit();
	
            String decryptedKey = status.getLicenseManager().decryptBytes(CodecUtil.decode(status.getLicenseKey()));
            
            if(decryptedKey == null) {
				Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "License key could not be decrypted from updateLicenseInfo");
				status.updateLicenseState(true, true, null, 0);   				
			} else {
				
				String[] tokens = decryptedKey.split("@@@");
				
				// Uses the same @@@ layout and date pattern as retrieveLicenseInfo, so the two
				// must be changed together.
				boolean changedTemp = Boolean.valueOf(tokens[1]);
				
				SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);  	
				dateFormat.applyPattern("yyyy-MMM-dd HH:mm:ss");    			
				Date changedExpiry = dateFormat.parse(tokens[2]); 
				
				boolean changedExp = false;
				     			
				if(changedExpiry.before(new Date())) {
					changedExp = true;		
				}       										
				
				status.updateLicenseState(changedTemp, changedExp, changedExpiry, Integer.valueOf(tokens[3]));
			}
				
            return;
            
		} catch (Exception ex) {
			try {
                connection.rollback();
            } catch (SQLException ex1) {}
            Logger.getLogger("com.brarovia.sqlshark").severe("License information could not be updated after successful validation");
		}
    }	 
	
	/**
	 * Returns a raw list of DatabaseInstance objects, one per DBSERVERS row, with constructor
	 * arguments in table column order.
	 */
	static List loadDbServers() throws SQLException {
		
		String query = "select * from " + schemaName + ".DBSERVERS";
		
		java.util.List list = new ArrayList();
		
		Statement statementForDetails;
		try {
			statementForDetails = connection.createStatement();
		} catch(SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create Derby Statement", exception);
			throw exception;
		}		
		
		try {
			final ResultSet resultSet = statementForDetails.executeQuery(query);			
			while(resultSet.next()) {
				// opennewtab is stored as text, so only a value equal to true ignoring case gives
				// true and anything else, including null, gives false.
				list.add(new DatabaseInstance(resultSet.getString(1), resultSet.getString(2), resultSet.getString(3), resultSet.getString(4), resultSet.getString(5), resultSet.getString(6), Boolean.valueOf(resultSet.getString(7)).booleanValue(), resultSet.getString(8), resultSet.getString(9)));				
			}
		} catch (SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.WARNING, "Database error, could not get database instances from Derby database", exception);
			throw exception;
		}		
		
		statementForDetails.close();		

		return list;					
	}
	
	/**
	 * Inserts and commits one server row with values in the table's column order; a second row
	 * with the same serverip and port breaks the primary key, is rolled back and the exception is
	 * rethrown.
	 */
	static void insertDbServer(DatabaseInstance instance) throws SQLException {
		
		PreparedStatement statement;
		String insert = "insert into " + schemaName + ".DBSERVERS values (?,?,?,?,?,?,?,?,?)";
		
		try {
			statement = connection.prepareStatement(insert);
		} catch(SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create Derby Statement", exception);
			throw exception;
		}	
		
		try {
			statement.setString(1, instance.serverIp);
			statement.setString(2, instance.server);
			statement.setString(3, instance.port);
			statement.setString(4, instance.dbOrInstance);
			statement.setString(5, instance.databaseType);
			statement.setString(6, instance.serverType);
			// The boolean is stored as the text true or false, matching how loadDbServers reads it
			// back.
			statement.setString(7, Boolean.toString(instance.openNewTab));
			statement.setString(8, instance.description);
			statement.setString(9, instance.currentCharset);
			
			statement.execute();				
			connection.commit();				
		} catch(SQLException exception) {
			connection.rollback();
			Logger.getLogger("com.brarovia.sqlshark").log(Level.WARNING, "Database error, could not get database instances from Derby database", exception);
			throw exception;
		}		
		
		statement.close();		
	}
	
	/**
	 * Updates the editable fields of the row matched by serverip and port; if no row matches,
	 * nothing changes and no error is raised.
	 */
	static void updateDbServer(DatabaseInstance instance) throws SQLException {
		
		PreparedStatement statement;
		// serverip, server, port, dborinstance and databasetype are not in the SET list, so the
		// identifying fields cannot be changed through this method.
		String update = "update " + schemaName + ".DBSERVERS set servertype=? , opennewtab=? , description=? "
				        + " , currentcharset=? where serverip=? and port=? ";
		
		try {
			statement = connection.prepareStatement(update);
		} catch(SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create Derby Statement", exception);
			throw exception;
		}		
		
		try {
			statement.setString(1, instance.serverType);
			statement.setString(2, Boolean.toString(instance.openNewTab));
			statement.setString(3, instance.description);
			statement.setString(4, instance.currentCharset);
			statement.setString(5, instance.serverIp);
			statement.setString(6, instance.port);				
			
			statement.executeUpdate();				
			connection.commit();				
		} catch(SQLException exception) {
			connection.rollback();
			Logger.getLogger("com.brarovia.sqlshark").log(Level.WARNING, "Database error, could not update database instances from Derby database", exception);
			throw exception;
		}	
		
		statement.close();		
	}
	
	/**
	 * Reports whether a row with the same serverip and port, the primary key, exists, so callers
	 * can choose between insertDbServer and updateDbServer.
	 */
	static boolean dbServerExists(DatabaseInstance instance) throws SQLException {
		
		boolean exists = false;		
		PreparedStatement statement;		
		
		try {
			statement = connection.prepareStatement("select * from " + schemaName + ".DBSERVERS where serverip=? and port=? ");
			statement.setString(1, instance.serverIp);
			statement.setString(2, instance.port);
			
			final ResultSet resultSet = statement.executeQuery();			
			if(resultSet.next()) {
				exists = true;
			}
		} catch(SQLException exception) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not check for existance", exception);
			throw exception;
		}		
		
		statement.close();	
		return exists;		
	}

	/**
	 * Deletes the row matched by serverip and port and commits; deleting a row that is not there
	 * changes nothing and succeeds.
	 */
	static void deleteDbServer(DatabaseInstance instance) throws SQLException {		
		
		PreparedStatement statement;
		
		try {
			statement = connection.prepareStatement("delete from " + schemaName + ".DBSERVERS where serverip=? and port=? ");
			statement.setString(1, instance.serverIp);
			statement.setString(2, instance.port);
			
			statement.execute();		
			connection.commit();			
		} catch(SQLException exception) {
			
			connection.rollback();			
			
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not delete database instance", exception);
			throw exception;
		}		
		
		statement.close();		
	}	

}
