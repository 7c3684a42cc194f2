/*
 * Panel that draws one image at its natural size along its top edge, before its child components
 * are painted over it.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.image.ImageObserver;

import org.jdesktop.swingx.JXPanel;

final class ImagePanel extends JXPanel {
	private ImageObserver io;
	private Image img;
	
	ImagePanel(AboutDialog dlg, LayoutManager lm, Image img, ImageObserver io) {
		super(lm);
		this.img = img;
		this.io = io;
	}

	@Override
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (img != null) {
			// The left offset is a fifth of the panel width, so a 500-pixel-wide panel draws the
			// image at x = 100.
			g.drawImage(img, getWidth() / 5, 0, img.getWidth(io), img.getHeight(io), this);
		}
	}
}
