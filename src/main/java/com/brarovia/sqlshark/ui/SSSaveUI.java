/*
 * Records UI layout as a map from string keys to value objects and persists it as java.beans XML.
 * saveTree and restoreTree walk the component tree depth-first, and only named components with a
 * registered handler take part. save adds the frame bounds under a fixed key and encodes the map.
 * restore decodes the map, applies the bounds, then walks the tree. The map is kept between calls,
 * so a save after a restore also writes back entries for components that are no longer present.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.beans.ConstructorProperties;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.jdesktop.swingx.JXTable;

/**
 * Saves and restores the window state: the frame bounds and the state of every named split pane,
 * tabbed pane and table, keyed by component class and name.
 */
final class SSSaveUI {

	/**
	 * Cannot clash with a component key, because every component key contains a colon and this one
	 * has none.
	 */
	private static final String BOUNDS = "frame.bounds";
	/**
	 * Checked in insertion order with isInstance, so the first registered type that a component
	 * extends wins; a subclass of JSplitPane gets the split-pane handler.
	 */
	private final Map<Class<?>, ComponentStateHandler> handlers = new LinkedHashMap<Class<?>, ComponentStateHandler>();
	/**
	 * Replaced as a whole by restore; otherwise entries are only added or overwritten, never
	 * removed.
	 */
	private Map<String, Object> states = new HashMap<String, Object>();

	SSSaveUI() {
		handlers.put(JSplitPane.class, new SplitPaneStateHandler());
		handlers.put(JTabbedPane.class, new TabbedPaneStateHandler());
		handlers.put(JXTable.class, new TableStateSaver());
	}

	/**
	 * Writes the state of the frame and its components to resources/temp/fileName of the home.
	 */
	final void save(JFrame frame, String fileName) throws IOException {
		saveTree(frame);
		states.put(BOUNDS, frame.getBounds());
		// The directory must already exist: FileOutputStream does not create it and throws
		// FileNotFoundException, which is an IOException.
		File file = new File(System.getProperty("derby.system.home") + File.separator + "resources" + File.separator + "temp" + File.separator + fileName);
		XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)));
		// Registered before writeObject so that the Rectangle stored under BOUNDS is written with
		// this delegate.
		encoder.setPersistenceDelegate(Rectangle.class, new RectanglePersistenceDelegate());
		encoder.writeObject(states);
		encoder.close();
	}

	/**
	 * Reads the state written by save and applies it to the frame and its components. A null
	 * stream leaves everything as it is.
	 */
	@SuppressWarnings("unchecked")
	final void restore(JFrame frame, InputStream stream) throws IOException {
		if (stream == null) return;
		try {
			XMLDecoder decoder = new XMLDecoder(stream);
			// A document whose root is not a Map fails this cast with ClassCastException, which
			// the catch turns into an IOException, as it does other runtime errors from decoding.
			states = (Map<String, Object>) decoder.readObject();
			decoder.close();
		} catch (RuntimeException ex) {
			throw new IOException("Invalid window state", ex);
		}
		// Bounds are set before the tree walk; a map without this key leaves the frame where it
		// is.
		if (states.get(BOUNDS) != null) frame.setBounds((Rectangle) states.get(BOUNDS));
		restoreTree(frame);
	}

	/**
	 * Records the state of the component and of every component below it.
	 */
	final void saveTree(Component component) {
		ComponentStateHandler handler = handlerFor(component);
		if (handler != null) {
			Object state = handler.saveState(component);
			// Two components of the same class and name share one key, so the one visited last in
			// the walk keeps its state.
			if (state != null) states.put(key(component), state);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) saveTree(child);
		}
	}

	/**
	 * Applies the recorded states to the component and every component below it.
	 */
	final void restoreTree(Component component) {
		ComponentStateHandler handler = handlerFor(component);
		// A component with no recorded state is left untouched.
		if (handler != null && states.get(key(component)) != null) {
			handler.restoreState(component, states.get(key(component)));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) restoreTree(child);
		}
	}

	private ComponentStateHandler handlerFor(Component component) {
		// Unnamed components have no stable key, so they are never saved or restored, though their
		// children are still walked.
		if (component.getName() == null) return null;
		for (Map.Entry<Class<?>, ComponentStateHandler> entry : handlers.entrySet()) {
			if (entry.getKey().isInstance(component)) return entry.getValue();
		}
		return null;
	}

	private static String key(Component component) {
		// Example: a JSplitPane named "main" gets the key "javax.swing.JSplitPane:main"; the
		// runtime class is used, so a subclass yields its own class name.
		return component.getClass().getName() + ":" + component.getName();
	}

	public static final class SplitPaneState {
		private final int dividerLocation;
		private final int orientation;

		/**
		 * The names tell XMLEncoder's default persistence delegate which getters supply the
		 * constructor arguments, so this immutable class can be written and rebuilt without
		 * setters; the same holds for the two state classes below.
		 */
		@ConstructorProperties({ "dividerLocation", "orientation" })
		public SplitPaneState(int dividerLocation, int orientation) {
			this.dividerLocation = dividerLocation;
			this.orientation = orientation;
		}

		public int getDividerLocation() {
			return dividerLocation;
		}

		public int getOrientation() {
			return orientation;
		}
	}

	public static final class TabbedPaneState {
		private final int selectedIndex;
		private final int tabCount;

		@ConstructorProperties({ "selectedIndex", "tabCount" })
		public TabbedPaneState(int selectedIndex, int tabCount) {
			this.selectedIndex = selectedIndex;
			this.tabCount = tabCount;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public int getTabCount() {
			return tabCount;
		}
	}

	public static final class TableState {
		private final int[] columnWidths;
		private final String[] columnOrder;

		@ConstructorProperties({ "columnWidths", "columnOrder" })
		public TableState(int[] columnWidths, String[] columnOrder) {
			this.columnWidths = columnWidths;
			this.columnOrder = columnOrder;
		}

		public int[] getColumnWidths() {
			return columnWidths;
		}

		public String[] getColumnOrder() {
			return columnOrder;
		}
	}
}
