/*
 * Checks that listing a directory tree does not descend through a symbolic link that points back
 * to an ancestor.
 */
package com.tortenex.server.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void testLinkBackToAnAncestorIsNotFollowed() throws Exception {
		Path root = m_folder.getRoot().toPath();
		Path sub = Files.createDirectory(root.resolve("sub"));
		Files.writeString(sub.resolve("a.txt"), "a");
		// sub/up points at root; following it would revisit root and list a.txt again, so exactly
		// one file must come back.
		Files.createSymbolicLink(sub.resolve("up"), root);

		List<File> files = FileUtils.listFiles(root.toFile());
		assertEquals(1, files.size());
		assertEquals("a.txt", files.get(0).getName());
	}
}
