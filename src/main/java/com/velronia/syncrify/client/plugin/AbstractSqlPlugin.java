package com.velronia.syncrify.client.plugin;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.LocalizedManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import util.FileUtils;

/**
 * Base for plugins that back up SQL databases. Subclasses supply the data path, label, plugin name
 * and JDBC URL. Nothing here assigns connectionInfo, so a subclass must set it before any method
 * that reads it is called.
 */
public abstract class AbstractSqlPlugin {
	/**
	 * Counts of the batches that runSchemaFile ran. A blank batch is counted in neither field.
	 */
	public class ScriptResult {
		public int successCount;
		public int errorCount;
	}

	/**
	 * Returns the path to scan for backup. If it's a file path, then that file will be backed up. If it's a folder, then
	 * the folder is backed up
	 */
	public abstract File getDataPath();

	/**
	 * The label to use while creating the backup holder. if the data path returned by #getDataPath is a file, then this parameter
	 * is ignored. If the data path is a folder, then this label is passed to the holder
	 */
	public abstract String getDatabaseLabel();

	/**
	 * The label is passed only when the data path is a directory. The holder is always recursive
	 * and enabled.
	 */
	public BackupHolder createBackupHolder() {
		final File candidate = getDataPath();
		final BackupHolder oneHolder = new BackupHolder(candidate.getAbsolutePath(),
				candidate.isDirectory()? getDatabaseLabel() : "", // if it's not a directory, it's the actual file and we don't use the label
						"");
		oneHolder.setRecursive(true);
		oneHolder.setEnabled(true);

		return oneHolder;
	}


	public abstract String getPluginName();


	/**
	 * Always returns true; a failure arrives as an SQLException instead. The SQL is logged before
	 * it runs.
	 */
	protected boolean executeStatement(Connection dbConn, String sqlstr) throws SQLException  {

		LoggingFW.log(10000, "SQLQueries", sqlstr);
		final Statement stmt = dbConn.createStatement();
		stmt.execute(sqlstr);
		stmt.close();
		return true;
	}

	protected List<String[]> queryRows(Connection dbConn, String sqlstr) throws SQLException {
		LoggingFW.log(10000, "SQLQueries", sqlstr);
		final Statement stmt = dbConn.createStatement();
		final ResultSet rs =  stmt.executeQuery(sqlstr);
		List<String[]> answer = FileUtils.readRows(rs, 100);
		rs.close();
		stmt.close();
		return answer;

	}

	/**
	 * Splits the file into batches on lines that read "go" in any case, ignoring surrounding
	 * whitespace. Lines that start with "--" after trimming are dropped. A failing batch is
	 * counted and does not stop the script, and an IOException ends the run with the counts so
	 * far. Example: "create table a", "go", "-- note", "insert ..." gives two batches.
	 */
	protected ScriptResult runSchemaFile(Connection dbConn, File schemaFile) {
		final ScriptResult resultHolder = new ScriptResult();

		try {
			final LineNumberReader reader = new LineNumberReader(new FileReader(schemaFile));
			final StringBuffer oneQuery = new StringBuffer();
			while (true) {
				final String oneLine = reader.readLine();
				if (oneLine == null) {
					break;
				}

				if (oneLine.trim().startsWith("--")) { // Skip over comment lines
					continue;
				}

				if (oneLine.trim().equalsIgnoreCase("go")) {
					runOneQuery(dbConn, resultHolder, oneQuery.toString());

					// Resets the buffer for the next batch. Two "go" lines in a row yield an empty
					// batch, which runOneQuery skips.
					oneQuery.setLength(0);
				}
				else {
					// Lines are joined with CRLF so that statements spanning several lines keep
					// their line breaks.
					oneQuery.append(oneLine).append("\r\n");
				}
			}

			// Runs the text after the last "go", or the whole file when it has no "go".
			runOneQuery(dbConn, resultHolder, oneQuery.toString());
			reader.close();
		}
		catch (IOException e) {
			// Return what has been counted so far
		}

		return resultHolder;
	}

	/**
	 * Whitespace-only batches are skipped. An SQLException is logged and counted and never
	 * propagated.
	 */
	private void runOneQuery(Connection dbConn, ScriptResult resultHolder, String oneQuery) {
		if (oneQuery.trim().length() > 0) {
			try {
				executeStatement(dbConn, oneQuery);
				resultHolder.successCount++;
			}
			catch (SQLException e) {
				LoggingFW.log(40000, this, "Error executing: " + oneQuery + " - " + e.getMessage());
				resultHolder.errorCount++;
			}
		}

	}

	protected SqlConnectionInfo connectionInfo;

	public SqlConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	/** The JDBC URL of the database server, connected to the database (null for the server's default). */
	protected abstract String getJdbcUrl(String database);

	protected Connection openConnection(String database) throws SQLException {
		return DriverManager.getConnection(getJdbcUrl(database), connectionInfo.getUserName(), connectionInfo.getPassword());
	}

	protected void displayStatus(BackupListener viewer, String message) {
		LoggingFW.log(20000, this, message);
		if (viewer != null) {
			viewer.displayStatus(message);
		}
	}

	/**
	 * Creates the folder first, so that createBackupHolder sees a directory and keeps the label
	 * even when the folder did not exist yet.
	 */
	public BackupHolder createHolder() {
		getDataPath().mkdirs();
		return createBackupHolder();
	}

	public FilenameFilter getFileFilter() {
		// A null filter means no filtering.
		return null;
	}

	public File getBackupDir() {
		return getDataPath();
	}

	public String getLabel() {
		return connectionInfo.getFriendlyName();
	}

	public String getDefaultName() {
		return getPluginName();
	}

	/** True while the plugin is enabled, as for the other plugins. */
	public boolean isEnabled() {
		return connectionInfo.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		connectionInfo.setEnabled(enabled);
	}

	public boolean loadConfig(Document document, Node child) {
		new SqlXmlAdapter().readXml(document, child, connectionInfo);
		return true;
	}

	public boolean saveConfig(Document document, Node child) {
		new SqlXmlAdapter().writeXml(document, child, connectionInfo);
		return true;
	}

	/**
	 * Fills the HTML template found next to this class. Returns an empty string if the resource is
	 * missing. includeHeader is not used.
	 */
	public String getVersionLabel(boolean includeHeader) {
		InputStream input = AbstractSqlPlugin.class.getResourceAsStream("QuickInfoSqlPluginNH.htm");
		if (input == null) {
			LoggingFW.log(40000, this, "Unable to read QuickInfoSqlPluginNH.htm from JAR");
			return "";
		}
		Hashtable<String, String> keywords = new Hashtable<String, String>();
		keywords.put("lblFriendlyName", LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME"));
		keywords.put("lblServer", LocalizedManager.getInstance().getMessage("LBL_SQL_SERVER"));
		keywords.put("lblDatabases", LocalizedManager.getInstance().getMessage("LBL_SQL_DATABASE"));
		// Hashtable rejects null values, so a null name becomes the text "null" instead of
		// throwing.
		keywords.put("txtFriendlyName", String.valueOf(getLabel()));
		// Shown as host and port, for example "localhost:3306".
		keywords.put("txtServer", connectionInfo.getHost() + ":" + connectionInfo.getPort());
		keywords.put("txtDatabases", FileUtils.join(connectionInfo.getDatabaseNames(), ", "));
		return FileUtils.replaceKeywords(FileUtils.readStream(input), keywords);
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
