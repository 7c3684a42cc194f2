/*
 * Image observer that ignores every update, since returning false tells AWT that no further
 * updates are wanted for that image.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Image;
import java.awt.image.ImageObserver;

final class NoopImageObserver implements ImageObserver {
	NoopImageObserver(AboutDialog dlg) {	
	}
	
	/**
	 * Constantly return false
	 */
	@Override
	public final boolean imageUpdate(Image image, int flags, int updatedX, int updatedY, int width, int height) {
		return false;
	}
}
