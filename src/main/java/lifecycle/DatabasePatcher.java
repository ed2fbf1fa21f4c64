package lifecycle;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import com.velronia.commons.util.logging.LoggingFW;

import H.DbConnectionPool;
import app.server.CodedException;
import config.AppSettings;

/**
 * When the application uses a database, creates or upgrades its tables by running the statements
 * of config/DatabasePatch.sql (separated by semicolons; they must be safe to run again, e.g.
 * CREATE TABLE IF NOT EXISTS).
 */
public class DatabasePatcher {

	public void patch() throws CodedException {
		if (!AppSettings.getInstance().usesRdbms()) {
			return;
		}
		File file = new File(AppSettings.getInstance().getConfigDirectory(), "DatabasePatch.sql");
		if (!file.exists()) {
			return;
		}
		Connection conn = null;
		try {
			conn = DbConnectionPool.getInstance().getConnection();
			try (Statement st = conn.createStatement()) {
				// The text is split at every semicolon, so a statement must not contain one, even
				// inside a string. Empty pieces, e.g. after the last semicolon, are skipped.
				for (String sql : new String(Files.readAllBytes(file.toPath()), "UTF-8").split(";")) {
					if (!sql.trim().isEmpty()) {
						// The first failing statement stops the run; the statements before it have
						// already run.
						st.execute(sql.trim());
					}
				}
			}
			LoggingFW.log(20000, this, "Database patched from " + file);
		} catch (Exception e) {
			throw new CodedException("Unable to patch the database. " + e.getMessage(), e);
		} finally {
			DbConnectionPool.getInstance().releaseConnection(conn);
		}
	}
}
