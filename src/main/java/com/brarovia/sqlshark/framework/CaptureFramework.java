package com.brarovia.sqlshark.framework;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The capture engine: brings up the Derby database, the analyzers and the record sinks, and runs
 * the capture, reassembly and analysis threads.
 */
public final class CaptureFramework {

	/**
	 * Server version id to the analyzer that decodes its traffic
	 */
	static final Map<Integer, Analyzer> analyzers = new HashMap<Integer, Analyzer>();
	/**
	 * Every analyzed TaskInfo is written to each of these
	 */
	static final List<RecordSink> recordSinks = new ArrayList<RecordSink>();
	static ProgressCallback progressListener;

	static {
		Analyzer sqlServer = new SqlServerAnalyzer(), sybase = new SybaseAnalyzer();
		for (int id = 0; id <= 2; id++) {
			analyzers.put(id, sqlServer);
			analyzers.put(id + 3, sybase);
		}
	}

	public final ConnectionStatus connectionStatus;

	volatile boolean stopping = true;
	volatile boolean stopRequested = false;
	final BlockingQueue<TcpSegment> captureQueue = new LinkedBlockingQueue<TcpSegment>();
	final BlockingQueue<TcpSegment> analyzerQueue = new LinkedBlockingQueue<TcpSegment>();
	final Map<String, Boolean> ackMap = new HashMap<String, Boolean>();
	final Map<String, Long[]> streamMapWindow = new HashMap<String, Long[]>();
	final Map<String, SortedMap<Long, TcpSegment>> streamMapSegments = new HashMap<String, SortedMap<Long, TcpSegment>>();
	/**
	 * hashCode of "address:port" of each monitored server to its version id and its name
	 */
	final Map<Integer, Integer> idsByHash = new HashMap<Integer, Integer>();
	final Map<Integer, String> namesByHash = new HashMap<Integer, String>();
	NetworkInterface networkInterface;
	private final List<Thread> threads = new ArrayList<Thread>();
	private volatile boolean running = true;

	public CaptureFramework() {
		RecordSink derby = new DerbyDatabaseManager();
		connectionStatus = DerbyDatabaseManager.retrieveLicenseInfo();
		synchronized (recordSinks) {
			recordSinks.add(derby);
			recordSinks.add(new DatabaseSink());
		}
	}

	public static void setProgressCallback(ProgressCallback callback) {
		progressListener = callback;
	}

	static List<Analyzer> getAnalyzers() {
		return new ArrayList<Analyzer>(new LinkedHashSet<Analyzer>(analyzers.values()));
	}

	static Analyzer getAnalyzer(int id) {
		return analyzers.get(id);
	}

	/**
	 * The stored window state, or null
	 */
	public static InputStream loadState() {
		return DerbyDatabaseManager.loadUiState();
	}

	public static void storeFile(String path) {
		DerbyDatabaseManager.saveUiState(path);
	}

	/**
	 * Adds a sink, such as the window's table model, that every record is written to.
	 */
	public static void export(RecordSink sink) {
		synchronized (recordSinks) {
			recordSinks.add(sink);
		}
	}

	public static List<NetworkCard> getNetworkCards() throws PcapException {
		return NetworkInterface.listNetworkCards();
	}

	public static List<DatabaseInstance> getDatabaseInstances() throws SQLException {
		return DerbyDatabaseManager.loadDbServers();
	}

	public static boolean instanceExists(DatabaseInstance instance) throws SQLException {
		return DerbyDatabaseManager.dbServerExists(instance);
	}

	public static void addInstance(DatabaseInstance instance) throws SQLException {
		DerbyDatabaseManager.insertDbServer(instance);
	}

	public static void updateInstance(DatabaseInstance instance) throws SQLException {
		DerbyDatabaseManager.updateDbServer(instance);
	}

	public static void deleteInstance(DatabaseInstance instance) throws SQLException {
		DerbyDatabaseManager.deleteDbServer(instance);
	}

	/**
	 * Opens the card for capture; the servers to capture are then given by setServerVersion and
	 * setFilter.
	 */
	public void openDevice(NetworkCard card) throws PcapException {
		networkInterface = new NetworkInterface(card);
		idsByHash.clear();
		namesByHash.clear();
	}

	public void setServerVersion(String address, String port, int version) {
		if (!analyzers.containsKey(version)) {
			throw new IllegalArgumentException("No analyzer for server version " + version + " of " + address + ":" + port);
		}
		synchronized (idsByHash) {
			idsByHash.put((address + ":" + port).hashCode(), version);
		}
		synchronized (namesByHash) {
			namesByHash.put((address + ":" + port).hashCode(), address + ":" + port);
		}
	}

	public void setFilter(String address, String port, String filter) throws PcapException {
		networkInterface.addFilter(filter);
	}

	/**
	 * True until shutdown
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Capture agents on other machines are not part of this program, so capture is always local.
	 */
	public boolean isDistributed() {
		return false;
	}

	public void prepareDistributed() {
	}

	public void startDistributed() {
		startLocal();
	}

	public void startLocal() {
		stopping = false;
		stopRequested = false;
		threads.add(new Thread(new SourceMonitor(this), "ssSourceMonitor"));
		threads.add(new Thread(new CaptureConsumer(this), "ssCaptureConsumer"));
		threads.add(new Thread(new AnalyzerThread(this), "ssAnalyzer"));
		for (Thread t : threads) {
			t.start();
		}
		for (Analyzer analyzer : getAnalyzers()) {
			analyzer.start();
		}
	}

	/**
	 * Run by each capture thread as it starts.
	 */
	void initThread() {
		Thread.currentThread().setUncaughtExceptionHandler(new TerminationHandler(this));
	}

	/**
	 * Tells the threads to stop. sourceEnded is true when the capture source stopped by itself.
	 */
	void signalStop(boolean sourceEnded) {
		stopRequested = true;
		if (!sourceEnded) {
			networkInterface.signalClose();
		}
		stopping = true;
		for (Thread t : threads) {
			if (t != Thread.currentThread()) t.interrupt();
		}
	}

	/**
	 * Stops the capture after an uncaught exception in one of its threads.
	 */
	void terminate() {
		synchronized (networkInterface) {
			if (!stopRequested) signalStop(false);
		}
	}

	/**
	 * Stops the capture, waits for its threads and closes the card.
	 */
	public void stopAll() {
		if (networkInterface == null) return;
		synchronized (networkInterface) {
			if (!stopRequested) signalStop(false);
		}
		for (Thread t : threads) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Interrupted while waiting for " + t.getName());
			}
		}
		threads.clear();
		for (Analyzer analyzer : getAnalyzers()) {
			analyzer.stop();
		}
		networkInterface.signalClose();
		networkInterface.close();
		networkInterface = null;
		captureQueue.clear();
		analyzerQueue.clear();
		ackMap.clear();
		streamMapWindow.clear();
		streamMapSegments.clear();
	}

	/**
	 * Stops any capture, closes the sinks and shuts the Derby database down.
	 */
	public void shutdown() {
		running = false;
		stopAll();
		synchronized (recordSinks) {
			for (RecordSink sink : recordSinks) {
				sink.close();
			}
		}
		DerbyDatabaseManager.shutdownDerby();
	}
}
