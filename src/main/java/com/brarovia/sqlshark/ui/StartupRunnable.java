/*
 * Startup sequence: builds and initialises the main frame and stores it in
 * SSApplication.mainFrame. It then closes the splash, shows the frame, and restores the saved
 * visual state.
 */
package com.brarovia.sqlshark.ui;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.brarovia.sqlshark.framework.CaptureFramework;

final class StartupRunnable implements Runnable {
	
	private SSApplication application;
	private SplashWindow splash;
	
	StartupRunnable(SSApplication application, SplashWindow splash){
		this.application = application;
		this.splash = splash;
	}
	
	@Override
	public final void run() {
		try {
			
			SSApplication.mainFrame = new MainFrame(application);
			SSApplication.mainFrame.initComponents();
			SSApplication.mainFrame.exportModel();
	    	splash.dispose();
	    	SSApplication.mainFrame.setVisible(true);
			
			application.saveUI.restore(SSApplication.mainFrame, CaptureFramework.loadState());
		}
		catch (IOException ex) {
			Logger.getLogger("com.brarovia.sqlshark").log(
					Level.WARNING, 
					"Last visual state of the application could not be restored.", 
					ex);
		}
	}
}
