package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.plugin.AbstractSqlPlugin;
import com.velronia.syncrify.client.plugin.Plugin;
import com.velronia.syncrify.client.plugin.SqlConnectionInfo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.FileUtils;

/**
 * Backs up MySQL (or MariaDB) databases: before a backup each table of the chosen databases is
 * exported by the database server into the staging folder (one folder per database holding
 * schema.sql and one &lt;table&gt;.bak per table), which the engine then sends. After a restore
 * has brought the folder back, the tables are re-created and loaded from it.
 */
public class MySqlPlugin extends AbstractSqlPlugin implements Plugin {

	public static final String SCHEMA_FILE = "schema.sql";

	public MySqlPlugin() {
		// Port 3306, and a staging folder under the JVM's temp directory.
		connectionInfo = new SqlConnectionInfo(3306, new File(System.getProperty("java.io.tmpdir"), "SyncrifyMySql").getAbsolutePath());
		connectionInfo.setFriendlyName(getPluginName());
	}

	@Override
	public File getDataPath() {
		return new File(connectionInfo.getStagingFolder());
	}

	@Override
	public String getDatabaseLabel() {
		return "MySQL";
	}

	@Override
	public String getPluginName() {
		return "MySQL";
	}

	@Override
	public File getDatabaseFile(String database) {
		return database == null ? getDataPath() : new File(getDataPath(), database);
	}

	@Override
	public int getPluginId() {
		return 3;
	}

	@Override
	public String getDescription() {
		return "MySQL";
	}

	@Override
	protected String getJdbcUrl(String database) {
		return "jdbc:mariadb://" + connectionInfo.getHost() + ":" + connectionInfo.getPort() + "/" + (database == null ? "" : database);
	}

	@Override
	public boolean backupProfile(SyncProfile profile, int direction, StringBuffer errorMessage, BackupListener viewer, int serversBuildNumber) {
		// Created before the direction check, so a restore also finds the folder in place and open
		// to the server.
		prepareFolder(getDataPath());
		if (direction == 2) {
			return true;	// The restore fills the staging folder; the tables are loaded afterwards
		}
		// Stops at the first database that fails. Dumps of databases exported before it stay in
		// the staging folder.
		for (String database : connectionInfo.getDatabaseNames()) {
			try {
				exportDatabase(database, viewer);
			}
			catch (SQLException | IOException e) {
				LoggingFW.log(40000, this, "Unable to export MySQL database " + database + ". " + e.getMessage());
				errorMessage.append("Unable to export MySQL database ").append(database).append(". ").append(e.getMessage());
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean runRestore(int direction, ExecutionStatus tds, StringBuffer errorMessage, BackupListener viewer, int serversBuildNumber) {
		// Tables are loaded only after a restore whose transfer did not fail. All other cases
		// report success without touching the server.
		if (direction != 2 || tds == ExecutionStatus.TDS_FAILURE) {
			return true;
		}
		for (String database : connectionInfo.getDatabaseNames()) {
			try {
				importDatabase(database, viewer);
			}
			catch (SQLException | IOException e) {
				LoggingFW.log(40000, this, "Unable to restore MySQL database " + database + ". " + e.getMessage());
				errorMessage.append("Unable to restore MySQL database ").append(database).append(". ").append(e.getMessage());
				return false;
			}
		}
		return true;
	}

	private void exportDatabase(String database, BackupListener viewer) throws SQLException, IOException {
		File folder = getDatabaseFile(database);
		prepareFolder(folder);
		// Removes the dumps of the previous export, so a table dropped since then is not loaded
		// again on restore.
		File[] oldDumps = folder.listFiles((dir, name) -> name.endsWith(".bak"));
		// listFiles gives null when the folder cannot be listed.
		for (File oldDump : oldDumps == null ? new File[0] : oldDumps) {
			oldDump.delete();
		}

		try (Connection dbConn = openConnection(database)) {
			List<MysqlTableDump> tables = new ArrayList<MysqlTableDump>();
			// Lists only base tables of the connected database, so views are not exported.
			try (Statement stmt = dbConn.createStatement();
					ResultSet rs = stmt.executeQuery("SELECT TABLE_NAME, CREATE_TIME FROM information_schema.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = DATABASE()")) {
				while (rs.next()) {
					MysqlTableDump table = new MysqlTableDump();
					table.setObjectType(1);
					table.setTableName(rs.getString(1));
					Timestamp created = rs.getTimestamp(2);
					// Stored as 0 when the server reports no creation time.
					table.setCreationDate(created == null ? 0 : created.getTime());
					tables.add(table);
				}
			}
			Collections.sort(tables);

			// Foreign key checks are off for the schema, so the tables can be dropped and
			// re-created in any order. Each statement ends with a GO line.
			StringBuilder schema = new StringBuilder("SET FOREIGN_KEY_CHECKS=0\nGO\n");
			for (MysqlTableDump table : tables) {
				displayStatus(viewer, "Exporting MySQL table " + database + "." + table.getTableName());
				// Backticks inside a name are doubled, e.g. a`b becomes `a``b`.
				String quoted = "`" + table.getTableName().replace("`", "``") + "`";
				schema.append("DROP TABLE IF EXISTS ").append(quoted).append("\nGO\n");
				// SHOW CREATE TABLE returns the table name and the CREATE statement. The statement
				// is the second column.
				schema.append(queryRows(dbConn, "SHOW CREATE TABLE " + quoted).get(0)[1]).append("\nGO\n");
				// The server writes this file itself, so the folder must be on the server's
				// machine and writable by its account.
				executeStatement(dbConn, table.buildExportSql(table.getBackupFile(folder), true));
			}
			File schemaFile = new File(folder, SCHEMA_FILE);
			if (!FileUtils.writeFile(schemaFile, schema.toString())) {
				throw new IOException("Unable to write " + schemaFile);
			}
		}
	}

	private void importDatabase(String database, BackupListener viewer) throws SQLException, IOException {
		File folder = getDatabaseFile(database);
		File schemaFile = new File(folder, SCHEMA_FILE);
		// Without schema.sql nothing is created for this database.
		if (!schemaFile.isFile()) {
			throw new IOException(schemaFile + " not found");
		}

		// Connects without a default schema, because the database may not exist yet.
		try (Connection dbConn = openConnection(null)) {
			executeStatement(dbConn, "CREATE DATABASE IF NOT EXISTS `" + database.replace("`", "``") + "`");
			dbConn.setCatalog(database);
			ScriptResult result = runSchemaFile(dbConn, schemaFile);
			// Any failed schema statement stops the import before data is loaded into an
			// incomplete schema.
			if (result.errorCount > 0) {
				throw new SQLException(result.errorCount + " statement(s) of " + schemaFile + " failed");
			}
			// Dumps are loaded in directory order, not dependency order, so foreign key checks are
			// off for this connection.
			executeStatement(dbConn, "SET FOREIGN_KEY_CHECKS=0");
			File[] dumps = folder.listFiles((dir, name) -> name.endsWith(".bak"));
			for (File dump : dumps) {
				MysqlTableDump table = new MysqlTableDump();
				table.setObjectType(1);
				// The table name is the file name without ".bak", e.g. orders.bak loads table
				// orders.
				table.setTableName(dump.getName().substring(0, dump.getName().length() - 4));
				displayStatus(viewer, "Loading MySQL table " + database + "." + table.getTableName());
				executeStatement(dbConn, table.buildLoadSql(dump));
			}
		}
	}

	/** The database server writes the dumps as its own user, so the folder must be open to it. */
	private static void prepareFolder(File folder) {
		folder.mkdirs();
		// Passing false for ownerOnly grants the permission to every account, including the
		// database server's.
		folder.setReadable(true, false);
		folder.setWritable(true, false);
		folder.setExecutable(true, false);
	}
}
