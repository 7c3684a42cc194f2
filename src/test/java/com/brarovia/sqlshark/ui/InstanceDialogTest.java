/*
 * Builds one SSApplication and MainFrame for the class, then runs the register, edit and delete
 * actions on the event thread. Dialogs drivers fill and confirm the modal dialog each action
 * opens, and results are read back through getDatabaseInstances. Other tests call a page's
 * validate directly and check the messages recorded from the option panes it shows. Each test uses
 * its own port because instances stay in the database shared by the whole run.
 */
package com.brarovia.sqlshark.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.jdesktop.swingx.JXList;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brarovia.sqlshark.framework.CaptureFramework;
import com.brarovia.sqlshark.framework.DatabaseInstance;
import com.brarovia.sqlshark.framework.TestHome;

/** Register, edit and unregister instances through the menu actions and their dialogs. */
public class InstanceDialogTest {
	private static SSApplication app;
	private static MainFrame frame;

	@BeforeClass
	public static void start() {
		TestHome.dir();
		app = new SSApplication();
		frame = new MainFrame(app);
	}

	@Before
	public void clear() {
		// Clears drivers left by an earlier test, so one cannot answer this test's dialog.
		Dialogs.reset();
	}

	static JButton button(JDialog d, String text) {
		return Dialogs.find(d, JButton.class, b -> text.equals(b.getText()));
	}

	private static DatabaseInstance stored(String port) throws SQLException {
		for (DatabaseInstance i : CaptureFramework.getDatabaseInstances()) {
			if (i.serverIp.equals("127.0.0.1") && i.port.equals(port)) return i;
		}
		return null;
	}

	private static void add(String port) throws SQLException {
		// Registers directly, without a dialog; the edit test looks for the description "old".
		CaptureFramework.addInstance(new DatabaseInstance("127.0.0.1", "127.0.0.1", port, null, "Microsoft SQL Server", "SQL Server 2005", false, "old", null));
	}

	@Test
	public void registersSqlServerInstanceByPort() throws Exception {
		Dialogs.drive(d -> {
			// Page 0 belongs to the first database type in the dialog's type combo.
			SqlServerInstancePage page = (SqlServerInstancePage) ((ConnectionDialog) d).pages.get(0);
			page.hostField.setText("127.0.0.1");
			page.portField.setText("14331");
			button(d, SSUILabels.dlg_ok).doClick();
		});
		// The action must run on the event thread, where its modal dialog blocks while the
		// watcher's driver fills it.
		Dialogs.edt(() -> new RegisterInstanceAction(frame, "", null).actionPerformed(null));
		DatabaseInstance i = stored("14331");
		assertEquals("Microsoft SQL Server", i.databaseType);
		assertEquals("SQL Server 2005", i.serverType);
		assertNull(i.dbOrInstance);
		assertEquals(Collections.emptyList(), Dialogs.messages);
	}

	@Test
	public void registersSybaseInstanceWithItsCharset() throws Exception {
		Dialogs.drive(d -> {
			// The type combo is recognised by its first item, and choosing index 1 shows page 1.
			Dialogs.find(d, JComboBox.class, c -> "Microsoft SQL Server".equals(c.getItemAt(0))).setSelectedIndex(1);
			InstanceFormPanel page = (InstanceFormPanel) ((ConnectionDialog) d).pages.get(1);
			page.hostField.setText("127.0.0.1");
			page.portField.setText("14335");
			// The charset combo is found by its default selection.
			Dialogs.find(d, JComboBox.class, c -> "ISO-8859-1".equals(c.getSelectedItem())).setSelectedItem("UTF-8");
			button(d, SSUILabels.dlg_ok).doClick();
		});
		Dialogs.edt(() -> new RegisterInstanceAction(frame, "", null).actionPerformed(null));
		DatabaseInstance i = stored("14335");
		assertEquals("Sybase (ASE/SQL Anywhere)", i.databaseType);
		assertEquals("Sybase ASE 15", i.serverType);
		assertEquals("UTF-8", i.currentCharset);
	}

	@Test
	public void editChangesTheDescription() throws Exception {
		add("14332");
		Dialogs.drive(d -> {
			JComboBox<?> instances = Dialogs.find(d, JComboBox.class, c -> c.getItemAt(0) instanceof DatabaseInstance);
			for (int k = 0; k < instances.getItemCount(); k++) {
				if (((DatabaseInstance) instances.getItemAt(k)).port.equals("14332")) instances.setSelectedIndex(k);
			}
			// Other instances may also carry "old", so only the field on show for the selected
			// instance is changed.
			Dialogs.find(d, JTextField.class, f -> f.isShowing() && "old".equals(f.getText())).setText("new");
			button(d, SSUILabels.dlg_ok).doClick();
		});
		Dialogs.edt(() -> new EditInstanceAction(frame, "", null).actionPerformed(null));
		assertEquals("new", stored("14332").description);
	}

	@Test
	public void unregisterDeletesTheSelectedInstance() throws Exception {
		add("14333");
		Dialogs.drive(d -> {
			JXList list = Dialogs.find(d, JXList.class, l -> true);
			ListModel<?> m = list.getModel();
			for (int k = 0; k < m.getSize(); k++) {
				if (((DatabaseInstance) m.getElementAt(k)).port.equals("14333")) list.setSelectedIndex(k);
			}
			button(d, SSUILabels.dlg_delete).doClick();
		});
		Dialogs.edt(() -> new DeleteInstanceAction(frame, "", null).actionPerformed(null));
		assertNull(stored("14333"));
	}

	/** The page's check as the dialog's OK button runs it in register mode. */
	private static boolean register(String host, String port) throws Exception {
		// Page and dialog are built off the event thread, and only validate runs on it.
		ConnectionDialog dialog = new ConnectionDialog(app, frame, "");
		SqlServerInstancePage page = new SqlServerInstancePage();
		page.createPanel(dialog);
		page.hostField.setText(host);
		page.portField.setText(port);
		return Dialogs.edt(() -> page.validate(false, dialog, new JComboBox<String>(new String[] { "Microsoft SQL Server" }), app));
	}

	@Test
	public void duplicateAndEmptyHostAreRefused() throws Exception {
		assertTrue(register("127.0.0.1", "14334"));
		// The first call stored 14334, so the same host and port are refused as a duplicate.
		assertFalse(register("127.0.0.1", "14334"));
		assertFalse(register(" ", "14336"));
		// The duplicate yields aed_data_invalid3 and the blank host aed_data_invalid, in that
		// order.
		assertEquals(Arrays.asList(SSUILabels.aed_data_invalid3, SSUILabels.aed_data_invalid), Dialogs.messages);
		assertNull(stored("14336"));
	}

	@Test
	public void unknownHostAndNonNumericPortAreRefusedOnBothPages() throws Exception {
		// A host under .invalid cannot resolve, so the SQL Server page refuses it.
		assertFalse(register("nosuch.invalid", "14337"));
		ConnectionDialog dialog = new ConnectionDialog(app, frame, "");
		InstanceFormPanel sybase = new InstanceFormPanel();
		sybase.createPanel(dialog);
		sybase.hostField.setText("nosuch.invalid");
		assertFalse(Dialogs.edt(() -> sybase.validate(false, dialog, new JComboBox<String>(new String[] { "Sybase (ASE/SQL Anywhere)" }), app)));
		assertEquals(Arrays.asList(SSUILabels.aed_data_invalid, SSUILabels.aed_data_invalid), Dialogs.messages);
		SqlServerInstancePage page = new SqlServerInstancePage();
		page.createPanel(dialog);
		for (JTextField port : new JTextField[] { page.portField, sybase.portField }) {
			port.setText("abc");
			// The input verifier of both pages rejects a non-numeric port on its own, apart from
			// validate.
			assertFalse(port.getInputVerifier().verify(port));
		}
	}

	@Test
	public void editListsOnlyInstancesOfAKnownTypeEachWithItsPage() throws Exception {
		add("14338");
		CaptureFramework.addInstance(new DatabaseInstance("127.0.0.1", "127.0.0.1", "14339", null, "Other", "1.0", false, "", null));
		int[] counts = new int[2];
		Dialogs.drive(d -> {
			counts[0] = Dialogs.find(d, JComboBox.class, c -> c.getItemAt(0) instanceof DatabaseInstance).getItemCount();
			counts[1] = ((ConnectionDialog) d).pages.size();
			// Disposing without OK leaves the stored instances unchanged.
			d.dispose();
		});
		Dialogs.edt(() -> new EditInstanceAction(frame, "", null).actionPerformed(null));
		// Every instance but the "Other" one is listed, and each has a page of its own.
		assertEquals(CaptureFramework.getDatabaseInstances().size() - 1, counts[0]);
		assertEquals(counts[0], counts[1]);
	}
}
