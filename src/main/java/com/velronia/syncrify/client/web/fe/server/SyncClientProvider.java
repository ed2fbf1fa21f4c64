/*
 * Declares the operations the web front end's server side runs against the sync client. They cover
 * listing and exploring top-level folders, editing exclusions, selection filters and plug-ins,
 * running backups, restores and diff reports, and deleting the profile. Every method takes the
 * current HttpServletRequest first, and most then take a top-level folder string and a path inside
 * it. Results come back as status strings or as lists of the shared FileFolderPath, TLFPath,
 * ExcludedFileHolderFE and ScfeConfigHolder types.
 */
package com.velronia.syncrify.client.web.fe.server;

import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface SyncClientProvider {

	public String addPlugin(HttpServletRequest req, int index);
	public boolean addTopLevelFolder(HttpServletRequest req, String tlf) throws ScfeException;
	public String deleteCurrentProfile(HttpServletRequest req) throws ScfeException;
	public void explore(HttpServletRequest req, String tlf, String path) throws ScfeException;
	
	public ScfeConfigHolder getConfig(HttpServletRequest req);
	/**
	 * Unlike getRootFolders, this declares no checked exception, so an implementation cannot
	 * report a failure here through ScfeException.
	 */
	public List<FileFolderPath> getDeeperFileFolders(HttpServletRequest req, String tlf, String pathToParent);

	public List<ExcludedFileHolderFE> getExcludedFileHolders(HttpServletRequest req, String tlf) throws ScfeException;
	public String getFolderSummary(HttpServletRequest req, String tlf, String path, boolean isFile);
	public String getPluginSummary(HttpServletRequest req, String tlf);
	
	public List<FileFolderPath> getRootFolders(HttpServletRequest req)  throws ScfeException;
	/**
	 * Takes the top-level folder path as tlfPath and pairs with setSelectionFilter, which passes
	 * the replacement filter string in the same form.
	 */
	public String getSelectionFilter(HttpServletRequest req, String tlfPath) throws ScfeException;
	public List<TLFPath> getTopLevelFolders(HttpServletRequest req);
	public void modifyExcludedObject(HttpServletRequest req, boolean included, String tlf, String path) throws ScfeException;
	
	public String modifyPlugin(HttpServletRequest req, String plugin) throws ScfeException;
	
	public void removeExcludedObject(HttpServletRequest req, String tlf, String path) throws ScfeException;
	
	public void removeTLF(HttpServletRequest req, boolean deleteFromServer, String tlf);
	public String restorePlugin(HttpServletRequest req, String plugin) throws ScfeException;
	public String restorePreviousVersion(HttpServletRequest req, String tlf, String path);
	/**
	 * Declares ScfeException, and EC_UNABLE_TO_RUN_BACKUP is among the error codes that class
	 * defines.
	 */
	public String runBackup(HttpServletRequest req,
			boolean isBackup,
			String tlf,
			String path,
			boolean isFile) throws ScfeException;
	
	public String runBlockDiff(HttpServletRequest req, String tlf, String path) throws ScfeException;
	public String runFileDiffReport(HttpServletRequest req, String tlf, String path) throws ScfeException;
	public void setSelectionFilter(HttpServletRequest req, String tlfPath, String newFilter) throws ScfeException;

}
