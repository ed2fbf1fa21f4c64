package com.velronia.syncrify.client.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.ScriptException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.javascript.SilentJavaScriptErrorListener;
import com.velronia.syncrify.StandIn;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web UI as the client starts it: WebPreparer lays out the web root from WebDocs.zip,
 * BootLoader.justTc serves it on localhost, and the front end's GWT-RPC calls reach the profile
 * through ScfeServiceImpl and the engine's provider.
 */
public class WebUiTest {
	static File home, tlf, server;
	static String url, policy, standInUrl;
	static final HttpClient http = HttpClient.newHttpClient();

	@AfterClass
	public static void stop() {
		StandIn.stop(standInUrl);
	}

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("webui").toFile();
		server = new File(home, "server");
		standInUrl = StandIn.start(server);
		// Must be set before the profile is saved, so that the profile and the web root land under
		// this home.
		System.setProperty("syncrify.custom.home", home.getAbsolutePath());
		tlf = new File(home, "data");
		new File(tlf, "sub").mkdirs();
		Files.write(new File(tlf, "a.txt").toPath(), "one".getBytes());
		Files.write(new File(tlf, "sub/b.log").toPath(), "two".getBytes());
		SyncProfile profile = new SyncProfile("Web");
		profile.setServerUrl(standInUrl);
		profile.setUserId("tester@xyzcorp.com");
		profile.setPassword("secret");
		profile.getIncludedObjects().add(new BackupHolder(tlf.getAbsolutePath(), "data", ""));
		assertTrue(profile.save());

		// Returns the base URL, ending in '/', or null when the web interface did not start.
		url = new WebPreparer().startWebInterface(null);
		assertNotNull(url);
		// The deployed policy file is named "<name>.gwt.rpc". Dropping the 8 characters of
		// ".gwt.rpc" leaves the name that calls must carry.
		for (String name : new File(home, "htdocs/webapps/ROOT/syncrifyclientfe").list())
			if (name.endsWith(".gwt.rpc"))
				policy = name.substring(0, name.length() - 8);
		assertNotNull("the serialization policy is deployed", policy);
	}

	/** A GWT-RPC call of ScfeService as the compiled front end makes it; args are String, Boolean or Integer. */
	static HttpResponse<String> post(boolean withPermutation, String method, Object... args) throws Exception {
		// The string table starts with the module base, the policy name, the service interface and
		// the method, so they get indexes 1–4.
		List<String> strings = new ArrayList<>();
		String base = url + "syncrifyclientfe/";
		for (String s : new String[] { base, policy, "com.velronia.syncrify.client.web.fe.client.ScfeService", method })
			strings.add(s);
		// After those four comes the argument count, then one type index per argument, then one
		// value per argument.
		StringBuilder payload = new StringBuilder("1|2|3|4|").append(args.length).append('|');
		StringBuilder values = new StringBuilder();
		for (Object a : args) {
			// The type index is taken before the value's index. For getSelectionFilter(path) this
			// gives strings 5 = String type and 6 = path, and the tail "1|2|3|4|1|5|6|".
			String type = a instanceof Boolean ? "Z" : a instanceof Integer ? "I" : "java.lang.String/2004016611";
			payload.append(index(strings, type)).append('|');
			if (a instanceof Boolean)
				values.append((Boolean) a ? 1 : 0).append('|');
			else if (a instanceof Integer)
				values.append(a).append('|');
			else
				values.append(a == null ? 0 : index(strings, (String) a)).append('|');
		}
		// Version 7, flags 0, and the size of the string table come before the strings.
		StringBuilder body = new StringBuilder("7|0|").append(strings.size()).append('|');
		for (String s : strings)
			body.append(s.replace("\\", "\\\\").replace("|", "\\!")).append('|');
		body.append(payload).append(values);
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(base + "scfe")).header("Content-Type", "text/x-gwt-rpc; charset=utf-8")
				.header("X-GWT-Module-Base", base).POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
		// Without this header the server refuses the call with status 500 (see
		// refusesCallsWithoutThePermutationHeader).
		if (withPermutation)
			rb.header("X-GWT-Permutation", policy);
		return http.send(rb.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Indexes are 1-based. A string already in the table reuses its first index instead of being
	 * added again.
	 */
	private static int index(List<String> strings, String s) {
		if (!strings.contains(s))
			strings.add(s);
		return strings.indexOf(s) + 1;
	}

	static String rpc(String method, Object... args) throws Exception {
		HttpResponse<String> r = post(true, method, args);
		assertEquals(r.body(), 200, r.statusCode());
		// A successful call answers with "//OK"; a thrown ScfeException answers with "//EX".
		assertTrue(r.body(), r.body().startsWith("//OK"));
		return r.body();
	}

	static String get(String path) throws Exception {
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url + path)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(path, 200, r.statusCode());
		return r.body();
	}

	/** Waits for the job the status page shows to finish; what the web server serves must be that job's own status */
	static String awaitJob(String title) throws Exception {
		String status = "";
		// Polls up to 150 × 200 ms = 30 s.
		for (int i = 0; i < 150 && !status.contains("Job finished"); i++) {
			Thread.sleep(200);
			status = get("BackupStatus.txt");
		}
		assertTrue(status, status.startsWith(title + " started"));
		return status;
	}

	@Test
	public void servesTheHostPageAndTheProfileTree() throws Exception {
		assertTrue(get("").contains("id=\"fileFolderTree\""));
		assertTrue(get("syncrifyclientfe/syncrifyclientfe.nocache.js").length() > 1000);
		String config = rpc("getConfig");
		assertTrue(config, config.contains("\"Web\"") && config.contains("ScfeConfigHolder"));
		assertTrue(rpc("getTopLevelFolders").contains(tlf.getAbsolutePath()));
		String children = rpc("getDeeperFileFolders", tlf.getAbsolutePath(), tlf.getAbsolutePath());
		assertTrue(children, children.contains("\"a.txt\"") && children.contains("\"sub\""));
		assertTrue(rpc("getFolderSummary", tlf.getAbsolutePath(), new File(tlf, "a.txt").getAbsolutePath(), true).contains("3 bytes"));
	}

	@Test
	public void aPageWithOnlyBrowseButtonsRunsTheFrontEndWithoutErrors() throws Exception {
		// A page holding only a browse-button placeholder. The front end must fill it with its
		// search icon and raise no script error.
		Files.write(new File(home, "htdocs/webapps/ROOT/browse.html").toPath(), ("<html><head><script src=\"syncrifyclientfe/syncrifyclientfe.nocache.js\">"
				+ "</script></head><body><div id=\"btnAjaxBrowser_1\"></div></body></html>").getBytes());
		List<String> errors = new ArrayList<>();
		try (WebClient web = new WebClient(BrowserVersion.CHROME)) {
			web.setJavaScriptErrorListener(new SilentJavaScriptErrorListener() {
				@Override
				public void scriptException(HtmlPage page, ScriptException e) {
					errors.add(e.getMessage());
				}
			});
			HtmlPage page = web.getPage(url + "browse.html");
			web.waitForBackgroundJavaScript(10000);
			assertTrue(page.asXml().contains("glyphicon-search"));
		}
		assertEquals("[]", errors.toString());
	}

	@Test
	public void exclusionsAndSelectionFilterAreKeptInTheProfile() throws Exception {
		String a = new File(tlf, "a.txt").getAbsolutePath();
		rpc("modifyExcludedObject", false, tlf.getAbsolutePath(), a);
		assertEquals(a, new SyncProfile("Web").getExcludedEntries().get(0).getFileName());
		// The cast passes one null argument; a bare null would be taken as a null varargs array.
		assertTrue(rpc("getExcludedFileHolders", (Object) null).contains(a));
		rpc("removeExcludedObject", tlf.getAbsolutePath(), a);
		assertTrue(new SyncProfile("Web").getExcludedEntries().isEmpty());

		rpc("setSelectionFilter", tlf.getAbsolutePath(), "*.txt");
		assertEquals("*.txt", new SyncProfile("Web").getIncludedObjects().get(0).getSelectionFilter());
		assertTrue(rpc("getSelectionFilter", tlf.getAbsolutePath()).contains("*.txt"));
		rpc("setSelectionFilter", tlf.getAbsolutePath(), "");
	}

	@Test
	public void addsAndRemovesTopLevelFolders() throws Exception {
		File other = new File(home, "other");
		other.mkdirs();
		assertTrue(rpc("addTopLevelFolder", other.getAbsolutePath()).contains("[1,"));
		assertEquals(2, new SyncProfile("Web").getIncludedObjects().size());
		rpc("removeTLF", false, other.getAbsolutePath());
		assertEquals(1, new SyncProfile("Web").getIncludedObjects().size());
		String missing = post(true, "addTopLevelFolder", new File(home, "missing").getAbsolutePath()).body();
		assertTrue(missing, missing.startsWith("//EX") && missing.contains("ScfeException") && missing.contains("does not exist"));
	}

	@Test
	public void refusesCallsWithoutThePermutationHeader() throws Exception {
		HttpResponse<String> r = post(false, "getTopLevelFolders");
		assertEquals(500, r.statusCode());
	}

	@Test
	public void runsABackupWhoseFilesReachTheStandIn() throws Exception {
		String sub = new File(tlf, "sub").getAbsolutePath();
		rpc("modifyExcludedObject", false, tlf.getAbsolutePath(), sub);
		assertTrue(rpc("runBackup", true, null, null, false).contains("BackupStatus.html"));
		String status = awaitJob("Backup of profile Web");
		assertTrue(status, status.contains("Completed successfully"));
		assertEquals("one", new String(Files.readAllBytes(new File(server, "repository/Web/data/a.txt").toPath())));
		assertTrue("the excluded folder stays behind", !new File(server, "repository/Web/data/sub").exists());
		String a = new File(tlf, "a.txt").getAbsolutePath();
		assertTrue(rpc("getFolderSummary", tlf.getAbsolutePath(), a, true).contains("On the server: 3 bytes"));
		assertTrue(get("BackupStatus.html").contains("BackupStatus.txt"));
		rpc("modifyExcludedObject", true, tlf.getAbsolutePath(), sub);
		assertTrue(new SyncProfile("Web").getExcludedEntries().isEmpty());
	}

	@Test
	public void restoresThePreviousVersionAsAJobOfItsOwn() throws Exception {
		File folder = new File(tlf, "ver"), v = new File(folder, "v.txt");
		StandIn.write(v, "first", 1600000000000L);
		rpc("runBackup", true, tlf.getAbsolutePath(), folder.getAbsolutePath(), false);
		awaitJob("Backup of " + folder.getAbsolutePath());
		StandIn.write(v, "second!", 1700000000000L);
		rpc("runBackup", true, tlf.getAbsolutePath(), v.getAbsolutePath(), true);
		awaitJob("Backup of " + v.getAbsolutePath());
		assertTrue(rpc("restorePreviousVersion", tlf.getAbsolutePath(), v.getAbsolutePath()).contains("BackupStatus.html"));
		String status = awaitJob("Restore of the previous version of " + v.getAbsolutePath());
		// The earlier version is restored beside the original, under a name like
		// "ver<digits>_v.txt", and the original keeps its current content.
		File[] restored = folder.listFiles((dir, name) -> name.matches("ver\\d+_v\\.txt"));
		assertEquals(status, 1, restored.length);
		assertTrue(status, status.contains(restored[0].getPath()));
		assertEquals("first", StandIn.read(restored[0]));
		assertEquals("second!", StandIn.read(v));

		// A file that was never backed up has no earlier version; the job still runs and reports
		// that.
		File none = StandIn.write(new File(folder, "none.txt"), "x", 0);
		rpc("restorePreviousVersion", tlf.getAbsolutePath(), none.getAbsolutePath());
		assertTrue(awaitJob("Restore of the previous version of " + none.getAbsolutePath()).contains("No earlier version"));
	}

	@Test
	public void aNewPluginIsSetUpOnItsPage() throws Exception {
		String added = rpc("addPlugin", 1);
		Matcher page = Pattern.compile("app\\?[^\"]*").matcher(added.replace("\\u003D", "=").replace("\\u0026", "&"));
		assertTrue(page.find());
		assertTrue(get(page.group()).contains("name=\"scriptPath\""));
		// substring(4) drops "app?", so the page's query becomes the start of the form body.
		HttpResponse<String> saved = http.send(HttpRequest.newBuilder(URI.create(url + "app")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(page.group().substring(4) + "&friendlyName=Pre&scriptPath=%2Ftmp%2Fpre.sh%7Carg")).build(),
				HttpResponse.BodyHandlers.ofString());
		// A saved plugin answers with a redirect to index.html.
		assertEquals(302, saved.statusCode());
		assertTrue(saved.headers().firstValue("Location").get().endsWith("index.html"));
		assertEquals("/tmp/pre.sh|arg", ((PrePostPlugin) new SyncProfile("Web").getPlugins().get(0)).getSettings().getScriptPath());
		// Opening the plugin by its friendly name leads to the same page link that addPlugin
		// returned.
		assertEquals(added, rpc("modifyPlugin", "Pre"));
		// Removing by the friendly name also removes a plugin, which leaves the profile without
		// plugins for the other tests.
		rpc("removeTLF", false, "Pre");
		assertTrue(new SyncProfile("Web").getPlugins().isEmpty());
	}
}
