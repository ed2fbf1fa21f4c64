package com.velronia.syncrify.client.web;

import filesystem.SymlinkCreator;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;

import app.server.CodedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import utils.FileUtils;
import utils.ReportSettings;
import utils.TempFileFactory;
import utils.ZipUtils;

/**
 * The WebPreparer class prepares the folders and files required for the web
 * interface. It extracts the bundled WebDocs.zip and copies its htdocs and
 * config contents into place.
 */
public class WebPreparer {
	private static final String HTDOCS_CLIENT = "htdocs-client";
	private static final String CONFIG_CLIENT = "config-c-stock";
	private static final String HTDOCS = "htdocs";
	private static final String CONFIG = "config";

	/**
	 * Prepares for the interaction with web interface.
	 *
	 * @return true or false based on whether or not the preparation was
	 *         successful
	 */
	public boolean prepare() {
		File htdocActual = new File(ClientEnvironment.getInstance().getConfigFolderPath(), HTDOCS);
		File configActual = new File(ClientEnvironment.getInstance().getConfigFolderPath(), CONFIG);

		File dontSyncWebDocs = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "DontSyncWebDocs.txt");
		if (dontSyncWebDocs.exists()) {
			return true;
		}

		InputStream input = this.getClass().getResourceAsStream("/WebDocs.zip");
		if (input == null) {
			LoggingFW.log(40000, this, "Unable to prepare Web files. WebDocs.zip not found");
			return false;
		}

		// Create a temporary file where the WebDocs.zip will be saved. Then
		// extract that zip file to temp directory
		File theFile = TempFileFactory.getInstance().getTempZipFile();
		FileUtils.saveStream(theFile, input);
		if (!theFile.exists()) {
			LoggingFW.log(40000, this, "Unable to extract WebDocs.zip - file not found after extraction.");
			return false;
		}

		// Extract WebDocs to a temp folder
		File tempFolderName = TempFileFactory.getInstance().getTempFolder();
		try {
			int count = ZipUtils.extractZip(theFile.getAbsolutePath(), tempFolderName.getAbsolutePath());
			if (count == 0) {
				LoggingFW.log(30000, this, "No files were extracted while preparing for web interface");
			}

			// Get older and newer versions of ul.txt
			File fileSource = new File(tempFolderName + FileUtils.SEPARATOR + CONFIG_CLIENT, "ul.txt");
			File fileActual = new File(configActual, "ul.txt");
			if (fileActual.exists() && fileSource.exists()) {

				// If the older version is not smaller, there is no need to
				// update. Just delete temp files and get out
				try {
					String olderContent = FileUtils.readFile(fileActual);
					String newContent = FileUtils.readFile(fileSource);
					if (FileUtils.parseVersion(olderContent.trim(), 0) >= FileUtils.parseVersion(newContent.trim(), 0)) {
						ReportSettings.deleteFolder(tempFolderName);
						return true;
					}
				} catch (IOException e) {
					LoggingFW.log(30000, this, "Unable to check ul.txt. Error: " + e.getMessage());
				}
			}

			SymlinkCreator.getInstance().linkFile(fileSource, fileActual);

			// Copy HTDOCS
			File htdocsSource = new File(tempFolderName, HTDOCS_CLIENT);
			ReportSettings.copyFolder(htdocsSource, htdocActual, null);

			// Make sure the config folder exists
			if (!configActual.exists()) {
				configActual.mkdirs();
			}

			// * AppConfig.xml
			fileSource = new File(tempFolderName + FileUtils.SEPARATOR + CONFIG_CLIENT, "AppConfig.xml");
			fileActual = new File(configActual, "AppConfig.xml");
			if (!fileActual.exists()) {
				SymlinkCreator.getInstance().linkFile(fileSource, fileActual);
			}

			// * StaticConfig.xml
			fileSource = new File(tempFolderName + FileUtils.SEPARATOR + CONFIG_CLIENT, "StaticConfig.xml");
			fileActual = new File(configActual, "StaticConfig.xml");
			if (!fileActual.exists()) {
				SymlinkCreator.getInstance().linkFile(fileSource, fileActual);
			}

			// * WorkerMappings.xml
			fileSource = new File(tempFolderName + FileUtils.SEPARATOR + CONFIG_CLIENT, "WorkerMappings.xml");
			fileActual = new File(configActual, "WorkerMappings.xml");
			SymlinkCreator.getInstance().linkFile(fileSource, fileActual);

			// * ul.txt
			fileSource = new File(tempFolderName + FileUtils.SEPARATOR + CONFIG_CLIENT, "ul.txt");
			fileActual = new File(configActual, "ul.txt");
			SymlinkCreator.getInstance().linkFile(fileSource, fileActual);
			ReportSettings.deleteFolder(tempFolderName);
		} catch (CodedException e) {
			LoggingFW.log(40000, this, "Unable to extract WebDocs.zip from " + theFile + " to " + tempFolderName);
			return false;
		}

		return theFile.exists();

	}
}
