package com.velronia.syncrify.api;

import static com.velronia.syncrify.StandIn.*;
import static org.junit.Assert.*;

import com.velronia.syncrify.StandIn;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.ServerFile;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.util.ServerVersionInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The API's jobs against the server stand-in, started from stubs/syncrify-server
 * in a process of its own on a free port.
 */
public class SyncrifyApiJobsTest {
	private static File dir;
	private static String url;

	@BeforeClass
	public static void startStandIn() throws Exception {
		dir = Files.createTempDirectory("apijobs").toFile();
		url = StandIn.start(new File(dir, "server"));
		// Every test in this class shares this home, so stored profile names such as Stored and Sf
		// must stay distinct.
		System.setProperty("syncrify.custom.home", new File(dir, "home").getAbsolutePath());
	}

	@AfterClass
	public static void stopStandIn() {
		StandIn.stop(url);
	}

	/**
	 * Runs one API sync and fails the calling test unless the status is 0. The tests use direction
	 * 0, 1 and 2 as their names show: backup, two-way and restore.
	 */
	static Recorder sync(File folder, int direction, boolean deleteFromServer) {
		ParameterHolder p = new ParameterHolder();
		p.setServerUrl(url);
		p.setUserId("tester@xyzcorp.com");
		p.setPassword("secret");
		p.setServerPath(folder.getName());
		p.setStartingFile(folder);
		p.setDirection(direction);
		p.setDeleteFilesFromServer(deleteFromServer);
		p.setCompressionEnabled(true);
		Recorder r = new Recorder();
		new SyncrifyAPI(r).synchronizeFiles(p);
		// The recorded errors are the assertion message, so a failed run shows why it failed.
		assertEquals(r.errors.toString(), 0, r.status);
		return r;
	}

	static File onServer(String path) {
		return new File(dir, "server/repository/" + path);
	}

	/**
	 * Builds the expected map from alternating name and code pairs. An odd count throws
	 * ArrayIndexOutOfBoundsException. Keys are bare file names, so sub/b.txt is keyed as b.txt,
	 * and two files with the same name in different folders would collide.
	 */
	static Map<String, Integer> expect(Object... pairs) {
		Map<String, Integer> answer = new TreeMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			answer.put((String) pairs[i], (Integer) pairs[i + 1]);
		}
		return answer;
	}

	/**
	 * An hour back leaves room for +60000, a one-minute change. That is well past the 4-second
	 * padding FileStatusHolder allows.
	 */
	private final long past = System.currentTimeMillis() - 3600000;

	@Test
	public void backupSendsFilesAndKeepsTheOldVersionOfAChangedOne() throws Exception {
		File folder = new File(dir, "bk");
		write(new File(folder, "a.txt"), "first", past);
		write(new File(folder, "sub/b.txt"), "bee", past);
		// The same file gets code 3 when first sent. It gets 2 once changed and 1 when unchanged.
		assertEquals(expect("a.txt", 3, "b.txt", 3), sync(folder, 0, false).actions);
		assertEquals("bee", read(onServer("SyncrifyAPI/bk/sub/b.txt")));
		// Compared in whole seconds, so the milliseconds of the stored time don't matter.
		assertEquals(past / 1000, onServer("SyncrifyAPI/bk/a.txt").lastModified() / 1000);

		write(new File(folder, "a.txt"), "second!", past + 60000);
		assertEquals(expect("a.txt", 2, "b.txt", 1), sync(folder, 0, false).actions);
		assertEquals("second!", read(onServer("SyncrifyAPI/bk/a.txt")));
		// The replaced content is kept as version 1, size 5 ("first" is 5 bytes), block 0.
		assertEquals("first", read(onServer("SyncrifyAPI/bk/a.txt.1_5_0_synver")));

		// This profile is never saved. It only addresses the ServerFile below.
		SyncProfile profile = new SyncProfile((String) null);
		profile.setServerUrl(url);
		profile.setUserId("tester@xyzcorp.com");
		profile.setPassword("secret");
		profile.getIncludedObjects().add(new BackupHolder(folder.getAbsolutePath(), "bk", ""));
		ServerFile file = new ServerFile(profile, profile.getIncludedObjects().get(0), new File(folder, "a.txt"));
		List<ServerVersionInfo> versions = file.getVersions(true);
		// With true, an entry numbered -1 comes ahead of version 1. With false, only the one real
		// version is listed.
		assertEquals(Arrays.asList(-1, 1), Arrays.asList(versions.get(0).getVersionNumber(), versions.get(1).getVersionNumber()));
		assertEquals(1, file.getVersions(false).size());
		// Reconstruction writes ver1_a.txt beside the file on the server, and cleanup deletes that
		// copy again.
		assertTrue(file.reconstructVersion(1));
		assertEquals("first", read(onServer("SyncrifyAPI/bk/ver1_a.txt")));
		assertTrue(file.cleanupRestoredVersion(1));
		assertFalse(onServer("SyncrifyAPI/bk/ver1_a.txt").exists());
	}

	@Test
	public void restoreFetchesMissingAndNewerServerFiles() throws Exception {
		File folder = new File(dir, "rs");
		write(new File(folder, "x.txt"), "ex", past);
		write(new File(folder, "y.txt"), "why", past);
		write(new File(folder, "z.txt"), "zed", past);
		sync(folder, 0, false);
		// Three cases: x is gone locally, y is newer on the server, and z is newer locally.
		new File(folder, "x.txt").delete();
		write(onServer("SyncrifyAPI/rs/y.txt"), "why not", past + 60000);
		write(new File(folder, "z.txt"), "zed, newer here", past + 60000);

		// Restore fetches x and y (code 5) and leaves the newer local z untouched (code 1).
		assertEquals(expect("x.txt", 5, "y.txt", 5, "z.txt", 1), sync(folder, 2, false).actions);
		assertEquals("ex", read(new File(folder, "x.txt")));
		assertEquals("why not", read(new File(folder, "y.txt")));
		// The fetched file takes the server copy's time.
		assertEquals((past + 60000) / 1000, new File(folder, "y.txt").lastModified() / 1000);
		assertEquals("zed, newer here", read(new File(folder, "z.txt")));
	}

	@Test
	public void twoWaySendsNewerLocalFilesAndFetchesNewerServerFiles() throws Exception {
		File folder = new File(dir, "tw");
		write(new File(folder, "p.txt"), "pea", past);
		write(new File(folder, "q.txt"), "queue", past);
		sync(folder, 0, false);
		write(new File(folder, "p.txt"), "pea soup", past + 60000);
		write(onServer("SyncrifyAPI/tw/q.txt"), "queue up", past + 60000);
		// r.txt sits in a folder that doesn't exist locally, so two-way must create deep/ to fetch
		// it.
		write(onServer("SyncrifyAPI/tw/deep/r.txt"), "are", past);
		write(new File(folder, "s.txt"), "ess", past);

		assertEquals(expect("p.txt", 2, "q.txt", 5, "r.txt", 5, "s.txt", 3), sync(folder, 1, false).actions);
		assertEquals("pea soup", read(onServer("SyncrifyAPI/tw/p.txt")));
		assertEquals("queue up", read(new File(folder, "q.txt")));
		assertEquals("are", read(new File(folder, "deep/r.txt")));
		assertEquals("ess", read(onServer("SyncrifyAPI/tw/s.txt")));
	}

	@Test
	public void deleteOnServerRemovesFilesGoneFromTheClientOnlyWhenAsked() throws Exception {
		File folder = new File(dir, "del");
		write(new File(folder, "d1.txt"), "one", past);
		write(new File(folder, "d2.txt"), "two", past);
		sync(folder, 0, false);
		new File(folder, "d1.txt").delete();
		// Without the delete flag, a file gone from the client isn't even listed, and its server
		// copy stays.
		assertEquals(expect("d2.txt", 1), sync(folder, 0, false).actions);
		assertTrue(onServer("SyncrifyAPI/del/d1.txt").exists());

		// With the flag it gets code 4, and its last content survives as a version file ("one" is
		// 3 bytes).
		assertEquals(expect("d1.txt", 4, "d2.txt", 1), sync(folder, 0, true).actions);
		assertFalse(onServer("SyncrifyAPI/del/d1.txt").exists());
		assertEquals("one", read(onServer("SyncrifyAPI/del/d1.txt.1_3_0_synver")));
	}

	@Test
	public void storedProfileRunsAndItsDifferencesAreComputed() throws Exception {
		File folder = new File(dir, "docs");
		write(new File(folder, "m.txt"), "em", past);
		write(new File(folder, "n/o.txt"), "oh", past);
		SyncProfile profile = new SyncProfile((String) null);
		profile.setProfileName("Stored");
		profile.setServerUrl(url);
		profile.setUserId("tester@xyzcorp.com");
		profile.setPassword("secret");
		profile.getIncludedObjects().add(new BackupHolder(folder.getAbsolutePath(), "docs", ""));
		assertTrue(profile.save());

		Recorder r = new Recorder();
		// executeProfile returns 1 and runs in the background. The Recorder's latch marks the end,
		// with 30 seconds allowed.
		assertEquals(1, new SyncrifyAPI(r).executeProfile("Stored"));
		assertTrue(r.done.await(30, TimeUnit.SECONDS));
		assertEquals(0, r.status);
		assertEquals(expect("m.txt", 3, "o.txt", 3), r.actions);
		assertEquals("oh", read(onServer("Stored/docs/n/o.txt")));

		write(new File(folder, "m.txt"), "em em", past + 60000);
		write(new File(folder, "new.txt"), "new", past);
		new File(folder, "n/o.txt").delete();
		Map<String, Integer> states = new TreeMap<>();
		for (FileStatusHolder h : new SyncrifyAPI(r).computeFileDiff("Stored", folder.getAbsolutePath(), folder, true)) {
			states.put(h.getLocalFile().getName(), h.getStatus());
		}
		assertEquals(expect("m.txt", FileStatusHolder.FS_NEWER_ON_CLIENT, "new.txt", FileStatusHolder.FS_NEW_ON_CLIENT, "o.txt", FileStatusHolder.FS_NOT_FOUND_ON_CLIENT), states);

		// An unknown profile gives 0 here and null from computeFileDiff.
		assertEquals(0, new SyncrifyAPI(r).executeProfile("NoSuchProfile"));
		assertNull(new SyncrifyAPI(r).computeFileDiff("NoSuchProfile", null, folder, false));
	}

	@Test
	public void verifyCredentialsAcceptsAKnownUserAndExplainsFailures() throws Exception {
		SyncrifyAPI api = new SyncrifyAPI();
		// null means accepted. A refused user and a port nothing listens on both give a message.
		assertNull(api.verifyCredentials(new SyncriBoxCredentials(url, "tester@xyzcorp.com", "secret")));
		assertNotNull(api.verifyCredentials(new SyncriBoxCredentials(url, "nobody@xyzcorp.com", "secret")));
		assertNotNull(api.verifyCredentials(new SyncriBoxCredentials("http://localhost:" + freePort(), "tester@xyzcorp.com", "secret")));
	}

	@Test
	public void aFolderOnlyOnTheServerIsComparedAndRestoredUnderAFileFilter() throws Exception {
		File folder = new File(dir, "sf");
		// The local folder is empty. r.txt and r.doc exist only on the server, and the *.txt
		// filter must leave r.doc out of both the diff and the restore.
		folder.mkdirs();
		write(onServer("Sf/sf/deep/r.txt"), "are", past);
		write(onServer("Sf/sf/deep/r.doc"), "doc", past);
		SyncProfile profile = new SyncProfile((String) null);
		profile.setProfileName("Sf");
		profile.setServerUrl(url);
		profile.setUserId("tester@xyzcorp.com");
		profile.setPassword("secret");
		profile.setDirection(2);
		profile.getIncludedObjects().add(new BackupHolder(folder.getAbsolutePath(), "sf", "*.txt"));
		assertTrue(profile.save());
		Recorder r = new Recorder();
		List<FileStatusHolder> diff = new SyncrifyAPI(r).computeFileDiff("Sf", folder.getAbsolutePath(), folder, true);
		assertEquals(1, diff.size());
		assertEquals(new File(folder, "deep/r.txt"), diff.get(0).getLocalFile());
		assertEquals(1, new SyncrifyAPI(r).executeProfile("Sf"));
		assertTrue(r.done.await(30, TimeUnit.SECONDS));
		assertEquals(expect("r.txt", 5), r.actions);
		assertEquals("are", read(new File(folder, "deep/r.txt")));
	}
}
