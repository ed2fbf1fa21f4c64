package com.velronia.syncrify.client.web.fe.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.web.WebPreparer;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;

import util.FileUtils;

/**
 * The rules of the engine's provider behind the web front end, and of WebPreparer.
 */
public class EngineSyncClientTest {
	File home, tlf;
	EngineSyncClient provider;
	/**
	 * The request proxy answers only getRemoteAddr; every other method returns null.
	 */
	HttpServletRequest local = request("127.0.0.1");

	static HttpServletRequest request(String remoteAddr) {
		return (HttpServletRequest) Proxy.newProxyInstance(EngineSyncClientTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getRemoteAddr") ? remoteAddr : null);
	}

	@Before
	public void setUp() throws Exception {
		// A new home per test, so each test starts from a profile "P" holding only the data
		// folder.
		home = Files.createTempDirectory("engineweb").toFile();
		System.setProperty("syncrify.custom.home", home.getAbsolutePath());
		tlf = new File(home, "data");
		new File(tlf, "sub").mkdirs();
		Files.write(new File(tlf, "a.txt").toPath(), "one".getBytes());
		SyncProfile profile = new SyncProfile("P");
		profile.setServerUrl("http://127.0.0.1:1");
		profile.getIncludedObjects().add(new BackupHolder(tlf.getAbsolutePath(), "data", ""));
		profile.save();
		provider = new EngineSyncClient(null, home);
	}

	/**
	 * Passes only on a ScfeException with the given code. No exception fails the test, and any
	 * other exception is rethrown as an AssertionError.
	 */
	static void assertCode(int code, ThrowingRunnable r) {
		try {
			r.run();
			fail("no ScfeException");
		} catch (ScfeException e) {
			assertEquals(e.getMessage(), code, e.getECode());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void theCheckBoxStateIncludesOrExcludes() throws Exception {
		String a = new File(tlf, "a.txt").getAbsolutePath();
		provider.modifyExcludedObject(local, false, tlf.getAbsolutePath(), a);
		// Excluding the same file twice keeps a single entry.
		provider.modifyExcludedObject(local, false, tlf.getAbsolutePath(), a);
		assertEquals(1, new SyncProfile("P").getExcludedEntries().size());
		List<FileFolderPath> children = provider.getDeeperFileFolders(local, tlf.getAbsolutePath(), tlf.getAbsolutePath());
		assertEquals("sub", children.get(0).getPath());
		// The excluded a.txt is shown unchecked, and the untouched sub folder is shown checked.
		assertFalse(children.get(1).isChecked());
		assertTrue(children.get(0).isChecked());
		assertEquals(1, provider.getExcludedFileHolders(local, tlf.getAbsolutePath()).size());
		// A null top-level folder lists the exclusions of all folders; a folder outside the
		// profile lists none.
		assertEquals(1, provider.getExcludedFileHolders(local, null).size());
		assertEquals(0, provider.getExcludedFileHolders(local, new File(home, "elsewhere").getAbsolutePath()).size());

		provider.modifyExcludedObject(local, true, tlf.getAbsolutePath(), a);
		assertTrue(new SyncProfile("P").getExcludedEntries().isEmpty());
		// Removing an exclusion that is no longer there is invalid input.
		assertCode(ScfeException.EC_INVALID_INPUT, () -> provider.removeExcludedObject(local, tlf.getAbsolutePath(), a));

		provider.modifyExcludedObject(local, false, tlf.getAbsolutePath(), tlf.getAbsolutePath());
		assertFalse("unchecking a top-level folder disables it", new SyncProfile("P").getIncludedObjects().get(0).isEnabled());
		TLFPath shown = provider.getTopLevelFolders(local).get(0);
		assertFalse(shown.isChecked());
		assertTrue(shown.isTLF());
	}

	@Test
	public void topLevelFoldersAndFiltersAreChecked() throws Exception {
		assertCode(ScfeException.EC_INVALID_INPUT, () -> provider.addTopLevelFolder(local, new File(home, "missing").getAbsolutePath()));
		// Besides a missing path, a relative path is refused too.
		assertCode(ScfeException.EC_INVALID_INPUT, () -> provider.addTopLevelFolder(local, "data"));
		// A folder already in the profile gives false rather than an exception.
		assertFalse("already in the profile", provider.addTopLevelFolder(local, tlf.getAbsolutePath()));
		File file = new File(home, "single.txt");
		Files.write(file.toPath(), "x".getBytes());
		// A single file can be a top-level entry and is listed with the file type.
		assertTrue(provider.addTopLevelFolder(local, file.getAbsolutePath()));
		assertEquals(FileFolderPath.FFType.fftFile, provider.getTopLevelFolders(local).get(1).getType());
		provider.removeTLF(local, false, file.getAbsolutePath());
		assertEquals(1, new SyncProfile("P").getIncludedObjects().size());

		// Surrounding spaces are trimmed before the filter is stored.
		provider.setSelectionFilter(local, tlf.getAbsolutePath(), " *.txt ");
		assertEquals("*.txt", provider.getSelectionFilter(local, tlf.getAbsolutePath()));
		// A selection filter is refused on a top-level entry that is a file.
		assertCode(ScfeException.EC_INVALID_INPUT, () -> provider.setSelectionFilter(local, file.getAbsolutePath(), "*"));
		assertCode(ScfeException.EC_UNABLE_TO_RUN_BACKUP, () -> provider.runBlockDiff(local, tlf.getAbsolutePath(), file.getAbsolutePath()));
	}

	@Test
	public void exploreOnlyForLocalCallersAndProfileMustExist() throws Exception {
		assertCode(ScfeException.EC_REQUEST_NOT_FROM_LOCALHOST, () -> provider.explore(request("192.0.2.7"), tlf.getAbsolutePath(), tlf.getAbsolutePath()));
		assertCode(ScfeException.EC_INVALID_INPUT, () -> provider.explore(local, tlf.getAbsolutePath(), new File(home, "missing").getAbsolutePath()));
		// After the profile is deleted, the folder list is empty and a backup gives
		// EC_INVALID_SESSION.
		assertEquals("index.html", provider.deleteCurrentProfile(local));
		assertTrue(provider.getTopLevelFolders(local).isEmpty());
		assertCode(ScfeException.EC_INVALID_SESSION, () -> provider.runBackup(local, true, null, null, false));
	}

	@Test
	public void comparisonWithTheServerListing() throws Exception {
		File a = new File(tlf, "a.txt");
		assertEquals(FileFolderPath.CS_NOT_FOUND_ON_SERVER, EngineSyncClient.compare(a, null));
		// The file holds "one", so a listed size of 3 with the same time means not modified.
		assertEquals(FileFolderPath.CS_NOT_MODIFIED, EngineSyncClient.compare(a, new long[] { 3, a.lastModified(), 0 }));
		assertEquals(FileFolderPath.CS_MODIFIED, EngineSyncClient.compare(a, new long[] { 4, a.lastModified(), 0 }));
		// A time just 3 600 000 ms, one hour, off already counts as modified, as does a size of 4.
		assertEquals(FileFolderPath.CS_MODIFIED, EngineSyncClient.compare(a, new long[] { 3, a.lastModified() - 3600000, 0 }));
	}

	@Test
	public void webPreparerCopiesOnlyWhenTheBundleIsNewer() throws Exception {
		File config = new File(home, "config");
		config.mkdirs();
		Files.write(new File(config, "AppConfig.xml").toPath(), "<AppConfig><httpPort>1234</httpPort></AppConfig>".getBytes());
		// The first prepare lays out the web root, conf and WorkerMappings.xml, but keeps an
		// existing AppConfig.xml.
		assertTrue(new WebPreparer().prepare());
		assertTrue(new File(home, "htdocs/webapps/ROOT/index.html").exists());
		assertTrue(new File(home, "htdocs/conf/web.xml").exists());
		assertTrue(new File(config, "WorkerMappings.xml").exists());
		assertTrue("kept", FileUtils.readFile(new File(config, "AppConfig.xml")).contains("1234"));

		File index = new File(home, "htdocs/webapps/ROOT/index.html");
		// Deleting index.html shows whether a later prepare copies the bundle again.
		index.delete();
		assertTrue(new WebPreparer().prepare());
		assertFalse("same version: nothing copied", index.exists());
		// Per the last assertion, writing "1" to ul.txt makes the installed version older than the
		// bundle.
		Files.write(new File(config, "ul.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
		// While DontSyncWebDocs.txt exists, nothing is copied even for an older installed version.
		Files.write(new File(home, "DontSyncWebDocs.txt").toPath(), new byte[0]);
		assertTrue(new WebPreparer().prepare());
		assertFalse("skipped on request", index.exists());
		new File(home, "DontSyncWebDocs.txt").delete();
		assertTrue(new WebPreparer().prepare());
		assertTrue("older installed version: copied", index.exists());
	}
}
