/*
 * Checks that a start on a home whose lock file is already locked prints label1 to standard error
 * and creates no database.
 */
package com.brarovia.sqlshark.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.junit.Test;

import com.brarovia.sqlshark.framework.TestHome;

public class StartLockTest {

	@Test
	public void startOnALockedHomeIsRefused() throws Exception {
		File home = TestHome.dir();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The exclusive lock on sqlShark.lck is held for the whole run of main.
		try (FileChannel channel = new RandomAccessFile(new File(home, "sqlShark.lck"), "rw").getChannel();
				FileLock lock = channel.lock()) {
			// Standard error is captured in printed and put back in finally, even if main throws.
			System.setErr(new PrintStream(printed, true));
			// The home path comes first, and DISABLEUI is passed as the second argument.
			SSApplication.main(new String[] { home.getAbsolutePath(), "DISABLEUI" });
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains(SSUILabels.label1));
		// nothing started: no database was created and the key file of a first start is still there
		assertFalse(new File(home, "sqlSharkDatabase").exists());
		assertTrue(new File(home, "resources/temp/currentpublic.der").exists());
	}
}
