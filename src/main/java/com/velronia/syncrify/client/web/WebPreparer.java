package com.velronia.syncrify.client.web;

import filesystem.SymlinkCreator;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.BootLoader;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.web.fe.server.EngineSyncClient;
import com.velronia.syncrify.client.web.fe.server.SyncClientAjaxManager;

import app.server.CodedException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

import util.FileUtils;
import utils.TempFileFactory;
import utils.ZipUtils;

import config.AppSettings;
import config.ServerProperties;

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
		// The web root and its config both live under the client's config folder.
		File htdocActual = new File(ClientEnvironment.getInstance().getConfigFolderPath(), HTDOCS);
		File configActual = new File(ClientEnvironment.getInstance().getConfigFolderPath(), CONFIG);

		// If DontSyncWebDocs.txt is present, all preparation is skipped and success is reported,
		// so the installed files stay as they are.
		File dontSyncWebDocs = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "DontSyncWebDocs.txt");
		if (dontSyncWebDocs.exists()) {
			return true;
		}

		// The bundle is read from the classpath root. Without it nothing is prepared and the
		// method returns false.
		InputStream input = this.getClass().getResourceAsStream("/WebDocs.zip");
		if (input == null) {
			LoggingFW.log(40000, this, "Unable to prepare Web files. WebDocs.zip not found");
			return false;
		}

		// Create a temporary file where the WebDocs.zip will be saved. Then
		// extract that zip file to temp directory
		File theFile = TempFileFactory.getInstance().getTempZipFile();
		// The saved zip's existence is the only check that the bundle was written out.
		FileUtils.saveStream(theFile, input);
		if (!theFile.exists()) {
			LoggingFW.log(40000, this, "Unable to extract WebDocs.zip - file not found after extraction.");
			return false;
		}

		// Extract WebDocs to a temp folder
		File tempFolderName = TempFileFactory.getInstance().getTempFolder();
		try {
			// An empty extraction is only logged as a warning. Preparation carries on with
			// whatever the temp folder holds.
			int count = ZipUtils.extractZip(theFile.getAbsolutePath(), tempFolderName.getAbsolutePath());
			if (count == 0) {
				LoggingFW.log(30000, this, "No files were extracted while preparing for web interface");
			}

			// Get older and newer versions of ul.txt
			File fileSource = new File(tempFolderName + FileUtils.FILE_SEPARATOR + CONFIG_CLIENT, "ul.txt");
			File fileActual = new File(configActual, "ul.txt");
			if (fileActual.exists() && fileSource.exists()) {

				// If the older version is not smaller, there is no need to
				// update. Just delete temp files and get out
				try {
					String olderContent = FileUtils.readFile(fileActual);
					String newContent = FileUtils.readFile(fileSource);
					// Files are replaced only when the bundled version is strictly greater. For
					// example, installed 4 against bundled 4 counts as up to date, and only the
					// temp folder is removed.
					if (FileUtils.parseVersion(olderContent.trim(), 0) >= FileUtils.parseVersion(newContent.trim(), 0)) {
						FileUtils.deleteFolder(tempFolderName);
						return true;
					}
				} catch (IOException e) {
					// A read failure is only logged, and the update then goes ahead as if the
					// bundle were newer.
					LoggingFW.log(30000, this, "Unable to check ul.txt. Error: " + e.getMessage());
				}
			}

			SymlinkCreator.getInstance().linkFile(fileSource, fileActual);

			// Copy HTDOCS
			File htdocsSource = new File(tempFolderName, HTDOCS_CLIENT);
			FileUtils.copyFolder(htdocsSource, htdocActual, null, true, 3);

			// Make sure the config folder exists
			if (!configActual.exists()) {
				configActual.mkdirs();
			}

			// * AppConfig.xml
			fileSource = new File(tempFolderName + FileUtils.FILE_SEPARATOR + CONFIG_CLIENT, "AppConfig.xml");
			fileActual = new File(configActual, "AppConfig.xml");
			if (!fileActual.exists()) {
				SymlinkCreator.getInstance().linkFile(fileSource, fileActual);
			}

			// * StaticConfig.xml
			fileSource = new File(tempFolderName + FileUtils.FILE_SEPARATOR + CONFIG_CLIENT, "StaticConfig.xml");
			fileActual = new File(configActual, "StaticConfig.xml");
			if (!fileActual.exists()) {
				SymlinkCreator.getInstance().linkFile(fileSource, fileActual);
			}

			// * WorkerMappings.xml
			fileSource = new File(tempFolderName + FileUtils.FILE_SEPARATOR + CONFIG_CLIENT, "WorkerMappings.xml");
			fileActual = new File(configActual, "WorkerMappings.xml");
			SymlinkCreator.getInstance().linkFile(fileSource, fileActual);

			// * ul.txt
			fileSource = new File(tempFolderName + FileUtils.FILE_SEPARATOR + CONFIG_CLIENT, "ul.txt");
			fileActual = new File(configActual, "ul.txt");
			// Replacing ul.txt records the bundled version for the next comparison.
			SymlinkCreator.getInstance().linkFile(fileSource, fileActual);
			FileUtils.deleteFolder(tempFolderName);
		} catch (CodedException | IOException e) {
			LoggingFW.log(40000, this, "Unable to extract WebDocs.zip from " + theFile + " to " + tempFolderName);
			return false;
		}

		return theFile.exists();

	}

	/**
	 * Starts the web interface: prepares the web root and its config in the client's data folder,
	 * points AppSettings at them, lets the front end work on the profile through the engine and
	 * serves it with BootLoader.justTc (on a random localhost port unless AppConfig.xml sets httpPort).
	 *
	 * @param profileName the profile to show; null for the first one stored on this machine
	 * @return the address of the web interface, or null when it could not be started
	 */
	public String startWebInterface(String profileName) {
		if (!prepare()) {
			return null;
		}
		File dataFolder = new File(ClientEnvironment.getInstance().getConfigFolderPath());
		// These properties are set before AppSettings.reset() so the reset settings can pick up
		// the data and web root paths.
		System.setProperty("sradef.data.path", dataFolder.getAbsolutePath());
		System.setProperty("sradef.web.root", new File(dataFolder, HTDOCS).getAbsolutePath());
		AppSettings.reset();
		File docRoot = new File(AppSettings.getInstance().getWebRootDirectory(true), "webapps/ROOT");
		// The provider is installed before the server starts, so the front end has an engine
		// client from its first request.
		SyncClientAjaxManager.getInstance().setProvider(new EngineSyncClient(profileName, docRoot));
		BootLoader.justTc(new String[0]);
		int port = ServerProperties.getInstance().getInt("httpPort", 0);
		// A httpPort of zero or less means no fixed port. If the random-port property is also
		// missing, the address carries port 0.
		if (port <= 0) {
			port = FileUtils.parseInt(System.getProperty("embedded.tc.random.port"), 0);
		}
		// The interface is served only on the loopback address.
		String url = "http://127.0.0.1:" + port + "/";
		LoggingFW.log(20000, this, "The web interface is at " + url);
		return url;
	}

	/**
	 * The client's web viewer (viewer type 3): starts the web interface, opens it in the desktop's
	 * browser when there is one, and serves it until the process ends.
	 *
	 * @param profileName the profile to show; null for the first one stored on this machine
	 */
	public static void runWebInterface(String profileName) throws InterruptedException {
		String url = new WebPreparer().startWebInterface(profileName);
		if (url == null) {
			// On failure nothing is served and the method returns without blocking.
			LoggingFW.log(50000, WebPreparer.class.getName(), "Unable to start the web interface");
			return;
		}
		System.out.println("Syncrify web interface: " + url);
		try {
			// Without a desktop or browse support, the address is only printed.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			}
		} catch (Exception e) {
			// A browser failure does not stop the server from being served.
			LoggingFW.log(30000, WebPreparer.class.getName(), "Unable to open a browser. " + e.getMessage());
		}
		// Nothing counts this latch down, so the thread waits until it is interrupted or the
		// process ends.
		new CountDownLatch(1).await();
	}
}
