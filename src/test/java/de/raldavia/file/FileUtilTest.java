/*
 * Checks that FileUtil.addDate inserts a date into a file name, and that getUniqueFile numbers the
 * name only while a file by that name exists.
 */
package de.raldavia.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

	@Test
	void datedNameThenNumberedWhileTaken(@TempDir Path tmp) throws Exception {
		File dir = tmp.toFile();
		Date date = new GregorianCalendar(2026, 0, 2).getTime();
		File dated = FileUtil.addDate(new File(dir, "report.v1.xlsx"), date);
		// The date goes before the last dot only, so the inner .v1 stays put; a name without a dot
		// gets the date at its end.
		assertEquals(new File(dir, "report.v1-20260102.xlsx"), dated);
		assertEquals(new File(dir, "README-20260102"), FileUtil.addDate(new File(dir, "README"), date));
		assertEquals(dated, FileUtil.getUniqueFile(dated));
		dated.createNewFile();
		// Once the dated file exists, -1 is inserted before the extension.
		assertEquals(new File(dir, "report.v1-20260102-1.xlsx"), FileUtil.getUniqueFile(dated));
	}
}
