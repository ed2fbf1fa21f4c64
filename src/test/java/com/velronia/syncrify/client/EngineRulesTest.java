package com.velronia.syncrify.client;

import static org.junit.Assert.*;

import app.server.AppException;

import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.util.FileExclusions;
import com.velronia.syncrify.util.ServerVersionInfo;
import com.velronia.syncrify.util.VersionFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the engine's jobs rest on: file comparison, selection filters and exclusions,
 * the stored profile, version file names.
 */
public class EngineRulesTest {
	private static File dir;

	@BeforeClass
	public static void home() throws Exception {
		dir = Files.createTempDirectory("rules").toFile();
		// Saved profiles in these tests land under this temporary home.
		System.setProperty("syncrify.custom.home", new File(dir, "home").getAbsolutePath());
	}

	private static File file(String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/**
	 * A server size of -1 with time 0 stands for no server copy, as FS_NEW_ON_CLIENT shows.
	 */
	private static int status(File local, long serverSize, long serverTime) {
		FileStatusHolder h = new FileStatusHolder();
		h.setLocalFile(local);
		h.setSizeOnServer(serverSize);
		h.setLastModifiedOnServer(serverTime);
		return h.getStatus();
	}

	@Test
	public void fileStatusComparesTimeWithinPaddingThenSize() throws Exception {
		File f = file("cmp/a.txt", "12345");
		long t = f.lastModified();
		assertEquals(FileStatusHolder.FS_INVALID, status(null, 5, t));
		assertEquals(FileStatusHolder.FS_NOT_FOUND_ON_CLIENT, status(new File(dir, "cmp/none"), 5, t));
		assertEquals(FileStatusHolder.FS_NEW_ON_CLIENT, status(f, -1, 0));
		// Times are compared first: 4000 ms apart counts as newer either way, while 3999 ms counts
		// as equal. After that, size decides, so 6 against 5 is FS_SIZE_MISMATCHED.
		assertEquals(FileStatusHolder.FS_NEWER_ON_SERVER, status(f, 5, t + 4000));
		assertEquals(FileStatusHolder.FS_NEWER_ON_CLIENT, status(f, 5, t - 4000));
		assertEquals(FileStatusHolder.FS_FILE_MATCHED, status(f, 5, t + 3999));
		assertEquals(FileStatusHolder.FS_SIZE_MISMATCHED, status(f, 6, t - 3999));
	}

	@Test
	public void selectionFiltersAndExclusionsLeaveFilesOut() throws Exception {
		// An empty filter takes every file. Patterns are split on | with spaces trimmed, and
		// matching ignores case. ? stands for exactly one character, ^ excludes, an exclusion
		// beats an include, and the whole name must match.
		assertTrue(SyncProfile.matchesFilter("", "any.bin"));
		assertTrue(SyncProfile.matchesFilter("*.doc| *.TXT", "a.txt"));
		assertTrue(SyncProfile.matchesFilter("a?.log|x", "ab.log"));
		assertFalse(SyncProfile.matchesFilter("^*.tmp|^*.old", "a.old"));
		assertTrue(SyncProfile.matchesFilter("^*.tmp|^*.old", "a.txt"));
		assertFalse(SyncProfile.matchesFilter("a*|^*.tmp", "a.tmp"));
		assertFalse(SyncProfile.matchesFilter("*.txt", "a.txt.bak"));
		assertFalse(SyncProfile.matchesFilter("a?.log", "abc.log"));

		File top = new File(dir, "flt");
		File txt = file("flt/a.txt", "a"), doc = file("flt/b.doc", "b"), skipped = file("flt/skip/c.txt", "c");
		SyncProfile p = new SyncProfile((String) null);
		p.getIncludedObjects().add(new BackupHolder(top.getAbsolutePath(), "", "*.txt"));
		SyncPathEntry excluded = new SyncPathEntry();
		excluded.setFileName(skipped.getParent());
		p.getExcludedEntries().add(excluded);
		String tlf = top.getAbsolutePath();
		// The folder itself passes any filter. A file must pass both the holder's *.txt and the
		// filter passed in.
		assertFalse(p.isFilteredOut(tlf, txt, ""));
		assertTrue(p.isFilteredOut(tlf, doc, ""));
		assertFalse(p.isFilteredOut(tlf, top, "*.md"));
		assertTrue(p.isFilteredOut(tlf, txt, "*.md"));
		// An excluded entry leaves out both its folder and the files under it.
		assertTrue(p.isFilteredOut(tlf, skipped, ""));
		assertTrue(p.isFilteredOut(tlf, skipped.getParentFile(), ""));
		// Built-in exclusions match whole names, so thumbs.db.txt still passes.
		for (String name : new String[] {"Thumbs.db", "a.txt.2_1_0_synver", "b.doc.syncrify.part", "~$draft.docx"}) {
			assertTrue(name, FileExclusions.isExcluded(new File(name)));
		}
		assertFalse(FileExclusions.isExcluded(new File("thumbs.db.txt")));
	}

	@Test
	public void profileIsStoredByNameAndReadBackWhole() throws Exception {
		SyncProfile p = new SyncProfile((String) null);
		p.setProfileName("Round");
		// Several server URLs are separated by commas. Index 1 gives the second. -1 with true
		// gives the first without its slash, and out-of-range 7 gives the first as written.
		p.setServerUrl("http://one:5800/, http://two:5800");
		p.setUserId("u@x");
		p.setPassword("pw");
		p.setDirection(1);
		p.setDeleteFilesFromServer(true);
		BackupHolder h = new BackupHolder("/data/a", "srv/a", "*.txt");
		h.setRecursive(false);
		p.getIncludedObjects().add(h);
		p.getIncludedObjects().add(new BackupHolder("/data/b", "", ""));
		SyncPathEntry x = new SyncPathEntry();
		x.setFileName("/data/a/tmp");
		p.getExcludedEntries().add(x);
		PrePostPlugin plugin = new PrePostPlugin();
		plugin.getSettings().setScriptPath("/bin/true");
		p.getPlugins().add(plugin);
		assertFalse(SyncProfile.isLocalProfile("Round"));
		assertTrue(p.save());
		assertTrue(SyncProfile.isLocalProfile("Round"));

		// The profile must read back the same whether loaded by name or from its config document.
		for (SyncProfile q : new SyncProfile[] {new SyncProfile("Round"), new SyncProfile(p.getConfig())}) {
			assertTrue(q.isValid());
			assertEquals("Round", q.getProfileName());
			assertEquals("http://two:5800", q.getServerUrl(1, false));
			assertEquals("http://one:5800", q.getServerUrl(-1, true));
			assertEquals("http://one:5800/", q.getServerUrl(7, false));
			assertEquals("u@x", q.getUserId());
			assertEquals("pw", q.getPassword());
			assertEquals(1, q.getDirection());
			assertTrue(q.isDeleteFilesFromServer());
			assertEquals(2, q.getIncludedObjects().size());
			BackupHolder r = q.getIncludedObjects().get(0);
			assertEquals(Arrays.asList("/data/a", "srv/a", "*.txt", false), Arrays.asList(r.getClientPath(), r.getServerPath(), r.getSelectionFilter(), r.isRecursive()));
			assertEquals(x, q.getExcludedEntries().get(0));
			assertEquals("/bin/true", ((PrePostPlugin) q.getPlugins().get(0)).getSettings().getScriptPath());
		}
		// Removal deletes the stored copy, so loading by name afterwards gives an invalid profile.
		SyncProfile.removeProfile("Round");
		assertFalse(SyncProfile.isLocalProfile("Round"));
		assertFalse(new SyncProfile("Round").isValid());
	}

	@Test
	public void versionFileNamesCarryNumberSizeAndBlock() throws Exception {
		File f = file("ver/a.txt", "12345");
		File v = VersionFile.buildVersionFile(f, 3, 0);
		assertEquals("a.txt.3_5_0_synver", v.getName());
		VersionFile parsed = new VersionFile(v.getName());
		assertEquals(3, parsed.getVersionNumber());
		assertEquals(5, parsed.getFileSize());
		assertEquals(v, parsed.toVersionFile(f));
		// A missing field or a non-numeric version is rejected with AppException.
		for (String bad : new String[] {"a.txt", "a.txt.3_5_synver", "a.txt.x_5_0_synver"}) {
			try {
				new VersionFile(bad);
				fail(bad);
			} catch (AppException expected) {
			}
		}
		// The first two fields give version 2 and size 10. The third isn't checked here.
		ServerVersionInfo info = new ServerVersionInfo("2_10_12345");
		assertEquals(Arrays.asList(2, 10L), Arrays.asList(info.getVersionNumber(), info.getFileSize()));
		assertEquals("ver2_a.txt", ServerVersionInfo.buildNamedVersionFile(f, 2).getName());
		// A negative version number is kept as written in the ver<n>_ prefix.
		assertEquals("ver-1_a.txt", ServerVersionInfo.buildNamedVersionFile(f, -1).getName());
	}
}
