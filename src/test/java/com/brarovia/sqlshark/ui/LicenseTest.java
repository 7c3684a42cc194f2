/*
 * Checks the licence state a fresh test home gives the application, and that pasting a key,
 * submitting a key and activating by server all end without a confirmed licence. One SSApplication
 * is shared by every test, so its connection status carries over from test to test. Answers for
 * the dialogs are queued with Dialogs.drive before the action that opens those dialogs runs on the
 * event thread.
 */
package com.brarovia.sqlshark.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.swing.JRadioButton;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brarovia.sqlshark.framework.ConnectionStatus;
import com.brarovia.sqlshark.framework.TestHome;

/** The licence state of a fresh home and the activation steps, which refuse every key made here. */
public class LicenseTest {
	/**
	 * Built once, after TestHome.dir has prepared the home directory.
	 */
	private static SSApplication app;

	@BeforeClass
	public static void start() {
		TestHome.dir();
		app = new SSApplication();
	}

	@Before
	public void clear() {
		// Dialogs.messages collects the messages shown, and clearing it lets each test compare the
		// whole list.
		Dialogs.reset();
	}

	@Test
	public void pastedKeyIsRefusedByTheLicenseDialogs() throws Exception {
		MainFrame frame = new MainFrame(app);
		String title = frame.getTitle();
		// A one-element array lets the lambda, which may only capture effectively final variables,
		// hand the second dialog back to the test.
		LicenseDialog[] activation = new LicenseDialog[1];
		// The answers are queued in the order the dialogs are expected to open: the first fills
		// the key page and goes on, and the second submits on the next page.
		Dialogs.drive(d -> {
			((LicenseDialog) d).keyArea.setText("AAAA");
			InstanceDialogTest.button(d, SSUILabels.dlg_nextpage).doClick();
		});
		Dialogs.drive(d -> {
			activation[0] = (LicenseDialog) d;
			// Picks the radio button labelled label47, then submits a key string that this
			// installation did not issue.
			Dialogs.find(d, JRadioButton.class, r -> SSUILabels.label47.equals(r.getText())).setSelected(true);
			activation[0].keyArea.setText("bm90IGEga2V5");
			InstanceDialogTest.button(d, SSUILabels.dlg_submit).doClick();
		});
		Dialogs.edt(() -> new ActivateAction(frame, "", null).actionPerformed(null));
		// The refusal shows only label36, and the dialog stays unconfirmed, the status stays trial
		// and the window title is unchanged.
		assertEquals(Collections.singletonList(SSUILabels.label36), Dialogs.messages);
		assertFalse(activation[0].confirmed);
		assertTrue(app.connection.isTrial());
		assertEquals(title, frame.getTitle());
	}

	@Test
	public void freshHomeIsTheFourteenDayTrial() {
		ConnectionStatus status = app.connection;
		assertTrue(status.isTrial());
		assertFalse(status.isExpired());
		assertFalse(status.isUnregistered());
		long ahead = status.getDate().getTime() - System.currentTimeMillis();
		// The end date lies 14 × 24 × 3 600 000 = 1 209 600 000 ms ahead, with one hour allowed
		// either way.
		assertEquals(14 * 24 * 3600_000L, ahead, 3600_000L);
		assertTrue(status.getNetworkCards() >= 1);
	}

	@Test
	public void keysNotMadeWithTheInstallationsKeyAreRefused() throws Exception {
		ConnectionStatus status = app.connection;
		assertFalse(status.buildActivationCode(status.prepareActivation(null), false).isEmpty());
		assertFalse(status.validateKey("bm90IGEga2V5"));
		Cipher cipher = Cipher.getInstance("RSA");
		// A private key from a newly generated pair gives a correctly formed RSA block that the
		// installation must still refuse.
		cipher.init(Cipher.ENCRYPT_MODE, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		byte[] forged = cipher.doFinal("sqlSharkServer@@@false@@@2099-Jan-01 00:00:00@@@5@@@0".getBytes());
		assertFalse(status.validateKey(Base64.getEncoder().encodeToString(forged)));
		assertFalse(status.isActivated());
	}

	@Test
	public void activationByTheServerIsRefused() throws Exception {
		ConnectionStatus status = app.connection;
		// Passes true where the previous test passed false, before the OK listener runs with the
		// server option selected.
		status.buildActivationCode(status.prepareActivation(null), true);
		LicenseDialog dialog = new LicenseDialog(null, app);
		JRadioButton byServer = new JRadioButton("", true);
		Dialogs.edt(() -> new OkActionListener(dialog, true, byServer).actionPerformed(null));
		// One label32 message, the server option disabled and the dialog not confirmed.
		assertEquals(Collections.singletonList(SSUILabels.label32), Dialogs.messages);
		assertFalse(byServer.isEnabled());
		assertFalse(dialog.confirmed);
	}
}
