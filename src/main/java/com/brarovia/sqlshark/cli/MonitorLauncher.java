package com.brarovia.sqlshark.cli;

import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.brarovia.sqlshark.framework.CaptureFramework;
import com.brarovia.sqlshark.framework.DatabaseInstance;
import com.brarovia.sqlshark.framework.NetworkCard;
import com.brarovia.sqlshark.framework.NetworkInterface;

/**
 * Monitors the registered instances without a window, storing the records in the sinks, until the
 * process is stopped. The card is named by the system property sqlshark.card (default: the first
 * card found). The licence holds as in the window: an expired one starts no capture, and a capture
 * takes no more instances than it allows.
 */
public final class MonitorLauncher {

	public final void run() {
		try {
			final CaptureFramework framework = new CaptureFramework();
			if (framework.connectionStatus.isExpired()) {
				Logger.getLogger("com.brarovia.sqlshark").severe(ResourceBundle.getBundle("com.brarovia.sqlshark.ui.uimessages").getString("label24"));
				System.exit(1);
			}
			List<NetworkCard> cards = CaptureFramework.getNetworkCards();
			NetworkCard card = cards.get(0);
			for (NetworkCard aCard : cards) {
				if (aCard.name.equals(System.getProperty("sqlshark.card"))) card = aCard;
			}
			framework.openDevice(card);
			int allowed = framework.connectionStatus.getNetworkCards(), taken = 0;
			for (DatabaseInstance instance : CaptureFramework.getDatabaseInstances()) {
				if (taken++ >= allowed) {
					Logger.getLogger("com.brarovia.sqlshark").warning("Not monitored, the licence allows " + allowed + " instance(s) in one capture: " + instance);
					continue;
				}
				framework.setServerVersion(instance.serverIp, instance.port, NetworkInterface.parseServerVersion(instance.serverType));
				framework.setFilter(instance.serverIp, instance.port, instance.filter);
			}
			Runtime.getRuntime().addShutdownHook(new Thread(framework::shutdown, "ssShutdown"));
			framework.startLocal();
			Logger.getLogger("com.brarovia.sqlshark").info("Monitoring on " + card);
		} catch (Exception e) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Monitoring could not be started", e);
			System.exit(1);
		}
	}
}
