/*
 * Calls FileSystemUtils directly on JUnit temporary folders. It checks copyFolder under each
 * overwrite policy, unzipToFolder's refusal of an entry whose path leaves the target, and
 * clearFolder together with folderIsEmpty.
 */
package br.com.meldaria.applauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 15: the file helpers, used directly as a hosted app would. */
public class FileSystemUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(File dir, String name, String text) throws Exception {
		Launcher.write(new File(dir, name), text);
	}

	/**
	 * Copies a source with a flagged b.txt and a subfolder onto a target that already holds a.txt
	 * and b.txt. Under every policy the new sub/c.txt arrives and the marker is not copied; the
	 * caller checks a.txt and b.txt.
	 */
	private File copy(int policy) throws Exception {
		File src = tmp.newFolder();
		write(src, "a.txt", "new");
		write(src, "b.txt", "new");
		write(src, "b.txt._keep", "");
		write(src, "sub/c.txt", "new");
		File dest = tmp.newFolder();
		write(dest, "a.txt", "old");
		write(dest, "b.txt", "old");
		FileSystemUtils.copyFolder(src, dest, policy);
		assertEquals("new", Launcher.read(new File(dest, "sub/c.txt")));
		assertFalse(new File(dest, "b.txt._keep").exists());
		return dest;
	}

	@Test
	public void copyFolderFollowsOverwritePolicy() throws Exception {
		File always = copy(FileSystemUtils.OverwritePolicy.ALWAYS);
		assertEquals("new", Launcher.read(new File(always, "a.txt")));
		assertEquals("new", Launcher.read(new File(always, "b.txt")));

		File missing = copy(FileSystemUtils.OverwritePolicy.WHEN_DO_NOT_EXISTS);
		// WHEN_DO_NOT_EXISTS keeps every existing file, flagged or not.
		assertEquals("old", Launcher.read(new File(missing, "a.txt")));
		assertEquals("old", Launcher.read(new File(missing, "b.txt")));

		File flagged = copy(FileSystemUtils.OverwritePolicy.KEEP_FLAGGED_FILES);
		assertEquals("new", Launcher.read(new File(flagged, "a.txt")));
		// KEEP_FLAGGED_FILES keeps only b.txt, the file with a '._keep' marker beside it.
		assertEquals("old", Launcher.read(new File(flagged, "b.txt")));
	}

	@Test
	public void unzipToFolderRefusesEntryOutsideTarget() throws Exception {
		File zip = tmp.newFile("evil.zip");
		// The second entry's name climbs out of dest with "..".
		Launcher.zip(zip, "ok/a.txt", "a", "../evil.txt", "evil");
		File dest = tmp.newFolder("dest");
		try {
			FileSystemUtils.unzipToFolder(zip, dest);
			fail("unzipped an entry outside the target");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("../evil.txt"));
		}
		// ok/a.txt, ahead in the zip, is already written when the refusal comes, and nothing lands
		// in the parent folder.
		assertEquals("a", Launcher.read(new File(dest, "ok/a.txt")));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void clearFolderKeepsTheFolderAndEmptinessCountsMissingPaths() throws Exception {
		File dir = tmp.newFolder();
		write(dir, "a.txt", "a");
		write(dir, "sub/b.txt", "b");
		assertFalse(FileSystemUtils.folderIsEmpty(dir));
		FileSystemUtils.clearFolder(dir);
		assertTrue(dir.isDirectory());
		assertArrayEquals(new String[0], dir.list());
		assertTrue(FileSystemUtils.folderIsEmpty(dir));
		// A missing path counts as empty, and clearing it returns without throwing.
		assertTrue(FileSystemUtils.folderIsEmpty(new File(dir, "missing")));
		FileSystemUtils.clearFolder(new File(dir, "missing"));
	}
}
