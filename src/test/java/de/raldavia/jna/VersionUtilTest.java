/*
 * Copies a Windows DLL from the classpath and reads its file and product versions through
 * VersionUtil; for a non-executable and a missing file it expects the system message instead.
 */
package de.raldavia.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionUtilTest {

	@Test
	void readsVersionsOfAWindowsDll(@TempDir Path dir) throws Exception {
		Path dll = dir.resolve("jnidispatch.dll");
		try (InputStream in = getClass().getResourceAsStream("/com/sun/jna/win32-x86-64/jnidispatch.dll")) {
			Files.copy(in, dll);
		}
		// The two versions differ, so the two methods must read different fields.
		assertEquals("7.0.2.0", VersionUtil.getFileVersion(dll));
		assertEquals("5.15.0.0", VersionUtil.getProductVersion(dll));
	}

	@Test
	void givesTheSystemMessageWhereThereIsNoVersion(@TempDir Path dir) throws Exception {
		Path text = Files.writeString(dir.resolve("notes.txt"), "no executable");
		// Errors come back as the returned text, not as exceptions, with %1 left unfilled.
		assertEquals("%1 is not a valid Win32 application.", VersionUtil.getFileVersion(text));
		assertEquals("The system cannot find the file specified.", VersionUtil.getProductVersion(dir.resolve("missing.dll")));
	}
}
