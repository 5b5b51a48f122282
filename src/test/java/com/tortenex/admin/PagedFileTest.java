/*
 * Checks that PagedFile, read page by page with getPage and readLine, returns every line once even
 * when the last line runs over several pages; the test walks the pages from first to last and
 * collects each page's lines until readLine returns null.
 */
package com.tortenex.admin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file read page by page, first to last, as the class comment shows.
 */
public class PagedFileTest {

	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	@Test
	public void aLastLineLongerThanTwoPagesIsReadOnce() throws Exception {
		File file = m_dir.newFile("server.log");
		// The content is 29 bytes, "one\n" and then 25 letters with no closing newline, so with 10
		// as the second constructor argument the last line alone is longer than two pages.
		Files.write(file.toPath(), "one\nabcdefghijklmnopqrstuvwxy".getBytes(StandardCharsets.UTF_8));
		PagedFile pf = new PagedFile(file, 10);
		List<String> lines = new ArrayList<>();
		for (int page = 0, maxPage = pf.getPageCount(); page < maxPage; page++) {
			Page pg = pf.getPage(page);
			for (String line; (line = pg.readLine()) != null;) {
				lines.add(line);
			}
		}
		assertEquals(Arrays.asList("one", "abcdefghijklmnopqrstuvwxy"), lines);
	}
}
