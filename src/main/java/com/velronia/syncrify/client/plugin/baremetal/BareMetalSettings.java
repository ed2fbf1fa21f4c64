/*
 * Holds the chosen source and destination drives and turns them into a runnable command script.
 * createScriptFile derives a script name for each drive pair and reuses that script if it already
 * exists. Otherwise it ensures the template exists through downloadTemplate, fills in the drive
 * letters and the critical-volume switch, and writes the result. The template and the generated
 * scripts both live in the BareMetalScripts folder under the client's config folder, which
 * getScriptsDirectory creates when missing.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.FileDownloader;
import app.server.CodedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import util.FileUtils;

public class BareMetalSettings {

	private String sourceDrive;
	private String destinationDrive;
	
	public String getSourceDrive() {
		return sourceDrive;
	}

	public void setSourceDrive(String sourceDrive) {
		this.sourceDrive = sourceDrive;
	}

	public String getDestinationDrive() {
		return destinationDrive;
	}

	public void setDestinationDrive(String destinationDrive) {
		this.destinationDrive = destinationDrive;
	}

	public String getScriptsDirectory(){
		File libraryPath = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "BareMetalScripts");
		if (!libraryPath.exists()){
			libraryPath.mkdirs();
		}
		return libraryPath.getAbsolutePath();
	}

	private File getTemplateFile(){
		return new File(getScriptsDirectory(), "BareMetalBackup.txt");
	}
	
	public File createScriptFile() throws CodedException {
		if (sourceDrive == null || sourceDrive.isEmpty() || destinationDrive == null || destinationDrive.isEmpty()){
			throw new CodedException("Cannot get actual script path if source or destination drive is not set.");
		}

		// Only the first character of each drive is used: source C:\ and destination E:\ give
		// BareMetal_C2E.cmd. An existing script for that pair is returned untouched, so later
		// template changes do not reach it.
		String finalFileName = new StringBuilder()				
				.append("BareMetal_")
				.append(sourceDrive.charAt(0))
				.append("2")
				.append(destinationDrive.charAt(0))
				.append(".cmd")
				.toString();
		
		File realScriptFile = new File(getScriptsDirectory(), finalFileName);
		if (realScriptFile.exists()){		// No need to process again
			return realScriptFile;
		}
		
		if (!downloadTemplate()){
			throw new CodedException("Unable to download script file for bare-metal backup");
		}

		String contents = null;
		try{
			contents = FileUtils.readFile(getTemplateFile());
		}catch (IOException e){
			throw new CodedException("Unable to read template file for bare-metal backup");
			
		}
		
		// Both drives need at least two characters here; the first two, such as C:, are what the
		// template receives.
		String sourceDriveLetterWithColon = sourceDrive.substring(0, 2);
		Hashtable<String, String> valuePairs = new Hashtable<String, String>();
		
		valuePairs.put("BackupTargetDriveLetter", destinationDrive.substring(0, 2));
		valuePairs.put("SourceDriveLetterWithColon", sourceDriveLetterWithColon);
		// The -allCritical switch is left out when the source is not the system drive.
		String systemDrive = System.getenv("SystemDrive");
		// Example: SystemDrive C: with source D:\ yields a blank switch, while source C:\, or an
		// unset or shorter SystemDrive, yields -allCritical.
		if (systemDrive != null && systemDrive.length() >= 2 && !systemDrive.startsWith(sourceDriveLetterWithColon)){
			valuePairs.put("IsCritical", " ");
		}else{
			valuePairs.put("IsCritical", "-allCritical");
		}
		
		String actualScript = FileUtils.replaceKeywords(contents, valuePairs);
		FileUtils.writeFile(realScriptFile, actualScript);
		return realScriptFile;
	}
	
	/**
	 * A template already on disk is used first, then the copy bundled beside this class, and only
	 * then a download. After a download, success also requires the file to exist.
	 */
	private boolean downloadTemplate(){
		File scriptPath = getTemplateFile();
		
		// skip if it already exists.
		if (scriptPath.exists()){
			return true;
		}
		
		InputStream shipped = getClass().getResourceAsStream("BareMetalBackup.txt");
		if (shipped != null && FileUtils.saveStream(scriptPath, shipped)) {
			return true;
		}

		FileDownloader poster = new FileDownloader();
		String serverUrl = "https://downloads.example/files/BareMetalBackup.txt";
		
		try {
			if ( poster.download(scriptPath, serverUrl)){
				return scriptPath.exists();
			}else{
				LoggingFW.log(40000, this, "Unable to download script for BareMetal backup. ");
				return false;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to download script for BareMetal backup. " + e.getMessage());
			return false;
		}
		
	}
}
