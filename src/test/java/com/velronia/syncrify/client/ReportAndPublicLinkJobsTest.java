package com.velronia.syncrify.client;

import static com.velronia.syncrify.StandIn.*;
import static org.junit.Assert.*;

import com.velronia.syncrify.StandIn;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.syncribox.SyncriBoxUploader;
import com.velronia.syncrify.client.syncribox.UploadViewer;
import com.velronia.syncrify.util.PackageHolder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.FileEncryptor;
import utils.ZipUtils;

/**
 * The file-diff report, shown and mailed, and the SyncriBox public link against the
 * server stand-in, started from stubs/syncrify-server in a process of its own on a free port.
 */
public class ReportAndPublicLinkJobsTest {
	private static final String USER = "tester@xyzcorp.com";
	private static File dir;
	private static String url;
	private final long past = System.currentTimeMillis() - 3600000;

	@BeforeClass
	public static void startStandIn() throws Exception {
		dir = Files.createTempDirectory("rpjobs").toFile();
		url = StandIn.start(new File(dir, "server"));
	}

	@AfterClass
	public static void stopStandIn() {
		StandIn.stop(url);
	}

	static File onServer(String path) {
		return new File(dir, "server/repository/" + path);
	}

	private SyncProfile profile(String name, File folder, String serverPath) {
		// Set on every call, ahead of building the profile, so each profile saved in this class
		// goes under the temp home.
		System.setProperty("syncrify.custom.home", new File(dir, "home").getAbsolutePath());
		SyncProfile profile = new SyncProfile((String) null);
		profile.setProfileName(name);
		profile.setServerUrl(url);
		profile.setUserId(USER);
		profile.setPassword("pw");
		profile.getIncludedObjects().add(new BackupHolder(folder.getAbsolutePath(), serverPath, ""));
		return profile;
	}

	/** Runs the report as the windows do and returns it. */
	private static String report(SyncProfile profile, final String serverFilter) throws Exception {
		// generateReport must have called finishingFileDiffReport by the time it returns, or
		// report[0] is still null when read.
		final File[] report = new File[1];
		new FileDiffReporter(profile, null, null, new FileDiffReportView() {
			public boolean isAborted() { return false; }
			// Resource keys come back as themselves, the run is never aborted, and host index 0 is
			// used.
			public String getLangSpecificResource(String path) { return path; }
			public String getSelFilterFromServer() { return serverFilter; }
			public void displayStatus4FileDiffReport(String statusMessage) { }
			public int getPreferredHostIndex() { return 0; }
			public void finishingFileDiffReport(File reportFile) { report[0] = reportFile; }
		}, false).generateReport();
		return read(report[0]);
	}

	/**
	 * Each footer count is an element with that id and the number as its only text, e.g.
	 * id="GrandTotal">6<.
	 */
	private static void assertCount(String report, String id, int count) {
		assertTrue(id + " should be " + count, report.contains("id=\"" + id + "\">" + count + "<"));
	}

	@Test
	public void diffReportListsEachFileStateWithTheFooterCountsAndIsMailedHeadless() throws Exception {
		File folder = new File(dir, "diff");
		// Each file starts identical on both sides, then one side's time is moved a minute ahead.
		for (String name : new String[] {"matched.txt", "clientNewer.txt", "serverNewer.txt"}) {
			write(new File(folder, name), name, past);
			write(onServer("diffprof/docs/" + name), name, past);
		}
		new File(folder, "clientNewer.txt").setLastModified(past + 60000);
		onServer("diffprof/docs/serverNewer.txt").setLastModified(past + 60000);
		write(new File(folder, "a.log"), "filtered out by the view", past);
		write(new File(folder, "new.txt"), "only here", past);
		write(new File(folder, "sub/inner.txt"), "only here too", past);
		write(onServer("diffprof/docs/gone.txt"), "only on the server", past);
		SyncProfile profile = profile("diffprof", folder, "docs");

		// The view's *.txt drops a.log. Grand total 6 = 2 new on client (new.txt, sub/inner.txt) +
		// 1 not found + 1 newer on client + 1 newer on server + 1 matched.
		String html = report(profile, "*.txt");
		assertTrue(html.contains("<th>File</th>") && html.trim().endsWith("</html>"));
		for (String name : new String[] {"matched.txt", "clientNewer.txt", "serverNewer.txt", "new.txt", "inner.txt", "gone.txt"}) {
			assertTrue(name, html.contains(File.separator + name + "</td>"));
		}
		assertFalse(html.contains("a.log"));
		assertTrue(html.contains("stMatched") && html.contains("stRestore") && html.contains("stNewOnServer") && html.contains("stNewOnClient"));
		assertCount(html, "NewOnClient", 2);
		assertCount(html, "NotFoundOnClient", 1);
		assertCount(html, "NewerOnClient", 1);
		assertCount(html, "NewerOnServer", 1);
		assertCount(html, "MatchedFiles", 1);
		assertCount(html, "GrandTotal", 6);
		assertFalse(html.contains("ERROR(S)"));

		// The headless run loads the profile by name, so it must be saved first.
		assertTrue(profile.save());
		new FileDiffReporter("diffprof").generateReport();
		File[] mails = new File(dir, "server/mail").listFiles();
		assertEquals(1, mails.length);
		String mail = read(mails[0]);
		assertTrue(mail.contains("Subject: File-diff report. Profile: diffprof"));
		assertTrue(mail.contains("gone.txt") && !mail.contains("matched.txt</td>") && mail.contains("a.log"));
		assertCount(mail, "MatchedFiles", 1);
		assertCount(mail, "NewOnClient", 3);
	}

	@Test
	public void diffReportShowsAnUnreachableServerInTheFooter() throws Exception {
		File folder = new File(dir, "err");
		write(new File(folder, "x.txt"), "x", past);
		SyncProfile profile = profile("errprof", folder, "");
		// freePort gives a port with no listener. The footer then carries the error list and a
		// total of 0.
		profile.setServerUrl("http://localhost:" + freePort());
		String html = report(profile, "");
		assertTrue(html.contains("<div class='errorMessage'><b>ERROR(S):</b><ul> <li>"));
		assertCount(html, "GrandTotal", 0);
	}

	@Test
	public void uploadReturnsALinkWhoseFilesTheStandInHolds() throws Exception {
		File share = new File(dir, "share");
		write(new File(share, "backed.txt"), "already backed up", past);
		write(onServer("sboxp_box/docs/backed.txt"), "already backed up", past);
		// 2,500,000 bytes from a seeded Random give the same content on every run.
		byte[] big = new byte[2500000];
		new java.util.Random(3).nextBytes(big);
		File photo = new File(share, "photo.bin");
		Files.write(photo.toPath(), big);
		write(new File(share, "empty.txt"), "", 0);
		write(new File(share, "album/1.txt"), "one", 0);
		write(new File(share, "album/inner/2.txt"), "two", 0);
		SyncProfile box = profile("sboxp_box", share, "docs");
		org.w3c.dom.Document config = box.getConfig();
		// The key stored in this profile's config is the one the held files decrypt with below.
		config.getElementsByTagName("encryptionKey").item(0).setTextContent("k3y");
		assertTrue(new SyncProfile(config).save());

		List<String> files = new ArrayList<>();
		for (String name : new String[] {"backed.txt", "photo.bin", "empty.txt", "album"}) {
			files.add(new File(share, name).getAbsolutePath());
		}
		final List<Integer> percents = new ArrayList<>();
		final String[] link = new String[1];
		new SyncriBoxUploader(new PackageHolder(files, 0, false), new UploadViewer() {
			public void updatePercentDone(int percent) { percents.add(percent); }
			public void publicLinkCreated(String u) { link[0] = u; }
		}, new SyncriBoxCredentials(url, USER, "pw")).upload();

		assertNotNull(link[0]);
		// The last report is 1000. The ones before it may not drop and stay at or below 100.
		assertEquals(Integer.valueOf(1000), percents.get(percents.size() - 1));
		for (int i = 1; i < percents.size() - 1; i++) {
			assertTrue(percents.toString(), percents.get(i) >= percents.get(i - 1) && percents.get(i) <= 100);
		}
		String page;
		try (InputStream in = new URL(link[0]).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The link id follows "&id=" (4 characters). Sorting fixes the indexes used below: 0
		// package, 1 album.zip, 2 backed.txt, 3 empty.txt, 4 link.properties, 5 photo.bin.
		File[] held = onServer("PublicLinks/" + link[0].substring(link[0].indexOf("&id=") + 4)).listFiles();
		Arrays.sort(held);
		assertEquals("[PublicLink.package, album.zip, backed.txt, empty.txt, link.properties, photo.bin]", Arrays.toString(Arrays.stream(held).map(File::getName).toArray()));
		for (File one : held) {
			// The page lists every held file except link.properties.
			assertEquals(one.getName(), !one.getName().equals("link.properties"), page.contains(">" + one.getName() + "<"));
		}
		// backed.txt, already on the server, is held readable as is. The others need the key.
		assertEquals("already backed up", read(held[2]));
		// album, fourth in the list given, is entry file.4 and travels as a zip.
		assertTrue(read(held[0]).contains("file.4=album.zip"));

		FileEncryptor encryptor = new FileEncryptor();
		File plain = new File(dir, "photo.plain");
		encryptor.decrypt(held[5], plain, "k3y", true);
		assertArrayEquals(big, Files.readAllBytes(plain.toPath()));
		encryptor.decrypt(held[3], plain, "k3y", true);
		// An empty file must decrypt to 0 bytes.
		assertEquals(0, plain.length());
		File zip = new File(dir, "album.zip");
		encryptor.decrypt(held[1], zip, "k3y", true);
		File unzipped = new File(dir, "album");
		// The zip holds both album files with the inner folder kept.
		assertEquals(2, ZipUtils.extractZip(zip.getPath(), unzipped.getPath()));
		assertEquals("two", read(new File(unzipped, "inner/2.txt")));

		// Adding &f=<name> to the link returns that one file.
		try (InputStream in = new URL(link[0] + "&f=backed.txt").openStream()) {
			assertEquals("already backed up", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void registeredRecipientsOnlyLinkHoldsOnlyThePackageAndAsksForALogin() throws Exception {
		File file = write(new File(dir, "reg/r.txt"), "for members", 0);
		final String[] link = new String[1];
		new SyncriBoxUploader(new PackageHolder(Arrays.asList(file.getAbsolutePath()), 0, true), new UploadViewer() {
			public void updatePercentDone(int percent) { }
			public void publicLinkCreated(String u) { link[0] = u; }
		}, new SyncriBoxCredentials(url, USER, "pw")).upload();
		String id = link[0].substring(link[0].indexOf("&id=") + 4);
		// With the third PackageHolder argument true, only the package and its properties are
		// held, and an anonymous visit gets 403.
		assertEquals("[PublicLink.package, link.properties]", Arrays.toString(new java.util.TreeSet<>(Arrays.asList(onServer("PublicLinks/" + id).list())).toArray()));
		assertEquals(403, ((java.net.HttpURLConnection) new URL(link[0]).openConnection()).getResponseCode());
	}

	@Test
	public void anEncryptedUploadLeavesNoTempCopyAndSendsNothingItCouldNotEncrypt() throws Exception {
		final File plain = write(new File(dir, "enc/p.txt"), "plain text", 0), temp = new File(dir, "enctmp");
		org.w3c.dom.Document config = profile("sboxp_box", new File(dir, "share"), "docs").getConfig();
		config.getElementsByTagName("encryptionKey").item(0).setTextContent("k3y");
		assertTrue(new SyncProfile(config).save());
		final ReportSettings settings = ReportSettings.getInstance();
		String before = settings.getTempFilePath();
		try {
			// On the second pass the temp path is moved under a regular file during upload, so no
			// temp copy can be made there. Either way the temp folder must end empty, and p.txt
			// must never reach the server as plain text.
			for (final boolean tempGone : new boolean[] {false, true}) {
				settings.setTempFilePath(temp.getPath());
				final String[] link = new String[1];
				new SyncriBoxUploader(new PackageHolder(Arrays.asList(plain.getAbsolutePath()), 0, false), new UploadViewer() {
					public void updatePercentDone(int percent) { if (tempGone) settings.setTempFilePath(plain.getPath() + "/tmp"); }
					public void publicLinkCreated(String u) { link[0] = u; }
				}, new SyncriBoxCredentials(url, USER, "pw")).upload();
				assertArrayEquals(new String[0], temp.list());
				File sent = onServer("PublicLinks/" + link[0].substring(link[0].indexOf("&id=") + 4) + "/p.txt");
				assertFalse(sent.isFile() && read(sent).equals("plain text"));
			}
		} finally {
			// ReportSettings is one shared instance, so its temp path is put back even when an
			// assertion fails.
			settings.setTempFilePath(before);
		}
	}

	@Test(expected = java.io.IOException.class)
	public void aPackageTheServerDoesNotTakeGivesNoLink() throws Exception {
		File file = write(new File(dir, "refused/r.txt"), "r", 0);
		new SyncriBoxUploader(new PackageHolder(Arrays.asList(file.getAbsolutePath()), 0, false), new UploadViewer() {
			public void updatePercentDone(int percent) { }
			public void publicLinkCreated(String u) { fail(u); }
		}, new SyncriBoxCredentials(url, "nobody@xyzcorp.com", "pw")).upload();
	}
}
