/*
 * Client-side counterpart of ScfeService, which GWT pairs with it by method name. Each call
 * returns at once and delivers its outcome later to the AsyncCallback passed as the last
 * parameter. Results arrive in onSuccess, and any server exception, including ScfeException,
 * arrives in onFailure, so no method here declares checked exceptions.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;

import java.util.List;

/**
 * The async counterpart of <code>ScfeService</code>.
 */
public interface ScfeServiceAsync {
	public void getConfig(AsyncCallback<ScfeConfigHolder> callback);
	public void getRootFolders(AsyncCallback<List<FileFolderPath>> callback);
	public void getDeeperFileFolders(String localPath, String deeperPath, AsyncCallback<List<FileFolderPath>> callback);
	public void getFolderSummary(String localPath, String deeperPath, boolean itsAFile, AsyncCallback<String> callback);
	public void getTopLevelFolders(AsyncCallback<List<TLFPath>> callback);
	/**
	 * The primitive boolean result of addTopLevelFolder becomes Boolean here, because callback
	 * type arguments must be object types.
	 */
	public void addTopLevelFolder(String localFolderPath, AsyncCallback<Boolean> callback);
	/**
	 * Calls that return void on the service take AsyncCallback<Void>, whose onSuccess receives
	 * null.
	 */
	public void removeTLF(boolean deleteProfileOnly, String folderPath, AsyncCallback<Void> callback);
	public void getExcludedFileHolders(String localPath, AsyncCallback<List<ExcludedFileHolderFE>> callback);
	public void removeExcludedObject(String localPath, String relativePath, AsyncCallback<Void> callback);
	public void modifyExcludedObject(boolean included, String localPath, String relativePath, AsyncCallback<Void> callback);
	/**
	 * Parameters pair with ScfeService by position and type, so localFilePath and
	 * syncLogFileLocation still carry the localPath and deeperPath values.
	 */
	public void explore(String localFilePath, String syncLogFileLocation, AsyncCallback<Void> callback);
	public void runBackup(boolean backup, String localPath, String requestedPath, boolean itsAFile, AsyncCallback<String> callback);
	public void setSelectionFilter(String localPath, String filterString, AsyncCallback<Void> callback);
	public void getSelectionFilter(String localPath, AsyncCallback<String> callback);
	/**
	 * The throws clause names an unchecked exception; a server-side failure still reaches the
	 * callback's onFailure.
	 */
	public void scfeServer(String call, AsyncCallback<String> callback) throws IllegalArgumentException;
	public void restorePreviousVersion(String localFilePath, String syncLogFileLocation, AsyncCallback<String> callback);
	public void runFileDiffReport(String localFilePath, String syncLogFileLocation, AsyncCallback<String> callback);
	public void runBlockDiff(String localFilePath, String syncLogFileLocation, AsyncCallback<String> callback);
	
	// Add Plugin -----
	public void addPlugin(int index, AsyncCallback<String> callback);
	// Modify Plugin -----
	public void getPluginSummary(String pluginId, AsyncCallback<String> callback);
	public void modifyPlugin(String pluginId, AsyncCallback<String> callback);
	public void restorePlugin(String pluginId, AsyncCallback<String> callback);
	
	public void deleteCurrentProfile(AsyncCallback<String> callback);
}
