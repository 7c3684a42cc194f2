/*
 * Checks that window bounds, the split divider and one column width survive a save and a restore
 * into a new frame. It also checks that Save writes tab-delimited text or a two-page PDF, asks
 * before overwriting and reports failed saves, and that the settings dialog sets the package
 * logger's level. One application and home are shared by all tests, and each test gets a newly
 * built MainFrame and an empty message list. The file chooser's choice and dialog answers are
 * queued before the action runs on the event thread.
 */
package com.brarovia.sqlshark.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brarovia.sqlshark.framework.CaptureFramework;
import com.brarovia.sqlshark.framework.TestHome;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** Window state across starts, saving the results and the About dialog. */
public class MainWindowTest {
	private static SSApplication app;
	private static File home;
	private MainFrame frame;

	@BeforeClass
	public static void start() {
		// The home is kept to find the files that saves write.
		home = TestHome.dir();
		app = new SSApplication();
	}

	@Before
	public void open() {
		Dialogs.reset();
		frame = new MainFrame(app);
		frame.initComponents();
	}

	@Test
	public void windowStateIsStoredAndRestoredAtTheNextStart() throws Exception {
		JSplitPane split = Dialogs.find(frame, JSplitPane.class, p -> true);
		JXTable table = Dialogs.find(frame, JXTable.class, t -> true);
		// the frames are never shown; without their peers no late event of the display moves them
		// (dispose would end the process, as Exit does)
		SwingUtilities.invokeAndWait(() -> {
			split.setDividerLocation(200);
			// Column 9, the statement column, gets a width that is checked after the restore.
			table.getColumnExt(9).setPreferredWidth(333);
			frame.validate();
			frame.removeNotify();
			frame.setBounds(40, 30, 900, 640);
		});
		// The state is written to resources/temp/uistate.xml under the home and stored through
		// CaptureFramework, and the file is then deleted, so the restore can only read the stored
		// copy.
		app.saveUI.save(frame, "uistate.xml");
		File file = new File(home, "resources/temp/uistate.xml");
		CaptureFramework.storeFile(file.getPath());
		assertTrue(file.delete());

		MainFrame next = new MainFrame(app);
		next.initComponents();
		SwingUtilities.invokeAndWait(next::removeNotify);
		// A new SSSaveUI restores into a second frame that also has no peer.
		new SSSaveUI().restore(next, CaptureFramework.loadState());
		assertEquals(new Rectangle(40, 30, 900, 640), next.getBounds());
		assertEquals(200, Dialogs.find(next, JSplitPane.class, p -> true).getDividerLocation());
		assertEquals(333, Dialogs.find(next, JXTable.class, t -> true).getColumnExt(9).getPreferredWidth());
	}

	/** A finished capture of one statement, then Save with the chooser's filter of the given word. */
	private File save(String name, String filterWord) throws Exception {
		// Sets up the capture of db1, ends it 60 000 ms after the epoch and writes one statement,
		// so the report has a header and one row.
		LiveTableTest.capture(frame);
		frame.summaryPanel.setEndTime(new Date(60000));
		JXTable table = Dialogs.find(frame, JXTable.class, t -> true);
		((RealtimeTableModel) table.getModel()).write(new Task("127.0.0.2:50000", "127.0.0.1:1433", "select 42"));
		LiveTableTest.flush();
		File file = new File(home, name);
		// Queues the chooser's answer: this file and the filter picked by filterWord.
		Dialogs.chooseFile(file, filterWord);
		Dialogs.edt(() -> frame.saveAction.actionPerformed(null));
		return file;
	}

	@Test
	public void savesResultsAsTabDelimitedText() throws Exception {
		// The name has no extension, and the txt filter makes the file results.txt.
		save("results", "txt");
		String text = new String(Files.readAllBytes(new File(home, "results.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("\t" + SSUILabels.label10 + ": db1@1433"));
		assertTrue(text.contains("\t" + SSUILabels.label13 + new Date(60000)));
		// Header cells are quoted, with an empty cell between each pair, and the row cells follow
		// the same layout.
		assertTrue(text.contains("\t\"" + SSUILabels.col_req + "\"\t\t\"" + SSUILabels.col_req_starttime + "\"\t"));
		assertTrue(text.contains("\t\"127.0.0.2\"\t\t\"client\"\t\t\"50000\"\t"));
		assertTrue(text.contains("\t\"select 42\"\t"));
	}

	@Test
	public void savesResultsAsPdf() throws Exception {
		File file = save("results.pdf", "PDF");
		// The file begins with the PDF signature; page 1 holds the summary with the instance, and
		// page 2 the rows.
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		PdfReader reader = new PdfReader(file.getPath());
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains(SSUILabels.label10 + ": db1@1433"));
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(2).contains("select 42"));
	}

	@Test
	public void overwriteIsAskedForTheNameWithItsExtensionAndFailedSavesAreReported() throws Exception {
		File kept = new File(home, "kept.txt");
		Files.write(kept.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// the question is answered by closing it
		save("kept", "txt");
		assertEquals("old", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
		// The folder does not exist, so the text save and the PDF save both fail, and each is
		// reported with label58.
		save("nosuchdir/results", "txt");
		save("nosuchdir/results.pdf", "PDF");
		assertEquals(Arrays.asList(SSUILabels.label16, SSUILabels.label58, SSUILabels.label58), Dialogs.messages);
	}

	@Test
	public void aboutDialogSetsTheLogLevel() throws Exception {
		// The logger of the application's package, whose level the settings dialog sets.
		Logger logger = Logger.getLogger("com.brarovia.sqlshark");
		Dialogs.drive(d -> {
			// Selects SEVERE in the dialog's combo box and confirms with OK.
			Dialogs.find(d, JComboBox.class, c -> true).setSelectedItem(Level.SEVERE);
			InstanceDialogTest.button(d, SSUILabels.dlg_ok).doClick();
		});
		Dialogs.edt(() -> new OpenSettingsAction(frame, "", null).actionPerformed(null));
		assertEquals(Level.SEVERE, logger.getLevel());
	}
}
