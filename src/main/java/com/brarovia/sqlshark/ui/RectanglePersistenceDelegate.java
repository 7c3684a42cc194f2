/*
 * Lets a java.beans Encoder such as XMLEncoder write a Rectangle as a call to new Rectangle(x, y,
 * width, height).
 */
package com.brarovia.sqlshark.ui;

import java.awt.Rectangle;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;

@SuppressWarnings("unchecked")
final class RectanglePersistenceDelegate extends DefaultPersistenceDelegate {

	public RectanglePersistenceDelegate() {

		// These property names tell the default delegate which constructor arguments match which
		// properties.
		super(new String[] { "x", "y", "width", "height" });

	}

	@Override
	protected final Expression instantiate(Object oldInstance, Encoder out) {
		Rectangle rectangle = (Rectangle) oldInstance;

		Object[] constructorArguments = new Object[4];
		constructorArguments[0] = rectangle.x;
		constructorArguments[1] = rectangle.y;
		constructorArguments[2] = rectangle.width;
		constructorArguments[3] = rectangle.height;

		// For example, a 300x200 rectangle at (10,20) is written as new Rectangle(10, 20, 300,
		// 200), with the ints boxed.
		return new Expression(oldInstance, oldInstance.getClass(), "new",
				constructorArguments);
	}

}
