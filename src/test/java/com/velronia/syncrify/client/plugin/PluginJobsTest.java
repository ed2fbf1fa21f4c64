package com.velronia.syncrify.client.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronia.syncrify.StandIn;
import com.velronia.syncrify.api.SyncrifyAPI;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import util.FileUtils;
import utils.DirectoryUtils;

/**
 * Profiles holding plugins, backed up and restored through SyncrifyAPI against the server
 * stand-in (stubs/syncrify-server, in a process of its own): pre/post scripts with MySQL
 * (MariaDB at localhost:3306, login from SYNCRIFY_MYSQL_USER / SYNCRIFY_MYSQL_PASSWORD or the
 * syncrify.mysql.user / syncrify.mysql.password properties, default syncrify/syncrify), and
 * bare metal with the stand-in for wbadmin in stubs/baremetal.
 */
public class PluginJobsTest {
	private static File dir;
	private static File repository;
	private static String url;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Not a TemporaryFolder: the database server must be able to reach the staging folders
		dir = new File(System.getProperty("java.io.tmpdir"), "pluginjobs-" + System.nanoTime());
		repository = new File(dir, "server/repository");
		// nanoTime in the folder name keeps repeated runs apart.
		url = StandIn.start(new File(dir, "server"));
	}

	@AfterClass
	public static void stopStandIn() {
		StandIn.stop(url);
		FileUtils.deleteFolder(dir);
	}

	private static String setting(String env, String property) {
		// The environment variable wins over the system property; with neither set, the value is
		// "syncrify".
		return System.getenv(env) != null ? System.getenv(env) : System.getProperty(property, "syncrify");
	}

	private static Connection mysql() throws Exception {
		// No database in the URL, because each test creates and drops its own.
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/", setting("SYNCRIFY_MYSQL_USER", "syncrify.mysql.user"),
				setting("SYNCRIFY_MYSQL_PASSWORD", "syncrify.mysql.password"));
	}

	/** Runs the stored profile through the API and waits for the status it ends with. */
	private static int run(SyncProfile profile, int direction, List<String> errors) throws Exception {
		// Set on every run because the FX tests point this property at their own home; the profile
		// is saved under dir/home.
		System.setProperty("syncrify.custom.home", new File(dir, "home").getAbsolutePath());
		profile.setDirection(direction);
		assertTrue(profile.save());
		StandIn.Recorder r = new StandIn.Recorder();
		// executeProfile must return 1, and the run's outcome arrives later through the recorder.
		assertEquals(1, new SyncrifyAPI(r).executeProfile(profile.getProfileName()));
		// Waits up to 120 seconds; the run's errors are kept for the assertion messages.
		assertTrue("the run did not end", r.done.await(120, TimeUnit.SECONDS));
		errors.addAll(r.errors);
		return r.status;
	}

	private static SyncProfile profile(String name, Plugin... plugins) {
		SyncProfile profile = new SyncProfile((String) null);
		profile.setProfileName(name);
		profile.setServerUrl(url);
		profile.setUserId("tester@xyzcorp.com");
		profile.setPassword("secret");
		profile.getPlugins().addAll(Arrays.asList(plugins));
		return profile;
	}

	private static PrePostPlugin script(File marker, boolean pre, int direction) throws Exception {
		File sh = new File(dir, (pre ? "pre" : "post") + direction + ".sh");
		// The script appends its first argument to the marker. The text after '|' in the path
		// reaches it as $1, so a backup writes "pre" and then "post".
		Files.write(sh.toPath(), ("#!/bin/sh\necho \"$1\" >> '" + marker + "'\n").getBytes());
		sh.setExecutable(true);
		PrePostPlugin plugin = new PrePostPlugin();
		plugin.getSettings().setScriptPath(sh + "|" + (pre ? "pre" : "post"));
		plugin.getSettings().setPreScript(pre);
		plugin.getSettings().setDirection(direction);
		return plugin;
	}

	private static List<String> rows(Statement st, String sql) throws Exception {
		List<String> answer = new ArrayList<String>();
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				// A null column comes out as "null", e.g. "2|Bob \"B\"|null".
				answer.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
			}
		}
		return answer;
	}

	@Test
	public void scriptsAndMySqlTablesAreBackedUpAndRestored() throws Exception {
		// Gives a name such as pluginjob48213, with at most five digits.
		String db = "pluginjob" + System.nanoTime() % 100000;
		try (Connection c = mysql(); Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE " + db);
			st.execute("USE " + db);
			st.execute("CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(40), city VARCHAR(40))");
			st.execute("CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT, note TEXT, FOREIGN KEY (customer_id) REFERENCES customer(id))");
			// A comma, double quotes and a NULL, which a dump has to quote or keep apart.
			st.execute("INSERT INTO customer VALUES (1, 'Ann, Ltd.', 'Oslo'), (2, 'Bob \"B\"', NULL)");
			// The Java text '\\n' reaches MariaDB as \n and is stored as a newline, and '\\\\' is
			// stored as one backslash. This matches what rows() reads back at the end.
			st.execute("INSERT INTO orders VALUES (10, 1, 'two\\nlines'), (11, 2, 'back\\\\slash')");
		}
		catch (Exception e) {
			// Outside CI, an unreachable MariaDB skips the test. With CI set, the assumption holds
			// and the error is rethrown as a failure.
			Assume.assumeTrue("MariaDB is not reachable: " + e.getMessage(), System.getenv("CI") != null);
			throw e;
		}
		File marker = new File(dir, "scripts.txt");
		MySqlPlugin mysql = new MySqlPlugin();
		mysql.getConnectionInfo().setUserName(setting("SYNCRIFY_MYSQL_USER", "syncrify.mysql.user"));
		mysql.getConnectionInfo().setPassword(setting("SYNCRIFY_MYSQL_PASSWORD", "syncrify.mysql.password"));
		mysql.getConnectionInfo().getDatabaseNames().add(db);
		File staging = new File(dir, "staging");
		mysql.getConnectionInfo().setStagingFolder(staging.getAbsolutePath());
		// The pre-script has direction 0 and the post-script direction 1. The marker shows the
		// first running only on backups and the second on both backups and restores.
		SyncProfile profile = profile("PluginJob", script(marker, true, 0), mysql, script(marker, false, 1));
		List<String> errors = new ArrayList<String>();

		assertEquals(errors.toString(), 0, run(profile, 0, errors));
		assertEquals(Arrays.asList("pre", "post"), Files.readAllLines(marker.toPath()));
		File onServer = new File(repository, "PluginJob/MySQL/" + db);
		// One .bak file per table, plus schema.sql.
		assertEquals(Arrays.asList("customer.bak", "orders.bak", "schema.sql"), sorted(onServer.list()));

		try (Connection c = mysql(); Statement st = c.createStatement()) {
			// The database and staging folder are removed so the restore has only the server copy
			// to work from.
			st.execute("DROP DATABASE " + db);
		}
		FileUtils.deleteFolder(staging);
		assertEquals(errors.toString(), 0, run(profile, 2, errors));
		assertEquals("the pre-script is for backups only", Arrays.asList("pre", "post", "post"), Files.readAllLines(marker.toPath()));
		try (Connection c = mysql(); Statement st = c.createStatement()) {
			assertEquals(Arrays.asList("1|Ann, Ltd.|Oslo", "2|Bob \"B\"|null"), rows(st, "SELECT * FROM " + db + ".customer ORDER BY id"));
			assertEquals(Arrays.asList("10|1|two\nlines", "11|2|back\\slash"), rows(st, "SELECT * FROM " + db + ".orders ORDER BY id"));
			// Exactly one foreign key must come back: the one from orders to customer.
			assertEquals(1, rows(st, "SELECT CONSTRAINT_NAME, TABLE_NAME, REFERENCED_TABLE_NAME FROM information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = '" + db + "'").size());
			st.execute("DROP DATABASE " + db);
		}
	}

	private static List<String> sorted(String[] names) {
		// list() gives null for a missing folder, which is read here as empty.
		List<String> answer = new ArrayList<String>(Arrays.asList(names == null ? new String[0] : names));
		answer.sort(null);
		return answer;
	}

	private static List<String> imageFolders(File root) {
		List<String> answer = new ArrayList<String>();
		File[] computers = root.listFiles();
		for (File computer : computers == null ? new File[0] : computers) {
			for (String name : computer.list()) {
				// Each entry is an image folder and its sorted files, e.g. "name/[BackupSpecs.xml,
				// C_volume.vhdx]".
				answer.add(name + "/" + sorted(new File(computer, name).list()));
			}
		}
		return answer;
	}

	@Test
	public void bareMetalImageIsSentRenamedOnTheServerAndRestored() throws Exception {
		File target = new File(dir, "imageDrive");
		BareMetalPlugin bareMetal = new BareMetalPlugin();
		bareMetal.getSettings().setFriendlyName("System image");
		// The wbadmin script under stubs/baremetal runs with these '|'-separated arguments and
		// writes the image below target.
		bareMetal.getSettings().setScriptPath(new File("stubs/baremetal/wbadmin").getAbsolutePath() + "|start|backup|-backupTarget:" + target + "|-include:C:|-allCritical|-quiet");
		bareMetal.getBareMetalSettings().setSourceDrive("C:\\");
		bareMetal.getBareMetalSettings().setDestinationDrive(target.getAbsolutePath());
		SyncProfile profile = profile("BareMetalJob", bareMetal);
		List<String> errors = new ArrayList<String>();
		File local = new File(target, "WindowsImageBackup");
		File remote = new File(repository, "BareMetalJob/WindowsImageBackup");

		assertEquals(errors.toString(), 0, run(profile, 0, errors));
		List<String> first = imageFolders(local);
		assertEquals(1, first.size());
		assertTrue(first.get(0), first.get(0).endsWith("/[BackupSpecs.xml, C_volume.vhdx]"));
		// The server copy must list the same image folder and files.
		assertEquals(first, imageFolders(remote));

		Thread.sleep(1100);	// the next image folder is named after a later second
		assertEquals(errors.toString(), 0, run(profile, 0, errors));
		List<String> second = imageFolders(local);
		// Still exactly one local image, but under a new name.
		assertTrue(second + " " + first, !second.equals(first) && second.size() == 1);
		assertEquals("the server renamed its previous image to the new name", second, imageFolders(remote));

		// The local image is deleted so the restore has to bring it back from the server.
		FileUtils.deleteFolder(target);
		assertEquals(errors.toString(), 0, run(profile, 2, errors));
		assertEquals(second, imageFolders(local));
	}

	@Test
	public void findNamesLooksBelowAMatchingFolder() {
		File root = new File(dir, "names");
		assertTrue(new File(root, "Backup a/Backup b").mkdirs());
		// The pattern matches both folders, so the nested match is found too, listed after its
		// parent.
		assertEquals(Arrays.asList("Backup a", "Backup b"), DirectoryUtils.findNames(root, FileUtils.TYPE_DIRECTORY, "Backup .*"));
	}
}
