package com.velronia.sradef;

import static com.velronia.sradef.SradefTestServer.*;
import static org.junit.Assert.*;

import java.net.http.HttpClient;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With usesRdbms on, DatabasePatcher runs at start and handlers get pooled JDBC connections.
 * Needs MariaDB with database sradef_test and user sradef/sradef (see .ci/run); skipped without it.
 */
public class SradefDatabaseTest {
	static final String URL = System.getProperty("sradef.test.db.url", "jdbc:mariadb://localhost:3306/sradef_test");

	@BeforeClass
	public static void startServer() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sradef", "sradef")) {
			// Dropped first so the patch run at start creates the table afresh and inserts exactly
			// one row.
			c.createStatement().execute("DROP TABLE IF EXISTS sradef_patch_test");
		} catch (Exception e) {
			// Any failure to connect or drop skips the whole class instead of failing it.
			Assume.assumeNoException("No MariaDB for the test", e);
		}
		SradefTestServer.start("<usesRdbms>true</usesRdbms>", "<dbUrl>" + URL + "</dbUrl><dbUser>sradef</dbUser><dbPassword>sradef</dbPassword>",
				"config/DatabasePatch.sql", "CREATE TABLE IF NOT EXISTS sradef_patch_test (id INT);\nINSERT INTO sradef_patch_test VALUES (1);\n",
				"config/WorkerMappings.xml", "<WorkerMappings><requestMap operation=\"db\" class=\"" + DbHandler.class.getName() + "\"/></WorkerMappings>");
	}

	@Test
	public void patchRunsAtStartAndHandlersGetPooledConnections() throws Exception {
		HttpClient c = client();
		String first = get(c, "/app?operation=db").body().trim();
		assertTrue(first, first.startsWith("rows=1;"));
		// Identical output, connection hash included, shows the second request got the same pooled
		// connection.
		assertEquals(first, get(c, "/app?operation=db").body().trim());
	}
}
