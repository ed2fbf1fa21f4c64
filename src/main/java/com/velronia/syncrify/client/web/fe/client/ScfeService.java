package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;

import java.util.List;

@RemoteServiceRelativePath("scfe")
public interface ScfeService extends RemoteService {

	// GUI related calls -----------------
	public ScfeConfigHolder getConfig();
	public List<FileFolderPath> getRootFolders() throws ScfeException;
	public List<FileFolderPath> getDeeperFileFolders(String localPath, String singleUser);
	public String getFolderSummary(String folderPath, String profile, boolean details);
	public List<TLFPath> getTopLevelFolders();
	public boolean addTopLevelFolder(String localFolderPath) throws ScfeException;
	public void removeTLF(boolean deleteProfileOnly, String folderPath) throws ScfeException;
	public List<ExcludedFileHolderFE> getExcludedFileHolders(String localPath) throws ScfeException;
	public void removeExcludedObject(String localPath, String relativePath) throws ScfeException;
	public void modifyExcludedObject(boolean exclude, String localPath, String relativePath)	throws ScfeException;
	public void explore(String localPath, String root) throws ScfeException;
	public void setSelectionFilter(String localPath, String filterString) throws ScfeException;
	public String getSelectionFilter(String localPath) throws ScfeException;

	// Backup Related Calls ---------------
	public String runBackup(boolean backup, String localPath, String requestedPath, boolean viewReliability) throws ScfeException;
	public String scfeServer(String call) throws IllegalArgumentException;
	public String restorePreviousVersion(String localPath, String fileSyncLogPath) throws ScfeException;
	public String runFileDiffReport(String localFilePath, String fileSyncLogPath) throws ScfeException;
	public String runBlockDiff(String localFilePath, String fileSyncLogPath) throws ScfeException;

	// Add Plugin -----
	public String addPlugin(int x) throws ScfeException;
	// Modify Plugin -----
	public String getPluginSummary(String pluginId) throws ScfeException;
	public String restorePlugin(String pluginId) throws ScfeException;
	public String modifyPlugin(String command) throws ScfeException;

	public String deleteCurrentProfile() throws ScfeException;

}
