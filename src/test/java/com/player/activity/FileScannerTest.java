/*
 * Builds a small tree of files in a temporary folder and checks which absolute paths
 * FileScanner.getFileList returns for it.
 */
package com.player.activity;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileScannerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Creates any missing parent folders first, then writes size zero bytes, so a size of 0 leaves
	 * an empty file.
	 */
	private void write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
	}

	@Test
	public void keepsNonEmptyJpgFilesOfTheWholeTree() throws Exception {
		File root = dir.getRoot();
		// Of these five files, only a.jpg and sub/deep/B.JPG should be listed. The match on "jpg"
		// ignores case and reaches nested folders, while the zero-byte jpg, the .jpeg file and the
		// .png file are left out.
		write(new File(root, "a.jpg"), 3);
		write(new File(root, "sub/deep/B.JPG"), 3);
		write(new File(root, "empty.jpg"), 0);
		write(new File(root, "c.jpeg"), 3);
		write(new File(root, "d.png"), 3);
		ArrayList<String> list = new FileScanner().getFileList(root.getAbsolutePath());
		assertEquals(2, list.size());
		assertTrue(list.contains(new File(root, "a.jpg").getAbsolutePath()));
		assertTrue(list.contains(new File(root, "sub/deep/B.JPG").getAbsolutePath()));
		// A root that does not exist is expected to give an empty list, not null or an exception.
		assertTrue(new FileScanner().getFileList(new File(root, "missing").getPath()).isEmpty());
	}
}
