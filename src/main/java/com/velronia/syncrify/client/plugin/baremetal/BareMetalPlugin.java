/*
 * Runs a Windows image backup as a pre/post plugin, then asks the server to rename the dated
 * folder that backup produced. backupProfile drives the flow: it checks the server build, runs the
 * inherited configured script, confirms that fresh .vhd or .vhdx files appeared under
 * WindowsImageBackup, and then calls sendRenameRequest, which finds the folder through
 * findBackupFolderName. createHolder, findBackupFolderName and checkVhdFilesCreated all resolve
 * WindowsImageBackup under getBackupDir, so all three see the folder on the current destination
 * drive. Settings are loaded and saved through BareMetalXmlAdapter, alongside the inherited
 * pre/post settings object.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import protocol.ErrorResponse;
import protocol.RenameRequest;
import protocol.ServerResponse;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.plugin.Plugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import utils.DirectoryUtils;
import util.FileUtils;
import util.RegexFileFilter;

public class BareMetalPlugin extends PrePostPlugin implements Plugin {

	/**
	 * Starts empty and is filled in place by loadConfig, while setSettings swaps in another
	 * instance, so the dialog, getBackupDir and getVersionLabel always read whichever object is
	 * current.
	 */
	private BareMetalSettings bareMetalSettings = new BareMetalSettings();

	// It renames only one folder, or the first among the found ones. 
	private boolean sendRenameRequest(SyncProfile aProfile, BackupListener viewer){
		// Passing true makes the lookup log why no name was found; without a folder there is
		// nothing to rename, so no request is sent and false is returned.
		String newFolderName = findBackupFolderName(true);
		if (newFolderName == null) {
			return false;
		}

		String url = BackupRunner.buildUrl(aProfile.getServerUrl(viewer.getPreferredHostIndex(), true));

		try
		{
			// The request carries the local folder's name with the same dated pattern, the parent
			// folder, a limit of one rename, and the profile's credentials and id.
			RenameRequest operation = new RenameRequest(0, 0L);
			operation.setFolderName(newFolderName);
			operation.setFolderPattern("Backup [\\d]{4}-[\\d]{2}-[\\d]{2} [\\d]{6}");	// Backup YYYY-DD-MM hhmmss		
			operation.setMaxRenames(1);		// Only one folder to rename
			operation.setUserName(aProfile.getUserId());
			operation.setPassword(aProfile.getPassword());
			operation.setParentFolder("WindowsImageBackup");
			operation.setProfileId(aProfile.getProfileId());

			HttpURLConnection connection = BackupRunner.openConnection(url, 60000);
			OutputStream output = connection.getOutputStream();

			// POST will execute here.
			operation.writeTo(output);

			// The response is read only after the whole request has been written; an exception
			// anywhere in this block lands in the catch below, which logs it and yields false.
			InputStream input = connection.getInputStream();
			ServerResponse serverResponse = ServerResponse.read(input);

			try{
				// RENAMED is the only reply counted as success; ERROR logs the server's message,
				// and any other type is logged as unexpected and falls through to false.
				if ( serverResponse.getType() == ServerResponse.ERROR){
					LoggingFW.log(40000, this, ((ErrorResponse) serverResponse).getErrorMessage());
					return false;
				}				
				if ( serverResponse.getType() == ServerResponse.RENAMED){
					return true;
				}
				
				LoggingFW.log(40000, this, "Server responded unexpectedly for protocol " + operation.getProtocol());
			}finally{
				output.close();
				input.close();
			}
			return false;
		}catch (Exception e){
			LoggingFW.log(40000, this, "Unable to send rename request to server. " +  e.getMessage());
			return false;
		}
	}

	@Override
	public BackupHolder createHolder() {
		File vDir = new File(getBackupDir(), "WindowsImageBackup");

		// The holder covers the same WindowsImageBackup folder that checkVhdFilesCreated and
		// findBackupFolderName inspect.
		BackupHolder oneHolder = new BackupHolder(vDir.getAbsolutePath(), "WindowsImageBackup", getExtraInfo());

		oneHolder.setFolderBackup(true);
		oneHolder.setSyncContents(true);

		return oneHolder;
	}

	// The name of the backup folder depends on the time of backup, so look for
	// a folder matching the pattern inside WindowsImageBackup.
	private String findBackupFolderName(boolean expected){
		// The expected flag only decides whether a missing root or a missing match is logged;
		// several matches are logged as a warning either way. Example: two matching folders give
		// one warning listing both names, and the first name in the list is returned.
		File backupRoot = new File(getBackupDir(), "WindowsImageBackup");

		if (!backupRoot.exists()) {
			if (expected) {
				LoggingFW.log(40000, this, backupRoot.getAbsolutePath() + " not found on disk");
			}
			return null;
		}		
		String regPattern = "Backup [\\d]{4}-[\\d]{2}-[\\d]{2} [\\d]{6}";	// Backup YYYY-DD-MM hhmmss
		List<String> names = DirectoryUtils.findNames(backupRoot, FileUtils.TYPE_DIRECTORY, regPattern);

		if (names == null || names.size() == 0) {
			if (expected) {
				LoggingFW.log(40000, this, "Backup YYYY-DD-MM hhmmss folder not found in the backup");
			}
			return null;
		}

		if (names.size() != 1) {
			LoggingFW.log(30000, this, "More than one backup folder found matching Backup YYYY-DD-MM hhmmss. Will use the first one. Names are: " + FileUtils.join(names, ","));
		}

		return names.get(0);
	}

	public BareMetalSettings getBareMetalSettings() {
		return bareMetalSettings;
	}

	@Override
	public File getBackupDir() {
		// A fresh File is built from the current destination drive on each call, so a drive chosen
		// in the dialog takes effect at once.
		return new File(bareMetalSettings.getDestinationDrive());
	}

	@Override
	public String getLabel() {
		return settings.getFriendlyName();
	}

	@Override
	public int getPluginId() {
		return 5;
	}

	@Override
	public String getDescription() {
		return "Bare Metal";
	}

	@Override
	public String getVersionLabel(boolean includeHeader) {
		// includeHeader picks between the two bundled templates; a missing resource gives an empty
		// label rather than an exception.
		InputStream input = getClass().getResourceAsStream(includeHeader ? "QuickInfoBareMetal.htm" :  "QuickInfoBareMetalNH.htm");
		if (input == null) {
			LoggingFW.log(40000, this, "Unable to read QuickInfoExchange.htm from JAR");
			return "";
		}	else {
			String template = FileUtils.readStream(input);
			Hashtable<String, String> keywords= new Hashtable<String, String>();

			keywords.put("PluginType", getDescription());
			keywords.put("lblFriendlyName", LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME")) ;
			keywords.put("lblSourceDrive",  LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_SOURCE")) ;
			keywords.put("lblTargetDrive",  LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_DESTINATION")) ;
			
			keywords.put("txtFriendlyName",  getSettings().getFriendlyName());
			keywords.put("txtSourceDrive",  getBareMetalSettings().getSourceDrive());
			keywords.put("txtTargetDrive",  getBareMetalSettings().getDestinationDrive() + "");

			return FileUtils.replaceKeywords(template, keywords, "##");
		}
	}

	// Delegated to BareMetalXmlAdapter
	@Override
	public boolean loadConfig(Document document, Node child) {
		// loadConfig and saveConfig both always return true; the adapter handles the pre/post
		// fields and the two drives in one pass.
		BareMetalXmlAdapter adapter = new BareMetalXmlAdapter();
		adapter.readSettings(document, child, bareMetalSettings,	settings);
		return true;
	}

	@Override
	public boolean saveConfig(Document document, Node child) {
		BareMetalXmlAdapter adapter = new BareMetalXmlAdapter();
		adapter.writeSettings(document, child, bareMetalSettings,	settings);
		return true;
	}

	/**
	 * Replaces the settings object rather than copying into it, so another holder of the old
	 * object no longer affects this plugin.
	 */
	public void setSettings(BareMetalSettings baremParams) {
		bareMetalSettings = baremParams;
	}

	@Override
	public boolean backupProfile(SyncProfile aProfile, int direction, StringBuffer errorMessage, BackupListener viewer, int buildNumberOnServer){		
		
		// Servers below build 842 are refused before anything runs: build 841 returns false, while
		// 842 proceeds.
		if (buildNumberOnServer < 842){
			LoggingFW.log(40000, this, "The server's build number must be greater than 842 in order for BareMetal backups.");
			return false;
		}
		
		LoggingFW.log(20000, this, "setupPlugin called for BareMetal. Direction = " + direction);

		// Work happens only for direction 0; any other direction returns true without running the
		// script.
		if (direction == 0){
			// The start time is taken before the script runs, so checkVhdFilesCreated counts only
			// image files modified during this run and not ones left by earlier backups.
			long startTime = System.currentTimeMillis();
			boolean exitCodeWasSuccessfull = runConfiguredScript(errorMessage, viewer);
			if (!exitCodeWasSuccessfull){
				return false;
			}
			
			boolean answer = checkVhdFilesCreated(startTime, errorMessage);
			if (answer){
				// The rename runs only after fresh image files were found; if it fails, a note is
				// appended to errorMessage as well as returning false.
				answer = sendRenameRequest(aProfile, viewer);
				if (!answer){
					errorMessage.append("Unable to rename files on destination. ");
				}
				return answer;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public boolean runRestore(int direction, Plugin.ExecutionStatus tds, StringBuffer errorMessage, BackupListener viewer, int serversBuildNumber) {	
		// Restores need no work here: this only logs the direction and status and always reports
		// success.
		LoggingFW.log(20000, this, "tearPlugin called for BareMetal backup. Direction = " + direction + " - " + tds.name());
		return true;
	}
	
	private boolean checkVhdFilesCreated(long startTime, StringBuffer errorMessage){
		// Files with either extension count, but only if they were modified since startTime; zero
		// matches appends the localized ERROR_BAREMETAL_BACKUP text to errorMessage.
		RegexFileFilter filter = new RegexFileFilter();
		filter.addExtension(".vhd");
		filter.addExtension(".vhdx");
		filter.setModifiedSince(startTime);	// Only files modified since the backup started
		filter.setCheckModified(true);
		filter.setScanMode(FileUtils.TYPE_ANY);

		File backupRoot = new File(getBackupDir(), "WindowsImageBackup");
		long totalVhd = DirectoryUtils.countMatching(backupRoot, true, filter);
		if (totalVhd > 0){
			return true;
		}
		
		
		String exchangeError = LocalizedManager.getInstance().getMessage("ERROR_BAREMETAL_BACKUP");
		errorMessage.append(exchangeError);
		return false;
	}

}
