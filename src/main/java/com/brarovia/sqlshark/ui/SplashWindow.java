/*
 * Startup splash window, built and shown entirely in its constructor. It shows an image loaded
 * from the given file with a status label beneath it, and the caller's progress bar along the
 * bottom. The caller keeps the bar and label, so it can update them while the window is up;
 * StartupRunnable disposes of the window.
 */
package com.brarovia.sqlshark.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.painter.RectanglePainter;

final class SplashWindow extends JWindow {

	public SplashWindow(String filename, JProgressBar progressBar, JXLabel statusLabel){
		
		JXPanel centerPane = new JXPanel(new BorderLayout());
		
		centerPane.setPreferredSize(new Dimension(475, 325));
		centerPane.setBorder(BorderFactory.createLineBorder(new Color(0x00FB950B)));	
		centerPane.setBackground(Color.WHITE);
		
		MattePainter mp = new MattePainter(Color.WHITE);
		mp.setPaintStretched(true);
		RectanglePainter rp = new RectanglePainter(getBackground(), null);
		CompoundPainter cp = new CompoundPainter(rp, mp);
		centerPane.setBackgroundPainter(cp);
		
		statusLabel.setOpaque(false);
		statusLabel.setBorder(BorderFactory.createEmptyBorder());
		
		centerPane.add(new JXLabel("", new ImageIcon(filename), JXLabel.CENTER), BorderLayout.CENTER);
		centerPane.add(statusLabel, BorderLayout.SOUTH);
	
		progressBar.setPreferredSize(new Dimension(400, progressBar.getPreferredSize().height));
		
		getContentPane().add(centerPane, BorderLayout.NORTH);
		getContentPane().add(progressBar, BorderLayout.SOUTH);
		// Packed first so that the components have their sizes before the window is centred.
		pack();
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = centerPane.getPreferredSize();
		// Centres by the panel's preferred size of 475 by 325, not the whole window; on a 1920 by
		// 1080 screen, x = 960 - 237 = 723 and y = 540 - 162 = 378.
		int x = screenSize.width/2 - labelSize.width/2;
		int y = screenSize.height/2 - labelSize.height/2;
		this.setLocation(x, y);
		pack();
		this.setVisible(true);
		
	}

}
