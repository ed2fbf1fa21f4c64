/*
 * Holds the one SyncClientProvider that serves every RPC and forwards each call to it unchanged,
 * passing arguments in the same order and returning its result, so no method here adds logic. The
 * provider starts as a DefaultSyncClient, and setProvider swaps it for all later calls from every
 * thread, since the manager is shared through getInstance. Calls made before any setProvider
 * therefore reach DefaultSyncClient. Some parameters are renamed, such as id, but each one is
 * passed straight into the matching slot of the provider method.
 */
package com.velronia.syncrify.client.web.fe.server;

import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Singleton class that interacts with Syncrify Client. It is separated from ScfeServiceImpl, which is a GWT
 * servlet class
 *
 */
public class SyncClientAjaxManager {

	/**
	 * Static, so every servlet thread reaches the same manager and therefore the same provider.
	 */
	private static SyncClientAjaxManager singleton = null;

	/**
	 * Constructs or returns, if already constructed, a singleton object.
	 * 
	 * @return SyncClientAjaxManager
	 */
	public static SyncClientAjaxManager getInstance() {
		// The first call creates the instance; later calls return that same object.
		if( singleton == null ) 
			singleton = new SyncClientAjaxManager();
		
			return singleton;
	}

	/**
	 * Set when the singleton is constructed, so the provider is not null until setProvider is
	 * called; every forwarding method dereferences it.
	 */
	private SyncClientProvider provider = new DefaultSyncClient();
	
	/**
	 * A private constructor leaves getInstance as the only way other classes can obtain an
	 * instance.
	 */
	private SyncClientAjaxManager() {}
	
	//-------------------------------------------------------------------------
	// Public Functions
	//-------------------------------------------------------------------------
	
	public String addPlugin(HttpServletRequest req, int index) {
		// Exceptions thrown by the provider propagate unchanged, here and in every method below.
		return provider.addPlugin(req, index);
	}

	public boolean addTopLevelFolder(HttpServletRequest req, String path) throws ScfeException {
		return provider.addTopLevelFolder(req, path);
	}

	public String deleteCurrentProfile(HttpServletRequest req) throws ScfeException {
		return provider.deleteCurrentProfile(req);
	}

	public void explore(HttpServletRequest req, String tlf, String path) throws ScfeException {
		provider.explore(req, tlf, path);
	}

	public ScfeConfigHolder getConfig(HttpServletRequest req) {
		return provider.getConfig(req);
	}

	public List<FileFolderPath> getDeeperFileFolders(HttpServletRequest req, String tlf, String path) {
		return provider.getDeeperFileFolders(req, tlf, path);
	}

	public List<ExcludedFileHolderFE> getExcludedFileHolders(HttpServletRequest req, String tlf) throws ScfeException {
		return provider.getExcludedFileHolders(req, tlf);
	}

	public String getFolderSummary(HttpServletRequest req, String tlf, String path, boolean itsAFile) {
		return provider.getFolderSummary(req, tlf, path, itsAFile);
	}

	/**
	 * id carries the plugin's friendly name passed in by ScfeServiceImpl; the same holds for
	 * modifyPlugin and restorePlugin.
	 */
	public String getPluginSummary(HttpServletRequest req, String id) {
		return provider.getPluginSummary(req, id);
	}

	public List<FileFolderPath> getRootFolders(HttpServletRequest req) throws ScfeException {
		return provider.getRootFolders(req);
	}

	/**
	 * id carries the top-level folder path that ScfeServiceImpl passes in as tlfPath.
	 */
	public String getSelectionFilter(HttpServletRequest req, String id) throws ScfeException {
		return provider.getSelectionFilter(req,id);
	}


	public List<TLFPath> getTopLevelFolders(HttpServletRequest req) {
		return provider.getTopLevelFolders(req);
	}

	public void modifyExcludedObject(HttpServletRequest req, boolean included, String tlf, String path) throws ScfeException {
		provider.modifyExcludedObject(req, included, tlf, path);
	}

	public String modifyPlugin(HttpServletRequest req, String id) throws ScfeException {
		return provider.modifyPlugin(req, id);
	}

	public void removeExcludedObject(HttpServletRequest req, String tlf, String path) throws ScfeException {
		provider.removeExcludedObject(req, tlf, path);
	}

	public void removeTLF(HttpServletRequest req, boolean removeFromServer, String path) {
		provider.removeTLF(req, removeFromServer, path);
	}

	public String restorePlugin(HttpServletRequest req, String id) throws ScfeException {
		return provider.restorePlugin(req, id);
	}

	public String restorePreviousVersion(HttpServletRequest req, String tlf, String path) {
		return provider.restorePreviousVersion(req, tlf, path);
	}

	public String runBackup(HttpServletRequest req, boolean backup, String tlf, String path, boolean itsAFile) throws ScfeException {
		return provider.runBackup(req, backup, tlf, path, itsAFile);
	}


	public String runBlockDiff(HttpServletRequest req, String tlf, String path) throws ScfeException {
		return provider.runBlockDiff(req, tlf, path);
	}

	public String runFileDiffReport(HttpServletRequest req, String tlf, String path) throws ScfeException {
		return provider.runFileDiffReport(req, tlf, path);
	}

	public void setProvider(SyncClientProvider provider) {
		// The replacement takes effect for all later calls on the shared instance; passing null
		// would make every forwarding method throw NullPointerException.
		this.provider = provider;
	}
	
	public void setSelectionFilter(HttpServletRequest req, String tlfPath, String selFilter) throws ScfeException {
		// The filter text is passed through untouched; any validation is left to the provider.
		provider.setSelectionFilter(req, tlfPath, selFilter);
	}

}
