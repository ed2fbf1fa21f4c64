package com.velronia.syncrify.client.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.plugin.Plugin.ExecutionStatus;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalSettings;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalValidator;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;

import app.server.CodedException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the plugins follow: when a pre/post script runs, what its exit code and output give,
 * how the plugins are kept in the profile's XML, and what the bare metal validator accepts.
 */
public class PluginRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A listener that records the status lines it is shown. */
	static BackupListener recorder(final List<String> statuses) {
		// Records only displayStatus calls. Every other listener method is answered with a
		// default, so the plugins can call any of them.
		return (BackupListener) Proxy.newProxyInstance(BackupListener.class.getClassLoader(), new Class<?>[] {BackupListener.class}, (proxy, method, args) -> {
			if (method.getName().equals("displayStatus")) {
				statuses.add((String) args[0]);
			}
			// A proxy must not return null for a primitive return type, because unboxing it
			// throws. Boolean methods therefore get false, int methods get 0, and all others get
			// null.
			return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
		});
	}

	/**
	 * Writes a shell script with a shebang and marks it executable, so the plugin can start it
	 * directly.
	 */
	private PrePostPlugin script(boolean pre, int direction, String body) throws IOException {
		File sh = tmp.newFile();
		Files.write(sh.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
		sh.setExecutable(true);
		PrePostPlugin plugin = new PrePostPlugin();
		plugin.getSettings().setPreScript(pre);
		plugin.getSettings().setDirection(direction);
		// Arguments follow the path after '|'. The exit-code test expects $1 to be "first arg", so
		// a space inside one argument must survive the split.
		plugin.getSettings().setScriptPath(sh.getAbsolutePath() + "|first arg|second");
		return plugin;
	}

	/**
	 * Each run appends one line to the marker, so the line count is the run count. A marker that
	 * was never created counts as 0.
	 */
	private int runs(File marker) throws IOException {
		return marker.exists() ? Files.readAllLines(marker.toPath()).size() : 0;
	}

	@Test
	public void scriptRunsOnlyForItsDirectionAndPhase() throws IOException {
		File marker = new File(tmp.getRoot(), "runs.txt");
		String body = "echo run >> '" + marker.getAbsolutePath() + "'";
		StringBuffer err = new StringBuffer();

		// A direction-0 pre-script runs for backupProfile with direction 0 only. Directions 2 and
		// 1 do not start it, and runRestore never does.
		PrePostPlugin preBackup = script(true, 0, body);
		assertTrue(preBackup.backupProfile(null, 0, err, null, 1000));
		assertEquals(1, runs(marker));
		assertTrue(preBackup.backupProfile(null, 2, err, null, 1000));
		assertTrue(preBackup.backupProfile(null, 1, err, null, 1000));
		assertTrue(preBackup.runRestore(0, ExecutionStatus.TDS_SUCCESS, err, null, 1000));
		assertEquals("a pre-script runs before a transfer of its own direction only", 1, runs(marker));

		// A direction-2 post-script runs only from runRestore with direction 2, and it runs even
		// when the status is TDS_FAILURE.
		PrePostPlugin postRestore = script(false, 2, body);
		assertTrue(postRestore.backupProfile(null, 2, err, null, 1000));
		assertTrue(postRestore.runRestore(0, ExecutionStatus.TDS_SUCCESS, err, null, 1000));
		assertEquals(1, runs(marker));
		assertTrue(postRestore.runRestore(2, ExecutionStatus.TDS_FAILURE, err, null, 1000));
		assertEquals(2, runs(marker));

		// The direction-1 post-script runs for both runRestore 0 and 2, so the count goes from 2
		// to 4.
		PrePostPlugin postTwoWay = script(false, 1, body);
		assertTrue(postTwoWay.runRestore(0, ExecutionStatus.TDS_SUCCESS, err, null, 1000));
		assertTrue(postTwoWay.runRestore(2, ExecutionStatus.TDS_SUCCESS, err, null, 1000));
		assertEquals("a two-way post-script runs after every transfer", 4, runs(marker));
		// No run, whether started or skipped, may add to the error buffer.
		assertEquals("", err.toString());
	}

	@Test
	public void scriptExitCodeAndOutputReachTheCaller() throws IOException {
		File log = new File(tmp.getRoot(), "script.log");
		Files.write(log.toPath(), "earlier run\n".getBytes());
		// Writes to both stdout and stderr and exits with 3. The first argument shows up as "hello
		// first arg".
		PrePostPlugin failing = script(true, 0, "echo \"hello $1\"; echo oops >&2; sleep 0.7; echo last; exit 3");
		failing.getSettings().setLogPath(log.getAbsolutePath());
		List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
		StringBuffer err = new StringBuffer();

		failing.backupProfile(null, 0, err, recorder(statuses), 1000);
		String logged = new String(Files.readAllBytes(log.toPath()));
		assertTrue(logged, logged.startsWith("earlier run\n") && logged.contains("hello first arg\n") && logged.contains("oops\n") && logged.contains("last\n"));
		// Either stream's first line is accepted as a shown status, since only one of them needs
		// to reach the listener.
		assertTrue(statuses.toString(), statuses.contains("hello first arg") || statuses.contains("oops"));

		StringBuffer err2 = new StringBuffer();
		// Exit code 0 gives true. A path to a file that does not exist and an empty path both give
		// false.
		assertTrue(script(true, 0, "exit 0").backupProfile(null, 0, err2, null, 1000));
		PrePostPlugin missing = script(true, 0, "");
		missing.getSettings().setScriptPath(new File(tmp.getRoot(), "nothing-here").getAbsolutePath());
		assertFalse(missing.backupProfile(null, 0, err2, null, 1000));
		missing.getSettings().setScriptPath("");
		assertFalse(missing.backupProfile(null, 0, err2, null, 1000));
	}

	@Test
	public void spawnerRunsTheProgramInTheGivenFolder() throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		assertEquals(0, new util.ScriptSpawner().execute(new String[] {"pwd"}, out, null, tmp.getRoot()));
		// Compared with the canonical path because the directory the program reports has any
		// symlinks in the temporary root resolved.
		assertEquals(tmp.getRoot().getCanonicalPath() + "\n", out.toString());
	}

	@Test
	public void pluginsAreKeptInTheProfileXml() {
		SyncProfile profile = new SyncProfile((String) null);
		profile.setServerUrl("http://localhost:5800");
		PrePostPlugin prePost = new PrePostPlugin();
		PrePostSettings pps = prePost.getSettings();
		pps.setFriendlyName("Stop service");
		pps.setScriptPath("/bin/echo|a b");
		pps.setLogPath("/tmp/x.log");
		pps.setDirection(2);
		pps.setPreScript(false);
		pps.setEnabled(false);
		MySqlPlugin mysql = new MySqlPlugin();
		mysql.getConnectionInfo().setFriendlyName("Shop DB");
		mysql.getConnectionInfo().setPort(3307);
		mysql.getConnectionInfo().setUserName("shop");
		mysql.getConnectionInfo().setPassword("secret");
		mysql.getConnectionInfo().setDatabaseNames(new ArrayList<String>(Arrays.asList("shop", "crm")));
		mysql.getConnectionInfo().setStagingFolder("/var/tmp/shop");
		BareMetalPlugin bareMetal = new BareMetalPlugin();
		bareMetal.getSettings().setFriendlyName("Image");
		bareMetal.getSettings().setScriptPath("C:\\BareMetal_C2E.cmd");
		bareMetal.getBareMetalSettings().setSourceDrive("C:\\");
		bareMetal.getBareMetalSettings().setDestinationDrive("E:\\");
		profile.getPlugins().addAll(Arrays.asList(prePost, mysql, bareMetal, new SqlServerPlugin(), new ExchangePlugin()));

		// A second profile built from the first one's config must give back all five plugins, in
		// the order they were added.
		List<Plugin> copies = new SyncProfile(profile.getConfig()).getPlugins();
		assertEquals(5, copies.size());
		PrePostSettings pps2 = ((PrePostPlugin) copies.get(0)).getSettings();
		assertEquals(Arrays.asList("Stop service", "/bin/echo|a b", "/tmp/x.log", 2, false, false),
				Arrays.asList(pps2.getFriendlyName(), pps2.getScriptPath(), pps2.getLogPath(), pps2.getDirection(), pps2.isPreScript(), pps2.isEnabled()));
		assertFalse("a disabled plugin is not run", copies.get(0).isEnabled());
		SqlConnectionInfo info = ((MySqlPlugin) copies.get(1)).getConnectionInfo();
		// The host was never set, so "localhost" is the default that gets stored. Port, password
		// and database list come back as set.
		assertEquals(Arrays.asList("Shop DB", "localhost", 3307, "shop", "secret", Arrays.asList("shop", "crm"), "/var/tmp/shop"),
				Arrays.asList(info.getFriendlyName(), info.getHost(), info.getPort(), info.getUserName(), info.getPassword(), info.getDatabaseNames(), info.getStagingFolder()));
		BareMetalPlugin bm2 = (BareMetalPlugin) copies.get(2);
		assertEquals(Arrays.asList("Image", "C:\\BareMetal_C2E.cmd", "C:\\", "E:\\"),
				Arrays.asList(bm2.getLabel(), bm2.getSettings().getScriptPath(), bm2.getBareMetalSettings().getSourceDrive(), bm2.getBareMetalSettings().getDestinationDrive()));
		// Defaults survive the round trip too: a fresh SqlServerPlugin comes back with port 1433,
		// and the ExchangePlugin with plugin id 4.
		assertEquals(1433, ((SqlServerPlugin) copies.get(3)).getConnectionInfo().getPort());
		assertEquals(4, copies.get(4).getPluginId());
	}

	@Test
	public void databasePluginsReportAnUnreachableServer() throws Exception {
		int closedPort;
		// Port 0 asks for a free port. The socket is closed again, so nothing listens on it and
		// connecting fails.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		for (AbstractSqlPlugin plugin : new AbstractSqlPlugin[] {new SqlServerPlugin(), new MySqlPlugin()}) {
			plugin.getConnectionInfo().setPort(closedPort);
			plugin.getConnectionInfo().getDatabaseNames().add("shop");
			plugin.getConnectionInfo().setStagingFolder(tmp.newFolder().getAbsolutePath());
			StringBuffer err = new StringBuffer();
			assertFalse(((Plugin) plugin).backupProfile(null, 0, err, null, 1000));
			assertTrue(err.toString(), err.toString().contains("shop") || err.toString().contains("SQL Server"));
			// A restore with direction 0, or a failed direction-2 transfer, has nothing to load
			// and returns true. Only a successful direction-2 restore tries the server, and so it
			// fails.
			assertTrue("nothing to load after a backup", ((Plugin) plugin).runRestore(0, ExecutionStatus.TDS_SUCCESS, err, null, 1000));
			assertTrue("nothing to load after a failed restore", ((Plugin) plugin).runRestore(2, ExecutionStatus.TDS_FAILURE, err, null, 1000));
			assertFalse(((Plugin) plugin).runRestore(2, ExecutionStatus.TDS_SUCCESS, new StringBuffer(), null, 1000));
		}
		// The database file is named after the database plus ".bak".
		assertEquals("shop.bak", new SqlServerPlugin().getDatabaseFile("shop").getName());
	}

	@Test
	public void aSchemaStatementThatFailsCountsOnlyAsAnError() throws Exception {
		File schema = tmp.newFile();
		// Lines holding "go" split the file into three statements, and the middle one fails.
		Files.write(schema.toPath(), "CREATE TABLE a (x INT)\ngo\nBAD STATEMENT\ngo\nCREATE TABLE b (x INT)\n".getBytes());
		java.sql.Statement st = (java.sql.Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {java.sql.Statement.class}, (p, m, a) -> {
			if (m.getName().equals("execute") && a[0].toString().startsWith("BAD")) throw new java.sql.SQLException("syntax");
			return m.getReturnType() == boolean.class ? false : null;
		});
		// Every connection method answers with the statement proxy, whatever runSchemaFile asks
		// the connection for.
		java.sql.Connection db = (java.sql.Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {java.sql.Connection.class}, (p, m, a) -> st);
		AbstractSqlPlugin.ScriptResult result = new MySqlPlugin().runSchemaFile(db, schema);
		// A failing statement is counted and skipped, and the statement after it still runs: 2
		// successes and 1 error.
		assertEquals(Arrays.asList(2, 1), Arrays.asList(result.successCount, result.errorCount));
	}

	@Test
	public void bareMetalValidatorChecksDrivesAndWritesTheScript() throws Exception {
		// Points the home at a temporary folder, so the generated script is written there.
		System.setProperty("syncrify.custom.home", tmp.newFolder("home").getAbsolutePath());
		PrePostSettings settings = new PrePostSettings();
		BareMetalSettings drives = new BareMetalSettings();
		// Rejected inputs are a null source, an empty destination, and the same drive written in
		// another case.
		for (String[] bad : new String[][] {{null, "E:\\"}, {"C:\\", ""}, {"C:\\", "c:\\"}}) {
			drives.setSourceDrive(bad[0]);
			drives.setDestinationDrive(bad[1]);
			try {
				BareMetalValidator.validate(settings, drives);
				fail("accepted " + Arrays.toString(bad));
			}
			catch (CodedException e) {
				// A rejected drive pair writes no script and leaves the script path empty.
				assertEquals("", settings.getScriptPath());
			}
		}
		drives.setSourceDrive("C:\\");
		drives.setDestinationDrive("E:\\");
		BareMetalValidator.validate(settings, drives);
		File script = new File(settings.getScriptPath());
		// The file name is built from both drive letters: C and E give BareMetal_C2E.cmd.
		assertEquals("BareMetal_C2E.cmd", script.getName());
		String text = new String(Files.readAllBytes(script.toPath())).trim();
		assertTrue(text, text.startsWith("wbadmin start backup -backupTarget:E: -include:C: ") && text.endsWith(" -quiet") && !text.contains("##"));
		// Validation also fills in a friendly name when none was set.
		assertFalse(settings.getFriendlyName().isEmpty());
	}
}
