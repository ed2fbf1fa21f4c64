package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.api.StatusViewer;
import com.velronia.syncrify.client.plugin.Plugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a profile: the plugins before the transfer, then for each enabled top-level
 * folder a walk that compares every file with the server's listing and, by the
 * profile's direction (0 backup, 1 two-way, 2 restore), uploads, downloads or deletes
 * it on the server; then the plugins after the transfer, the log and the report.
 */
public class BackupRunner {
	private final BackupListener listener;
	private SyncProfile profile;
	private String serverUrl;
	private String serverFilter;
	private PrintWriter log;
	private int errors;
	private int processed;
	private int succeeded;

	public BackupRunner(BackupListener listener) {
		this.listener = listener;
	}

	/** The address of the server's binary protocol. */
	public static String buildUrl(String serverAddress) {
		return new ClientUtils().buildServiceUrl(serverAddress, "sync");
	}

	/** A POST connection for one binary request; the body is sent in chunks. */
	public static HttpURLConnection openConnection(String url, int timeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		// Chunked streaming sends the body in 64 KiB pieces without buffering it all or needing a
		// Content-Length.
		connection.setChunkedStreamingMode(65536);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		return connection;
	}

	/**
	 * Runs the profile.
	 * @param selectedFileOrFolder only this file or folder, when not null
	 * @param topLevelFolder the top-level folder of the selected file or folder
	 * @param asynchronous true to run in a thread of its own and return at once
	 * @param scheduled true when a schedule started the run (not used)
	 */
	public void run(final SyncProfile theProfile, final File selectedFileOrFolder, final File topLevelFolder, boolean asynchronous, final boolean scheduled) {
		if (asynchronous) {
			// The caller returns at once; completion reaches it only through the listener.
			Thread t = new Thread(() -> execute(theProfile, selectedFileOrFolder, topLevelFolder), "BackupRunner-" + theProfile.getProfileName());
			t.start();
			return;
		}
		execute(theProfile, selectedFileOrFolder, topLevelFolder);
	}

	private void execute(SyncProfile theProfile, File selected, File topLevelFolder) {
		long start = System.currentTimeMillis();
		this.profile = theProfile;
		this.serverUrl = theProfile.getServerUrl(listener.getPreferredHostIndex(), true);
		int direction = theProfile.getDirection();
		LoggingFW.log(20000, this, "Running profile " + theProfile.getProfileName() + ", direction " + direction);
		listener.incrementThreadCount();
		// The status stays -1 unless the run reaches its end. An early return (rejected
		// credentials) or an exception reports failure.
		int status = -1;
		try {
			openLog();
			ClientUtils utils = new ClientUtils();
			ClientUtils.VerificationResult verification = utils.verifyCredentials(serverUrl, theProfile.getUserId(), theProfile.getPassword());
			// A non-null result means the server refused the credentials. The finally block still
			// closes the log and reports.
			if (verification != null) {
				error(verification.errorMessage);
				return;
			}
			serverFilter = utils.fetchFilterHolder(serverUrl, theProfile.getUserId(), theProfile.getPassword(), theProfile.getProfileId()).selectionFilter;
			int build = utils.fetchBuildNumber(serverUrl, theProfile.getUserId(), theProfile.getPassword());
			List<BackupHolder> pluginHolders = new ArrayList<>();
			boolean pluginsOk = true;
			for (Plugin plugin : theProfile.getPlugins()) {
				if (!plugin.isEnabled()) {
					continue;
				}
				StringBuffer errorBuffer = new StringBuffer();
				if (plugin.backupProfile(theProfile, direction, errorBuffer, listener, build)) {
					BackupHolder pluginHolder = plugin.createHolder();
					if (pluginHolder != null) {
						pluginHolders.add(pluginHolder);
					}
				} else {
					pluginsOk = false;
					error(plugin.getLabel() + ": " + errorBuffer);
				}
			}
			// Plugin holders join the profile's list only for this run. The finally block removes
			// them even if the transfer throws.
			theProfile.getIncludedObjects().addAll(pluginHolders);
			try {
				// A failed plugin skips the transfer, but the after-transfer plugins still run,
				// with TDS_FAILURE.
				if (pluginsOk) {
					transfer(selected, topLevelFolder, direction);
				}
			} finally {
				theProfile.getIncludedObjects().removeAll(pluginHolders);
			}
			Plugin.ExecutionStatus outcome = !pluginsOk ? Plugin.ExecutionStatus.TDS_FAILURE : errors > 0 ? Plugin.ExecutionStatus.TDS_SUCCESS_WITH_ERRORS : Plugin.ExecutionStatus.TDS_SUCCESS;
			for (Plugin plugin : theProfile.getPlugins()) {
				StringBuffer errorBuffer = new StringBuffer();
				if (plugin.isEnabled() && !plugin.runRestore(direction, outcome, errorBuffer, listener, build)) {
					error(plugin.getLabel() + ": " + errorBuffer);
				}
			}
			// -1 when a plugin failed, otherwise the error count (0 is success). Errors from the
			// after-transfer plugins count too.
			status = pluginsOk ? errors : -1;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Profile " + theProfile.getProfileName() + " failed. " + e.getMessage(), e);
			error(e.getMessage());
		} finally {
			// Runs on every exit. If the log could not be opened, logFile is null: the mail body
			// falls back to the status, and restoreCompleted gets null.
			long elapsed = System.currentTimeMillis() - start;
			if (log != null) {
				log.println("Finished with status " + status + " in " + elapsed + " ms. Files: " + processed + ", errors: " + errors);
				log.close();
			}
			listener.decrementThreadCount();
			sendReport(status);
			// A restore gets restoreCompleted before backupCompleted; every run gets
			// backupCompleted.
			if (direction == 2) {
				listener.restoreCompleted(processed, succeeded, elapsed, logFile);
			}
			listener.backupCompleted(status, elapsed, 0, profile.isEmailEnabled() ? 1 : 0, "", false);
		}
	}

	private File logFile;

	private void openLog() throws IOException {
		File folder = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "logs");
		folder.mkdirs();
		// The timestamp in the name gives each run its own log file.
		logFile = new File(folder, profile.getProfileName() + "_" + System.currentTimeMillis() + ".log");
		log = new PrintWriter(new FileWriter(logFile));
		listener.setLogFile(logFile);
	}

	private void error(String message) {
		errors++;
		listener.displayError(message);
		if (log != null) {
			log.println("ERROR " + message);
		}
	}

	private void transfer(File selected, File topLevelFolder, int direction) {
		// Looping over a copy keeps the list and its size fixed during the walk; the size is also
		// the percent denominator.
		List<BackupHolder> holders = new ArrayList<>(profile.getIncludedObjects());
		for (int i = 0; i < holders.size(); i++) {
			BackupHolder holder = holders.get(i);
			File root = new File(holder.getClientPath());
			// In a restore, the missing folder of an enabled holder is created first. A name with
			// a dot is taken as a file and not created.
			if (direction == 2 && holder.isEnabled() && !root.exists() && !root.getName().contains(".")) {
				root.mkdirs();
			}
			// A restore skips disabled holders, and the other directions ask isSkipped.
			// topLevelFolder limits the run to its own holder. A selected file must lie inside the
			// holder.
			if ((direction == 2 ? !holder.isEnabled() : profile.isSkipped(holder)) || (topLevelFolder != null && profile.findHolder(topLevelFolder.getAbsolutePath(), root) != holder)
					|| (selected != null && holder.getRelativePath(selected) == null)) {
				continue;
			}
			listener.updateCurrentlyRunningBackupIndex(i);
			File start = selected != null ? selected : root;
			if (aborted(direction)) {
				return;
			}
			try {
				// A selected file is walked from its parent folder with only its name; a folder is
				// walked whole.
				walk(holder, start.isDirectory() ? start : start.getParentFile(), start.isDirectory() ? null : start.getName(), direction);
			} catch (IOException e) {
				error("Unable to process " + start + ". " + e.getMessage());
			}
			// Integer percent: with 3 holders, the first gives 33.
			listener.updatePercentComplete((i + 1) * 100 / holders.size());
		}
	}

	private boolean aborted(int direction) {
		return direction == 2 ? listener.isRestoreAborted() : listener.isBackupAborted();
	}

	private void walk(BackupHolder holder, File folder, String onlyName, int direction) throws IOException {
		for (Map.Entry<String, long[]> e : profile.compareFolder(holder, folder, onlyName, listener.getPreferredHostIndex()).entrySet()) {
			if (aborted(direction)) {
				return;
			}
			File file = new File(folder, e.getKey());
			long[] info = e.getValue();
			// A name missing locally is a folder when the server's info[2] is 1.
			boolean isDir = file.exists() ? file.isDirectory() : info[2] == 1;
			if (profile.isFilteredOut(holder.getClientPath(), file, isDir, serverFilter)) {
				continue;
			}
			if (isDir) {
				if (holder.isRecursive()) {
					// A missing folder is created locally in a restore, or two-way when server
					// deletes are off. Subfolders are walked only for recursive holders.
					if (!file.exists() && (direction == 2 || (direction == 1 && !profile.isDeleteFilesFromServer()))) {
						file.mkdirs();
					}
					walk(holder, file, null, direction);
				}
				continue;
			}
			process(new ServerFile(profile, holder, file), SyncProfile.toStatus(file, info).getStatus(), direction);
		}
	}

	/** Acts on one file by its state and the direction. */
	private void process(ServerFile serverFile, int state, int direction) {
		ClientThrottler.getInstance().throttle();
		File file = serverFile.getLocalFile();
		int action;
		// Action 0 means nothing to do. A backup uploads new and changed files, even when the
		// server copy is newer. A restore only downloads and leaves newer local files. Two-way
		// lets the newer side win. A file missing locally is deleted from the server only when
		// deletes are on; a restore never deletes.
		switch (state) {
		case FileStatusHolder.FS_FILE_MATCHED:
			action = StatusViewer.ACTION_NO_CHANGE;
			break;
		case FileStatusHolder.FS_NEW_ON_CLIENT:
			action = direction == 2 ? 0 : StatusViewer.ACTION_DOES_NOT_EXIST_ON_SERVER;
			break;
		case FileStatusHolder.FS_NOT_FOUND_ON_CLIENT:
			action = profile.isDeleteFilesFromServer() && direction != 2 ? StatusViewer.ACTION_DELETED_FROM_SERVER : direction == 0 ? 0 : StatusViewer.ACTION_DOWNLOAD_TO_CLIENT;
			break;
		case FileStatusHolder.FS_NEWER_ON_SERVER:
			action = direction == 0 ? StatusViewer.ACTION_MODIFIED : StatusViewer.ACTION_DOWNLOAD_TO_CLIENT;
			break;
		case FileStatusHolder.FS_NEWER_ON_CLIENT:
			action = direction == 2 ? StatusViewer.ACTION_NO_CHANGE : StatusViewer.ACTION_MODIFIED;
			break;
		default:
			action = direction == 2 ? StatusViewer.ACTION_DOWNLOAD_TO_CLIENT : StatusViewer.ACTION_MODIFIED;
			break;
		}
		// When server-to-client is disabled, downloads are skipped entirely and not counted as
		// processed.
		if (action == 0 || (action == StatusViewer.ACTION_DOWNLOAD_TO_CLIENT && ReportSettings.getInstance().isDisableServerToClient())) {
			return;
		}
		processed++;
		long bytes = 0;
		try {
			if (action == StatusViewer.ACTION_DOES_NOT_EXIST_ON_SERVER || action == StatusViewer.ACTION_MODIFIED) {
				serverFile.upload();
				// Counts the local length once the upload returns.
				bytes = file.length();
			} else if (action == StatusViewer.ACTION_DOWNLOAD_TO_CLIENT) {
				bytes = serverFile.download(file);
			} else if (action == StatusViewer.ACTION_DELETED_FROM_SERVER) {
				serverFile.delete();
			}
			succeeded++;
			if (log != null) {
				log.println(action + " " + file.getAbsolutePath() + " " + bytes);
			}
			listener.fileProcessed(file.getAbsolutePath(), action, bytes);
		} catch (IOException e) {
			error("Unable to process " + file.getAbsolutePath() + ". " + e.getMessage());
			// Action -1 tells the listener this file failed.
			listener.fileProcessed(file.getAbsolutePath(), -1, 0);
		}
	}

	/** Mails the outcome through the server when the profile asks for it. */
	private void sendReport(int status) {
		if (!profile.isEmailEnabled() || serverUrl == null) {
			return;
		}
		EmailSubjectBuilder subjects = new EmailSubjectBuilder();
		String subject = status < 0 ? subjects.getFailureSubject(profile) : status == 0 ? subjects.getSuccessSubject(profile) : subjects.getSuccessWithErrorsSubject(profile);
		String body;
		try {
			// The mail body is the run's log; if it cannot be read, just the status.
			body = new String(java.nio.file.Files.readAllBytes(logFile.toPath()), "UTF-8");
		} catch (Exception e) {
			body = "Status " + status;
		}
		ClientUtils utils = new ClientUtils();
		utils.sendMail(utils.buildServiceUrl(serverUrl, "usps"), profile.getUserId(), profile.getPassword(), "the_admin", subject, body, false, false);
	}
}
