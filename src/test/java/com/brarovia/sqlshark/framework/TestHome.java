package com.brarovia.sqlshark.framework;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * One fresh copy of the shipped home folder per test run, and the one framework (and Derby
 * database) that all tests of the run share.
 */
public final class TestHome {
	private static CaptureFramework framework;

	public static synchronized File dir() {
		File home = new File("target/test-home");
		if (System.getProperty("derby.system.home") == null) {
			try {
				if (home.exists()) {
					try (Stream<Path> files = Files.walk(home.toPath())) {
						files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
					}
				}
				try (Stream<Path> files = Files.walk(new File("home").toPath())) {
					for (Path p : (Iterable<Path>) files::iterator) {
						Files.copy(p, home.toPath().resolve(new File("home").toPath().relativize(p)), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("derby.system.home", home.getAbsolutePath());
		}
		return home;
	}

	public static synchronized CaptureFramework framework() {
		dir();
		if (framework == null) framework = new CaptureFramework();
		return framework;
	}
}
