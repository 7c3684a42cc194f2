/*
 * Stores each TaskInfo as one row of a RECORDMASTER table in the configured database sinks, read
 * from ext_datasinks.properties in the ext directory under derby.system.home. loadConfig groups
 * numbered keys into per-sink configs. openConnections loads each active DB sink's JDBC driver,
 * connects, checks for or creates the table and prepares one insert. write runs that insert on
 * each open connection whose server filter allows the record. close releases the connections and
 * marks the sink so the next write reloads the file and reconnects.
 */
package com.brarovia.sqlshark.framework;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes captured SQL details to Databases
 */
final class DatabaseSink implements RecordSink {
    /**
     * Set by close so the next write reloads the config and reopens connections rather than
     * writing to the cleared lists.
     */
    private boolean needsReset;
    /**
     * True when the properties file cannot be read or defines no sinks; write and openConnections
     * then return at once.
     */
    private boolean disabled;
    private List connections; // one per database
    private List statements; // one per database | statements are parallel to conns
    private List filters; // one per database: the FILTER_SRV values of its sink, parallel to conns
    /**
     * Maps an IP string to its resolved host name for the life of this object, so each address is
     * looked up at most once.
     */
    private Map hostNames;
    /**
     * Sink number from the key prefix mapped to that sink's DataSinkConfig; for example, the key
     * "2.SINKTYPE" goes to entry 2.
     */
    private final Map sinkConfigs;

    DatabaseSink() {
        needsReset = false;
        disabled = false;
        connections = new ArrayList();
        statements = new ArrayList();
        filters = new ArrayList();
        hostNames = new HashMap();
        sinkConfigs = new HashMap();
        loadConfig();
        openConnections();
    }
    
    /**
     * For each open database, binds 17 parameters in RECORDMASTER column order and executes the
     * insert. An SQLException on one database is logged with its driver name, and the loop goes on
     * to the next database.
     */
    public final void write(final TaskInfo info) {
        if (needsReset) {
            loadConfig();
            openConnections();
            needsReset = false;
        }
        
        if (disabled) return; // not configured to store data in database
            
        // The three iterators advance together, which relies on the lists having equal length.
        Iterator statementIterator = statements.iterator();
        Iterator connectionIterator = connections.iterator();
        Iterator filterIterator = filters.iterator();
        
        while (statementIterator.hasNext()) {
            PreparedStatement p = (PreparedStatement)statementIterator.next();
            Connection c = (Connection) connectionIterator.next();
            List serverFilter = (List) filterIterator.next();
            // A sink with FILTER_SRV values takes only the records of those server addresses.
            if (!serverFilter.isEmpty() && !serverFilter.contains(info.getDestIp().toUpperCase())) continue;
            try {
                p.setString(1, info.getSourceIp());
                String srcHostName = "";
                // The name found is cached whether or not resolution succeeded; a failed lookup is
                // cached as an empty name and is not retried.
                if (!hostNames.containsKey(info.getSourceIp())) {
                    //get the host name
                    try {
                        srcHostName = InetAddress.getByName(info.getSourceIp()).getHostName();
                    } catch (Exception e) {
                        // do nothing
                    }
                    hostNames.put(info.getSourceIp(), srcHostName);
                } else {
                    srcHostName = (String)hostNames.get(info.getSourceIp());
                }
                p.setString(2, srcHostName);
                p.setString(3, info.getSourcePort());
                p.setString(4, info.getDestIp());

                String destHostName = "";
                // The destination address (dest_ip, parameter 4) is also the key for its host name.
                if (!hostNames.containsKey(info.getDestIp())) {
                    //get the host name
                    try {
                        destHostName = InetAddress.getByName(info.getDestIp()).getHostName();
                    } catch (Exception e) {
                        // do nothing
                    }
                    hostNames.put(info.getDestIp(), destHostName);
                } else {
                    destHostName = (String)hostNames.get(info.getDestIp());
                }
                p.setString(5, destHostName);
                p.setString(6, info.getDestPort());
                p.setLong(7, info.getSeqNo());
                p.setString(8, info.isActive() ? "Y" : "N");
                // Orphan records have no known start time, so request_time is NULL and
                // completion_time is -1. Otherwise completion_time is end minus start in
                // milliseconds: for example, a start at 1200 and an end at 1500 give 300.
                p.setTimestamp(9, (info.isOrphan()) ? null : new Timestamp(info.getStartTime()
                        .getTime()));
                p.setTimestamp(10, new Timestamp(info.getEndTime().getTime()));
                p.setLong(11, (info.isOrphan()) ? -1 : (info.getEndTime().getTime() - info
                        .getStartTime().getTime()));
                p.setString(12, info.getConnId());
                p.setString(13, info.getStatement());
                p.setLong(14, info.getBytesSent());
                p.setLong(15, info.getBytesReceived());
                p.setInt(16, info.getRowsReturned());
                // The remarks column takes the DATABASE_SPECIFIC property, which is bound as NULL
                // when the property is absent.
                p.setString(17, info.getProperties().getProperty("DATABASE_SPECIFIC"));
                
                p.execute();
            } catch (SQLException e) {
                try {
                    Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not store data to "+c.getMetaData().getDriverName(), e);
                } catch (SQLException se) {
                    // do nothing                
                }                
            }
        }
    }
    /**
     * One index covers both lists because openConnections adds each connection together with its
     * statement. Close errors are ignored so that every pair is attempted.
     */
    public final void close() {
        needsReset = true;
        for (int i=0;i<connections.size();i++) {
            try {((PreparedStatement)statements.get(i)).close();}catch(SQLException sqe){}
            try {((Connection)connections.get(i)).close();} catch(SQLException sqe){}
        }
        connections.clear();
        statements.clear();
        filters.clear();
    }

    /**
     * Only sinks with SINKSTATUS "active" and SINKTYPE "DB" are opened. A failure to load the
     * driver, connect, or create a statement logs the problem and skips that sink, leaving the
     * others in use.
     */
    private void openConnections() {
        if (disabled) return; // do not enable, as no databases are configured!
        String create = "CREATE TABLE RECORDMASTER ( "
                + "src_ip varchar(64)  NOT NULL , "
                + "src_hostname varchar(256)  , "
                + "src_port varchar(10)  NOT NULL ,"
                + "dest_ip varchar(64)  NOT NULL ,"
                + "dest_hostname varchar(256)  ,"
                + "dest_port varchar(10)  NOT NULL ,"
                + "seq_num bigint NOT NULL ,"
                + "isvalid char NOT NULL ,"
                + "request_time datetime ,"
                + "response_time datetime NOT NULL ,"
                + "completion_time bigint ,"
                + "spid varchar(20)  NOT NULL ,"
                + "sql_query varchar(8000) ,"
                + "request_size bigint  NOT NULL ,"
                + "response_size bigint  NOT NULL ,"
                + "total_rows_returned int NOT NULL ,"
                + "remarks varchar(512) ,"
                + "PRIMARY KEY (src_ip, src_port, dest_ip, dest_port, seq_num))";
        Set entries = sinkConfigs.entrySet();
        for (Iterator i = entries.iterator();i.hasNext();) {
            Map.Entry me = (Map.Entry) i.next();
            DataSinkConfig dsc = (DataSinkConfig)me.getValue();
            Properties prop = dsc.properties;
            String status = prop.getProperty("SINKSTATUS");
            if (status == null || !status.equals("active")) 
                continue;
            String type = prop.getProperty("SINKTYPE");
            if (type == null || !type.equals("DB")) continue;
            
            try {
                // Loading the driver class lets it register with DriverManager before the
                // connection attempt below.
                Class.forName(prop.getProperty("DB_JDBC_CLASS"));
            } catch (java.lang.Exception cnfe) {
                Logger.getLogger("com.brarovia.sqlshark").severe("Could not load JDBC driver for " + me.toString() + " , " + cnfe.getMessage());
                continue;
            }
            
            Connection conn = null;
            try {
                conn = DriverManager.getConnection(prop.getProperty("DB_JDBC_CONNSTR"), prop.getProperty("DB_JDBC_UNAME"), prop.getProperty("DB_JDBC_PASSWD"));
            } catch (java.sql.SQLException cnfe) {
                Logger.getLogger("com.brarovia.sqlshark").severe("Could not establish connection for " + me.toString() + " , " + cnfe.getMessage());
                continue;
            }            
            
            Statement checkStatement = null;
            try {
                checkStatement = conn.createStatement();
            } catch (SQLException ex) {
                Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create a Statement", ex);
                try {
                    conn.close();
                } catch(SQLException e) {}
                continue; // cannot use the database at all
            }
            
            boolean sqlOK = true;
            String check = "select count(*) from RECORDMASTER"; // this will succeed only if the table exists
            try {
                // If the count query fails, the create statement is tried once; if that also
                // fails, sqlOK stays false and the connection is closed below.
                checkStatement.execute(check);
            } catch (SQLException e) {
                sqlOK = false; // either the table does not exist and we have to create it or the schema does not match...
                try {
                    checkStatement.executeUpdate(create);
                    sqlOK = true;
                } catch (SQLException e2) {
                    Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Database error, could not create Schema for "+me, e2);
                }
            }
            
            PreparedStatement stmt = null;
            try {
                checkStatement.close();
                // The insert names no columns and has 17 placeholders, so values bind in the
                // table's column order, matching the CREATE TABLE above.
                stmt=conn.prepareStatement("insert into RECORDMASTER values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            } catch (SQLException sqe) {sqlOK = false;}
            // A connection, its insert statement and its filter list are added together so that
            // the three lists stay parallel for write and close.
            if (sqlOK) {
                connections.add(conn);
                statements.add(stmt);                
                filters.add(dsc.filters);
            } else {
                try {
                    conn.close();
                } catch(SQLException ex) {}
            }
        }
    }
    /**
     * Keys have the form number.NAME, such as 1.DB_JDBC_CONNSTR. A key without a dot, or with a
     * non-numeric prefix, is logged and skipped.
     */
    private void loadConfig() {
        sinkConfigs.clear();
        // Dropping the list entries here is harmless because write reaches this only after close
        // has released them; in the constructor the lists are still empty.
        connections.clear(); statements.clear(); filters.clear();
        try {
            Properties prop = new Properties();
            try (FileInputStream is = new FileInputStream(System.getProperty("derby.system.home")+File.separator+"ext"+File.separator+"ext_datasinks.properties")) {
                prop.load(is);
            }
            for (Iterator i=prop.entrySet().iterator();i.hasNext();) {
                Map.Entry me = (Map.Entry) i.next();

                String key = (String)me.getKey();
                String value = (String)me.getValue();
                int dotnum = key.indexOf(".");
                if (dotnum == -1) {
                    Logger.getLogger("com.brarovia.sqlshark").severe("Invalid entry in ext_datasinks.properties: "+me.toString());
                    continue;                   
                } else {
                    try {
                        String k = key.substring(dotnum+1);
                        int sinknum = Integer.valueOf(key.substring(0, dotnum)).intValue();
                        DataSinkConfig dsc = null;
                        if (sinkConfigs.containsKey(sinknum)) {
                            dsc = (DataSinkConfig)sinkConfigs.get(sinknum);
                        } else {
                            dsc = new DataSinkConfig();
                            sinkConfigs.put(sinknum, dsc);
                        }
                        if (k.equalsIgnoreCase("FILTER_SRV")) {
                            String[] vals = value.split(" ");
                            for (int n=0;n<vals.length;n++)  {
                                dsc.filters.add(vals[n].toUpperCase());
                            }                            
                        } else {
                            dsc.properties.setProperty(k, value);
                        }
                        
                    } catch (NumberFormatException ex) {
                        Logger.getLogger("com.brarovia.sqlshark").severe("Invalid entry in ext_datasinks.properties: "+me.toString());
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            Logger.getLogger("com.brarovia.sqlshark").severe("Exception loading ext_datasinks.properties file "+e.getMessage());
            disabled = true;
            return;
        }
        // Any read or parse failure above has already disabled the sink; here it is disabled only
        // when no numbered keys were found.
        disabled = sinkConfigs.isEmpty();
    }
}
