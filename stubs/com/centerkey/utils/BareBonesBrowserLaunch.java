// Stand-in for com.centerkey.utils.BareBonesBrowserLaunch, handing on to java.awt.Desktop.
package com.centerkey.utils;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens a web address in the desktop's browser.
 */
public class BareBonesBrowserLaunch {

	/**
	 * A failure (no desktop, no browser, bad address) is only logged.
	 */
	public static void openURL(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.WARNING, "Could not open " + url + " in a browser", e);
		}
	}
}
