/*
 * Declares the GWT remote procedure calls the browser front end makes to its server. These cover
 * reading configuration, walking folders, managing top-level folders, exclusions and selection
 * filters, running backups, restores and diff reports, and handling plugins and profiles.
 * ScfeServiceAsync mirrors each method on the client side. Failures declared as ScfeException
 * reach the caller through the callback's onFailure.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;

import java.util.List;

/**
 * The servlet that serves these calls is reached at the path scfe, relative to the module's base
 * URL.
 */
@RemoteServiceRelativePath("scfe")
public interface ScfeService extends RemoteService {

	// GUI related calls -----------------
	public ScfeConfigHolder getConfig();
	/**
	 * getRootFolders declares ScfeException, while getDeeperFileFolders and getFolderSummary
	 * declare none, so only the first can surface that checked exception.
	 */
	public List<FileFolderPath> getRootFolders() throws ScfeException;
	public List<FileFolderPath> getDeeperFileFolders(String localPath, String deeperPath);
	public String getFolderSummary(String localPath, String deeperPath, boolean itsAFile);
	public List<TLFPath> getTopLevelFolders();
	public boolean addTopLevelFolder(String localFolderPath) throws ScfeException;
	public void removeTLF(boolean deleteProfileOnly, String folderPath) throws ScfeException;
	public List<ExcludedFileHolderFE> getExcludedFileHolders(String localPath) throws ScfeException;
	public void removeExcludedObject(String localPath, String relativePath) throws ScfeException;
	public void modifyExcludedObject(boolean included, String localPath, String relativePath)	throws ScfeException;
	public void explore(String localPath, String deeperPath) throws ScfeException;
	public void setSelectionFilter(String localPath, String filterString) throws ScfeException;
	public String getSelectionFilter(String localPath) throws ScfeException;

	// Backup Related Calls ---------------
	public String runBackup(boolean backup, String localPath, String requestedPath, boolean itsAFile) throws ScfeException;
	/**
	 * IllegalArgumentException is unchecked, so this throws clause only documents it; unlike most
	 * calls here, this one declares no ScfeException.
	 */
	public String scfeServer(String call) throws IllegalArgumentException;
	public String restorePreviousVersion(String localPath, String fileSyncLogPath) throws ScfeException;
	public String runFileDiffReport(String localFilePath, String fileSyncLogPath) throws ScfeException;
	public String runBlockDiff(String localFilePath, String fileSyncLogPath) throws ScfeException;

	// Add Plugin -----
	public String addPlugin(int index) throws ScfeException;
	// Modify Plugin -----
	public String getPluginSummary(String pluginId) throws ScfeException;
	public String restorePlugin(String pluginId) throws ScfeException;
	public String modifyPlugin(String pluginId) throws ScfeException;

	public String deleteCurrentProfile() throws ScfeException;

}
