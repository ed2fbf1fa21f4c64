package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.plugin.AbstractSqlPlugin;
import com.velronia.syncrify.client.plugin.Plugin;
import com.velronia.syncrify.client.plugin.SqlConnectionInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Backs up Microsoft SQL Server databases: before a backup each chosen database is written by the
 * server (BACKUP DATABASE) to &lt;database&gt;.bak in the staging folder, which the engine then sends.
 * After a restore has brought the files back, each database (or the one file chosen in the restore
 * dialog) is restored from it (RESTORE DATABASE).
 */
public class SqlServerPlugin extends AbstractSqlPlugin implements Plugin {

	private String databaseFileName;

	public SqlServerPlugin() {
		// Port 1433, and a staging folder under the JVM's temp directory.
		connectionInfo = new SqlConnectionInfo(1433, new File(System.getProperty("java.io.tmpdir"), "SyncrifySqlServer").getAbsolutePath());
		connectionInfo.setFriendlyName(getPluginName());
	}

	@Override
	public File getDataPath() {
		return new File(connectionInfo.getStagingFolder());
	}

	@Override
	public String getDatabaseLabel() {
		return "SQLServer";
	}

	@Override
	public String getPluginName() {
		return "SQL Server";
	}

	@Override
	public File getDatabaseFile(String database) {
		// Each database maps to one file, e.g. sales gives <staging>/sales.bak. A null database
		// gives the folder itself.
		return database == null ? getDataPath() : new File(getDataPath(), database + ".bak");
	}

	@Override
	public FilenameFilter getFileFilter() {
		return (dir, name) -> name.endsWith(".bak");
	}

	@Override
	public int getPluginId() {
		return 1;
	}

	@Override
	public String getDescription() {
		return "SQL Server";
	}

	/** Restricts the next restore to the database backed up in this file of the staging folder. */
	public void setDatabaseFileName(String fileName) {
		this.databaseFileName = fileName;
	}

	@Override
	protected String getJdbcUrl(String database) {
		// A null database connects to master. A restore cannot run while its own connection is
		// using the database it replaces. Encryption is turned off for this connection.
		return "jdbc:sqlserver://" + connectionInfo.getHost() + ":" + connectionInfo.getPort() + ";databaseName=" + (database == null ? "master" : database)
				+ ";encrypt=false;trustServerCertificate=true";
	}

	private static String quoteName(String name) {
		// Closing brackets are doubled, e.g. a]b becomes [a]]b].
		return "[" + name.replace("]", "]]") + "]";
	}

	private static String quotePath(File file) {
		// Single quotes are doubled inside the N'...' Unicode literal.
		return "N'" + file.getAbsolutePath().replace("'", "''") + "'";
	}

	@Override
	public boolean backupProfile(SyncProfile profile, int direction, StringBuffer errorMessage, BackupListener viewer, int serversBuildNumber) {
		// Created before the direction check, so a restore also finds the folder for the
		// transferred .bak files.
		getDataPath().mkdirs();
		if (direction == 2) {
			return true;
		}
		try (Connection dbConn = openConnection(null)) {
			for (String database : connectionInfo.getDatabaseNames()) {
				displayStatus(viewer, "Backing up SQL Server database " + database);
				// WITH INIT overwrites an earlier backup in the file instead of appending another
				// backup set.
				executeStatement(dbConn, "BACKUP DATABASE " + quoteName(database) + " TO DISK = " + quotePath(getDatabaseFile(database)) + " WITH INIT");
			}
			return true;
		}
		catch (SQLException e) {
			LoggingFW.log(40000, this, "Unable to back up SQL Server databases. " + e.getMessage());
			errorMessage.append("Unable to back up SQL Server databases. ").append(e.getMessage());
			return false;
		}
	}

	@Override
	public boolean runRestore(int direction, ExecutionStatus tds, StringBuffer errorMessage, BackupListener viewer, int serversBuildNumber) {
		// Only a restore whose transfer did not fail touches the server.
		if (direction != 2 || tds == ExecutionStatus.TDS_FAILURE) {
			return true;
		}
		// The chosen file names the database, e.g. sales.bak restores database sales. Without a
		// choice, every configured database is restored.
		List<String> databases = databaseFileName == null ? connectionInfo.getDatabaseNames()
				: Collections.singletonList(databaseFileName.endsWith(".bak") ? databaseFileName.substring(0, databaseFileName.length() - 4) : databaseFileName);
		// Cleared before restoring, so the choice applies to this restore only, even if it fails.
		databaseFileName = null;
		try (Connection dbConn = openConnection(null)) {
			for (String database : databases) {
				displayStatus(viewer, "Restoring SQL Server database " + database);
				// WITH REPLACE overwrites an existing database of the same name.
				executeStatement(dbConn, "RESTORE DATABASE " + quoteName(database) + " FROM DISK = " + quotePath(getDatabaseFile(database)) + " WITH REPLACE");
			}
			return true;
		}
		catch (SQLException e) {
			LoggingFW.log(40000, this, "Unable to restore SQL Server databases. " + e.getMessage());
			errorMessage.append("Unable to restore SQL Server databases. ").append(e.getMessage());
			return false;
		}
	}
}
