package com.brarovia.sqlshark.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Test helper: a daemon thread answers every modal dialog that shows. The next queued driver gets
 * it; otherwise the message of its JOptionPane is recorded and the dialog is disposed.
 */
final class Dialogs {
	static final List<Object> messages = new CopyOnWriteArrayList<Object>();
	private static final Queue<Consumer<JDialog>> drivers = new ConcurrentLinkedQueue<Consumer<JDialog>>();
	private static final Set<Window> busy = ConcurrentHashMap.newKeySet();

	static {
		Thread watcher = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && busy.add(w)) {
						SwingUtilities.invokeLater(() -> {
							try {
								answer((JDialog) w);
							} finally {
								busy.remove(w);
							}
						});
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "dialog-answerer");
		watcher.setDaemon(true);
		watcher.start();
	}

	static void reset() {
		messages.clear();
		drivers.clear();
	}

	/**
	 * Runs the step on the event thread, as the program's menus and buttons do. A modal dialog shown
	 * from another thread could be answered before that thread waits for it, and then it waits for ever.
	 */
	static <T> T edt(Callable<T> step) throws Exception {
		FutureTask<T> task = new FutureTask<T>(step);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static void edt(Runnable step) throws Exception {
		edt(Executors.callable(step));
	}

	static void drive(Consumer<JDialog> driver) {
		drivers.add(driver);
	}

	/** Picks the file filter whose description holds the word, the file, and approves. */
	static void chooseFile(File file, String filterWord) {
		drive(d -> {
			JFileChooser chooser = find(d, JFileChooser.class, c -> true);
			for (FileFilter filter : chooser.getChoosableFileFilters()) {
				if (filter.getDescription().contains(filterWord)) chooser.setFileFilter(filter);
			}
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	private static void answer(JDialog dialog) {
		if (!dialog.isShowing()) return;
		Consumer<JDialog> driver = drivers.poll();
		if (driver != null) {
			driver.accept(dialog);
			return;
		}
		JOptionPane pane = find(dialog, JOptionPane.class, c -> true);
		if (pane != null) messages.add(pane.getMessage());
		dialog.dispose();
	}

	static <T> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}
}
