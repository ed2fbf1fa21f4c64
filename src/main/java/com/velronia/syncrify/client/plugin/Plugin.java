package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.SyncProfile;

import java.io.File;
import java.io.FilenameFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Contract for the backup plugins that PluginFactory creates.
 */
public interface Plugin {

	/**
	 * Outcome of a run. TDS_UNKNOW is spelled as it stands.
	 */
	public enum ExecutionStatus {TDS_UNKNOW, TDS_SUCCESS, TDS_FAILURE, TDS_SUCCESS_WITH_ERRORS};

	/**
	 * Create holder as configured by the plugin.
	 */
	BackupHolder createHolder();


	/**
	 * File that holds the backup of the named database. PluginRestoreDialog passes null here.
	 */
	File getDatabaseFile(String database);

	/**
	 * Returns the filename filter.
	 */
	FilenameFilter getFileFilter();

	File getBackupDir();

	/**
	 * The label of the plugin.
	 */
	String getLabel();

	int getPluginId();

	String getDescription();


	String getDefaultName();

	String getVersionLabel(boolean shorterVersion);

	/**
	 * Indicates if the plugin is enabled
	 */
	boolean isEnabled();

	/**
	 * Loads the configuration for the plugin by reading from the parent node in the XML document
	 * @param doc The document containing the config
	 * @param parent The parent node under which the plugin's configuration can be found
	 * @return True is returned when the configuration was loaded successfully, else false is returned
	 */
	boolean loadConfig(Document doc, Node parent);

	boolean saveConfig(Document doc, Node parent);

	void setEnabled(boolean enabled);


	/**
	 * Backup the specified profile.
	 * @param theProfile Profile to back up.
	 * @param direction The direction: 0 backup, 1 two-way, 2 restore
	 * @param statusBuffer The execution status of the backup
	 * @param parentListener The parent object that can be notified of the backup status
	 * @param serversBuildNumber The build number of the server
	 */
	boolean backupProfile(SyncProfile theProfile, int direction,
			StringBuffer statusBuffer, BackupListener parentListener,
			int serversBuildNumber);

	boolean runRestore(int direction, ExecutionStatus outcome, StringBuffer statusBuffer, BackupListener parentListener, int serversBuildNumber);

}
