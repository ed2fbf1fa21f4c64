package com.velronia.syncrify.client.web.fe.server;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.FileDiffReportView;
import com.velronia.syncrify.client.FileDiffReporter;
import com.velronia.syncrify.client.LangResources;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ServerFile;
import com.velronia.syncrify.client.SyncPathEntry;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.plugin.Plugin;
import com.velronia.syncrify.client.plugin.PluginFactory;
import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;
import com.velronia.syncrify.util.ServerVersionInfo;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import util.FileUtils;

/**
 * The {@link SyncClientProvider} of the Syncrify client: the web front end edits a stored
 * {@link SyncProfile} (its top-level folders, exclusions, selection filters and plugins) and runs
 * its jobs through the engine. Each change is saved at once. Job results are written into the
 * web root (BackupStatus.txt, FileDiffReport.html), which the pages it returns show.
 */
public class EngineSyncClient implements SyncClientProvider {
	static final String STATUS_PAGE = "BackupStatus.html";
	static final String STATUS_FILE = "BackupStatus.txt";
	static final String REPORT_PAGE = "FileDiffReport.html";
	static final String HOME_PAGE = "index.html";
	/**
	 * Message keys whose localized texts getConfig hands to the front end as menu labels.
	 */
	static final String[] LABEL_KEYS = { "BTN_ADD_SCHED", "BTN_BACKUP", "BTN_CANCEL", "BTN_CLOSE", "BTN_MODIFY_SCHED", "BTN_NO", "BTN_OK",
			"BTN_RESTORE", "BTN_YES", "LBL_CONFIRM", "LBL_EXCLUDED_FILES_FOLDERS", "LBL_FILE_FOLDER_NAME", "LBL_QUESTION", "MENU_EXPLORE",
			"MENU_PLUGINS", "PPM_ADD_FILE_FOLDER", "PPM_BLOCK_DIFF", "PPM_DELETE_PROFILE", "PPM_FILE_DIFF_REPORT", "PPM_NEW",
			"PPM_REMOVE_SELECTED_ENTRY", "PPM_RESTORE_PREVIOUS_VERSION", "PPM_RESTORE_SELECTED_FILE",
			"PPM_RESTORE_SELECTED_FOLDER", "PPM_RESTORE_SELECTED_PLUGIN", "PPM_RUN_BACKUP", "PPM_SELECTION_FILTER",
			"PROMPT_DELETE_FROM_SERVER", "PROMPT_SEL_FILTER" };
	/** The StatusViewer.ACTION_* codes as the status page shows them */
	static final String[] ACTIONS = { "", "no change", "modified", "new on the server", "deleted from the server", "downloaded" };
	/** Plugin ids of PluginFactory, in the order of the "New plugin" menu */
	static final int[] PLUGIN_IDS = { 1, 2, 3, 4, 5 };

	private final String profileName;
	private final File docRoot;
	/**
	 * The single job thread startJob allows at a time. It is volatile because
	 * restorePreviousVersion reads it outside the lock.
	 */
	private volatile Thread runningJob;

	/**
	 * @param profileName the profile to edit; null for the first profile stored on this machine
	 * @param docRoot the folder the web pages are served from (webapps/ROOT)
	 */
	public EngineSyncClient(String profileName, File docRoot) {
		this.profileName = profileName;
		this.docRoot = docRoot;
	}

	//-------------------------------------------------------------------------
	// The profile
	//-------------------------------------------------------------------------

	SyncProfile loadProfile() throws ScfeException {
		// Every call returns a new SyncProfile instance, so each method below changes its own copy
		// and must save it.
		String name = profileName;
		// With no name, the first name listLocalProfiles returns is used. An empty list is
		// reported as an invalid session.
		if (name == null) {
			List<String> names = SyncProfile.listLocalProfiles();
			if (names.isEmpty())
				throw new ScfeException("No profile is stored on this machine", ScfeException.EC_INVALID_SESSION);
			name = names.get(0);
		}
		if (!SyncProfile.isLocalProfile(name))
			throw new ScfeException("Profile " + name + " not found", ScfeException.EC_INVALID_SESSION);
		return new SyncProfile(name);
	}

	private void save(SyncProfile profile) throws ScfeException {
		if (!profile.save())
			throw new ScfeException("Unable to save profile " + profile.getProfileName(), ScfeException.EC_INVALID_INPUT);
	}

	private BackupHolder findTlf(SyncProfile profile, String tlf) throws ScfeException {
		// A null tlf is rejected like an unknown one, without calling findHolder.
		BackupHolder holder = tlf == null ? null : profile.findHolder(tlf, new File(tlf));
		if (holder == null)
			throw new ScfeException(tlf + " is not a top-level folder of profile " + profile.getProfileName(), ScfeException.EC_INVALID_INPUT);
		return holder;
	}

	/**
	 * Matched by pluginName, the name getTopLevelFolders shows. With two plugins of one name, the
	 * first in the list wins.
	 */
	private Plugin findPlugin(SyncProfile profile, String name) throws ScfeException {
		for (Plugin p : profile.getPlugins())
			if (pluginName(p).equals(name))
				return p;
		throw new ScfeException("Plugin " + name + " not found in profile " + profile.getProfileName(), ScfeException.EC_INVALID_INPUT);
	}

	/** The name a plugin is shown and found by: its friendly name, else its type's name */
	static String pluginName(Plugin p) {
		// A null or empty label falls through to the default name, and when both are missing the
		// description is used.
		for (String name : new String[] { p.getLabel(), p.getDefaultName() })
			if (name != null && !name.isEmpty())
				return name;
		return p.getDescription();
	}

	/**
	 * Paths are compared in absolute form, so a relative stored name matches an absolute one. No
	 * case folding or link resolution is done.
	 */
	private static String absolute(String path) {
		return new File(path).getAbsolutePath();
	}

	/**
	 * Only an exact entry counts, so a file inside an excluded folder gives false.
	 */
	private static boolean isExcluded(SyncProfile profile, File file) {
		String path = file.getAbsolutePath();
		for (SyncPathEntry x : profile.getExcludedEntries())
			if (absolute(x.getFileName()).equals(path))
				return true;
		return false;
	}

	//-------------------------------------------------------------------------
	// SyncClientProvider
	//-------------------------------------------------------------------------

	/** The page of the client's web server (operation plugin) that edits the settings of the profile's plugin at index */
	static String pluginPage(SyncProfile profile, int index) {
		// The profile name is URL-encoded because it travels as a query parameter. index is the
		// plugin's position in the list, and PluginSettingsHandler checks it again.
		return "app?operation=plugin&profile=" + URLEncoder.encode(profile.getProfileName(), StandardCharsets.UTF_8) + "&index=" + index;
	}

	@Override
	public synchronized String addPlugin(HttpServletRequest req, int index) {
		if (index < 0 || index >= PLUGIN_IDS.length)
			throw new IllegalArgumentException("No plugin type " + index);
		try {
			SyncProfile profile = loadProfile();
			profile.getPlugins().add(PluginFactory.getInstance().createPlugin(PLUGIN_IDS[index]));
			save(profile);
			return pluginPage(profile, profile.getPlugins().size() - 1);
		} catch (ScfeException e) {
			// Profile errors leave as an unchecked exception because this method declares none.
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public synchronized boolean addTopLevelFolder(HttpServletRequest req, String tlf) throws ScfeException {
		// A null path is rejected like a relative one.
		File file = new File(tlf == null ? "" : tlf);
		if (!file.isAbsolute() || !file.exists())
			throw new ScfeException(tlf + " does not exist", ScfeException.EC_INVALID_INPUT);
		SyncProfile profile = loadProfile();
		// Adding a folder twice is not an error; false tells the caller it was already there.
		if (profile.findHolder(tlf, file) != null)
			return false;
		// A filesystem root has an empty name, so it is stored on the server as "root". For
		// example, /data/docs is stored as docs.
		String serverPath = file.getName().isEmpty() ? "root" : file.getName();
		BackupHolder holder = new BackupHolder(file.getAbsolutePath(), serverPath, "");
		// A single file can be a top-level entry too; folder backup is set only for directories.
		holder.setFolderBackup(file.isDirectory());
		profile.getIncludedObjects().add(holder);
		save(profile);
		return true;
	}

	@Override
	public synchronized String deleteCurrentProfile(HttpServletRequest req) throws ScfeException {
		// Deletes the profile loadProfile resolves, which is the first stored one when no name was
		// given.
		SyncProfile.removeProfile(loadProfile().getProfileName());
		return HOME_PAGE;
	}

	@Override
	public void explore(HttpServletRequest req, String tlf, String path) throws ScfeException {
		// Desktop.open acts on this machine's screen, so only loopback requests may call it.
		if (!isRequestFromLocalHost(req))
			throw new ScfeException("Request must be from localhost", ScfeException.EC_REQUEST_NOT_FROM_LOCALHOST);
		File f = new File(path);
		if (!f.exists())
			throw new ScfeException(path + " does not exist", ScfeException.EC_INVALID_INPUT);
		try {
			Desktop.getDesktop().open(f);
		} catch (Exception e) {
			throw new ScfeException("Unable to open " + path + ". " + e, ScfeException.EC_INVALID_INPUT);
		}
	}

	@Override
	public ScfeConfigHolder getConfig(HttpServletRequest req) {
		ScfeConfigHolder holder = new ScfeConfigHolder();
		LocalizedManager lm = LocalizedManager.getInstance();
		holder.setFileSeparator(File.separator);
		holder.setOsName(System.getProperty("os.name"));
		// A missing profile is not fatal here; its error text is shown where the profile name
		// goes.
		try {
			holder.setProfileName(loadProfile().getProfileName());
		} catch (ScfeException e) {
			holder.setProfileName(e.getMessage());
		}
		holder.setPleaseWait(lm.getMessage("LBL_PLEASE_WAIT"));
		// runBlockDiff always throws, so the front end is told not to offer it.
		holder.setBlockDiffSupported(false);
		for (String key : LABEL_KEYS)
			holder.addMenuItem(key, lm.getMessage(key));
		List<String> plugins = new ArrayList<>();
		// Throwaway instances supply the type names. Their order matches PLUGIN_IDS and thus the
		// index addPlugin receives.
		for (int id : PLUGIN_IDS)
			plugins.add(escapeHtml(pluginName(PluginFactory.getInstance().createPlugin(id))));
		holder.setAvailablePlugin(plugins);
		return holder;
	}

	@Override
	public List<FileFolderPath> getDeeperFileFolders(HttpServletRequest req, String tlf, String pathToParent) {
		// Returns null when pathToParent cannot be listed, that is, when listFiles gives null.
		File folder = new File(pathToParent);
		File[] files = folder.listFiles();
		if (files == null)
			return null;
		SyncProfile profile = null;
		BackupHolder holder = null;
		Map<String, long[]> remote = null;
		// With a top-level folder, entries get a check box state and a server comparison. A server
		// failure is only logged, and the listing goes on without comparison. Check boxes still
		// appear if the profile loaded.
		if (tlf != null) {
			try {
				profile = loadProfile();
				holder = findTlf(profile, tlf);
				remote = new ServerFile(profile, holder, folder).listFolder(-1, holder.getServerFolder(new File(folder, "x")));
			} catch (ScfeException | IOException | RuntimeException e) {
				LoggingFW.log(30000, this, "Unable to compare " + pathToParent + " with the server. " + e.getMessage());
			}
		}
		// Keyed by name so the pass over server entries below can skip names that exist on both
		// sides.
		Map<String, File> local = new TreeMap<>();
		for (File f : files)
			local.put(f.getName(), f);
		List<FileFolderPath> answer = new ArrayList<>();
		for (File f : local.values()) {
			FileFolderPath ffP = new FileFolderPath(f.getName(), f.isDirectory() ? FileFolderPath.FFType.fftFolder : FileFolderPath.FFType.fftFile);
			if (profile != null) {
				ffP.setChecked(!isExcluded(profile, f));
			}
			if (remote != null) {
				ffP.setComparisonStatus(compare(f, remote.get(f.getName())));
			}
			answer.add(ffP);
		}
		// Server entries with no local file are added as not found on the client; a value[2] of 1
		// marks a folder.
		for (Map.Entry<String, long[]> e : remote == null ? Collections.<String, long[]>emptyMap().entrySet() : remote.entrySet()) {
			if (local.containsKey(e.getKey()))
				continue;
			FileFolderPath ffP = new FileFolderPath(e.getKey(), e.getValue()[2] == 1 ? FileFolderPath.FFType.fftFolder : FileFolderPath.FFType.fftFile);
			ffP.setComparisonStatus(FileFolderPath.CS_NOT_FOUND_ON_CLIENT);
			answer.add(ffP);
		}
		// Sorted by FileFolderPath's own order, so server-only entries mix with the local ones.
		Collections.sort(answer);
		return answer;
	}

	/** The comparison state of a local file with its server listing entry {size, lastModified, isFolder} */
	static int compare(File f, long[] remote) {
		// Folders are not compared by content; they only show whether the server has them.
		if (remote == null)
			return FileFolderPath.CS_NOT_FOUND_ON_SERVER;
		if (f.isDirectory())
			return FileFolderPath.CS_NOT_CHECKED;
		return SyncProfile.toStatus(f, remote).getStatus() == FileStatusHolder.FS_FILE_MATCHED ? FileFolderPath.CS_NOT_MODIFIED : FileFolderPath.CS_MODIFIED;
	}

	@Override
	public List<ExcludedFileHolderFE> getExcludedFileHolders(HttpServletRequest req, String tlf) throws ScfeException {
		SyncProfile profile = loadProfile();
		// With a tlf, only entries at or below it are listed. The separator check keeps
		// /data/docs2 out of /data/docs.
		String base = tlf == null ? null : absolute(tlf);
		List<ExcludedFileHolderFE> list = new ArrayList<>();
		for (SyncPathEntry x : profile.getExcludedEntries()) {
			String path = absolute(x.getFileName());
			if (base == null || path.equals(base) || path.startsWith(base + File.separator))
				list.add(new ExcludedFileHolderFE(x.getFileName(), x.getServerPath()));
		}
		return list;
	}

	@Override
	public String getFolderSummary(HttpServletRequest req, String tlf, String path, boolean isFile) {
		// Returns an HTML fragment; the name and paths shown are escaped.
		File f = new File(path);
		// A root such as / has an empty name, so the full path is shown instead.
		StringBuilder sb = new StringBuilder("<h4>").append(escapeHtml(f.getName().isEmpty() ? path : f.getName())).append("</h4>");
		sb.append("Path: ").append(escapeHtml(path)).append("<br>");
		if (!f.exists()) {
			sb.append("Not found on this computer");
			return sb.toString();
		}
		sb.append("Modified: ").append(new Date(f.lastModified())).append("<br>");
		if (isFile)
			sb.append("Size: ").append(f.length()).append(" bytes<br>");
		// Server problems do not fail the call; they end the fragment with their message.
		try {
			SyncProfile profile = loadProfile();
			BackupHolder holder = findTlf(profile, tlf);
			sb.append("Top-level folder: ").append(escapeHtml(holder.getClientPath())).append("<br>");
			if (profile.isFilteredOut(holder.getClientPath(), f, ""))
				sb.append("Not included in the backup<br>");
			// For a file, its parent's server listing is read and its own entry looked up. For a
			// folder, its own listing is read and only the entry count is shown.
			File listed = f.isDirectory() ? f : f.getParentFile();
			Map<String, long[]> remote = new ServerFile(profile, holder, f).listFolder(-1, holder.getServerFolder(new File(listed, "x")));
			long[] info = remote.get(f.getName());
			if (f.isDirectory())
				sb.append(remote.isEmpty() ? "Not found on the server" : "On the server: " + remote.size() + " files and folders");
			else if (info == null)
				sb.append("Not found on the server");
			else
				sb.append("On the server: ").append(info[0]).append(" bytes, modified ").append(new Date(info[1]));
		} catch (ScfeException | IOException | RuntimeException e) {
			sb.append("Server status unavailable: ").append(escapeHtml(e.getMessage()));
		}
		return sb.toString();
	}

	@Override
	public String getPluginSummary(HttpServletRequest req, String name) {
		try {
			Plugin p = findPlugin(loadProfile(), name);
			return "<h4>" + escapeHtml(pluginName(p)) + "</h4>" + p.getVersionLabel(false);
		} catch (ScfeException | RuntimeException e) {
			return "<h4>Error</h4>" + escapeHtml(e.getMessage());
		}
	}

	@Override
	public List<FileFolderPath> getRootFolders(HttpServletRequest req) throws ScfeException {
		List<FileFolderPath> answer = new ArrayList<>();
		// The machine's file system roots, all unchecked, as the starting points for browsing.
		for (File aRoot : File.listRoots()) {
			FileFolderPath ffP = new FileFolderPath(aRoot.getAbsolutePath(), FileFolderPath.FFType.fftFolder);
			ffP.setChecked(false);
			answer.add(ffP);
		}
		return answer;
	}

	@Override
	public String getSelectionFilter(HttpServletRequest req, String tlf) throws ScfeException {
		return findTlf(loadProfile(), tlf).getSelectionFilter();
	}

	@Override
	public List<TLFPath> getTopLevelFolders(HttpServletRequest req) {
		List<TLFPath> answer = new ArrayList<>();
		SyncProfile profile;
		try {
			// Without a profile the list is empty rather than an error.
			profile = loadProfile();
		} catch (ScfeException e) {
			return answer;
		}
		for (BackupHolder h : profile.getIncludedObjects()) {
			TLFPath p = new TLFPath(h.getClientPath(), h.getSelectionFilter(), new File(h.getClientPath()).isFile());
			p.setChecked(h.isEnabled());
			answer.add(p);
		}
		// Plugins follow the folders under pluginName, the key findPlugin and removeTLF match on.
		for (Plugin plugin : profile.getPlugins())
			answer.add(new TLFPath(pluginName(plugin)));
		return answer;
	}

	/**
	 * @param included the new state of the path's check box: true puts it back into the backup
	 */
	@Override
	public synchronized void modifyExcludedObject(HttpServletRequest req, boolean included, String tlf, String path) throws ScfeException {
		SyncProfile profile = loadProfile();
		// Only validates tlf, so an unknown one fails before anything changes.
		findTlf(profile, tlf);
		File file = new File(path);
		// Unchecking the top-level folder itself disables its holder instead of adding an
		// exclusion, and checking it enables the holder again.
		if (file.getAbsolutePath().equals(absolute(tlf))) {
			for (BackupHolder h : profile.getIncludedObjects())
				if (absolute(h.getClientPath()).equals(absolute(tlf)))
					h.setEnabled(included);
		} else if (included) {
			// Re-including removes the exact entry only; exclusions of paths below it stay.
			profile.getExcludedEntries().removeIf(x -> absolute(x.getFileName()).equals(file.getAbsolutePath()));
		} else if (!isExcluded(profile, file)) {
			SyncPathEntry x = new SyncPathEntry();
			x.setFileName(file.getAbsolutePath());
			x.setServerPath(tlf);
			profile.getExcludedEntries().add(x);
		}
		save(profile);
	}

	@Override
	public String modifyPlugin(HttpServletRequest req, String plugin) throws ScfeException {
		SyncProfile profile = loadProfile();
		return pluginPage(profile, profile.getPlugins().indexOf(findPlugin(profile, plugin)));
	}

	@Override
	public synchronized void removeExcludedObject(HttpServletRequest req, String tlf, String localPath) throws ScfeException {
		SyncProfile profile = loadProfile();
		// Fails when no entry matches, so an out-of-date list in the front end gets an error.
		if (!profile.getExcludedEntries().removeIf(x -> absolute(x.getFileName()).equals(absolute(localPath))))
			throw new ScfeException(localPath + " is not excluded", ScfeException.EC_INVALID_INPUT);
		save(profile);
	}

	/**
	 * @param deleteFromServer true to delete the folder's files on the server too
	 * @param tlf the top-level folder or the plugin's name
	 */
	@Override
	public synchronized void removeTLF(HttpServletRequest req, boolean deleteFromServer, String tlf) {
		// tlf may name a plugin, a top-level folder, or both. Every plugin of that name is
		// removed, plus the holder if one matches.
		try {
			SyncProfile profile = loadProfile();
			// Iterating a copy lets plugins be removed from the live list.
			for (Plugin p : new ArrayList<>(profile.getPlugins()))
				if (pluginName(p).equals(tlf))
					profile.getPlugins().remove(p);
			BackupHolder holder = profile.findHolder(tlf, new File(tlf));
			if (holder != null) {
				// Server files are deleted before the holder leaves the profile. An IOException
				// there ends the call before the profile is saved.
				if (deleteFromServer)
					deleteFromServer(profile, holder);
				profile.getIncludedObjects().remove(holder);
			}
			save(profile);
		} catch (ScfeException | IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Deletes every file of the top-level folder that the server holds. */
	private void deleteFromServer(SyncProfile profile, BackupHolder holder) throws IOException {
		// A file, or a path no longer on this machine, is deleted as one server object. A folder
		// is walked through its server listing.
		File root = new File(holder.getClientPath());
		if (root.isFile() || !root.exists()) {
			new ServerFile(profile, holder, root).delete();
			return;
		}
		deleteFolderFromServer(profile, holder, root);
	}

	/**
	 * Recursion follows the server listing, so files that exist only on the server are deleted
	 * too. A value[2] of 1 marks a folder. Only files get delete calls, not folders.
	 */
	private void deleteFolderFromServer(SyncProfile profile, BackupHolder holder, File folder) throws IOException {
		ServerFile lister = new ServerFile(profile, holder, folder);
		for (Map.Entry<String, long[]> e : lister.listFolder(-1, holder.getServerFolder(new File(folder, "x"))).entrySet()) {
			File f = new File(folder, e.getKey());
			if (e.getValue()[2] == 1)
				deleteFolderFromServer(profile, holder, f);
			else
				new ServerFile(profile, holder, f).delete();
		}
	}

	@Override
	public String restorePlugin(HttpServletRequest req, String plugin) throws ScfeException {
		// The loaded copy is cut down to this one plugin and set to direction 2, the restore value
		// runBackup uses. It is not saved, so the stored profile keeps its folders and plugins.
		SyncProfile profile = loadProfile();
		Plugin p = findPlugin(profile, plugin);
		profile.getIncludedObjects().clear();
		profile.getPlugins().clear();
		profile.getPlugins().add(p);
		profile.setDirection(2);
		return startJob("Restore of plugin " + plugin, backup(profile, null, null));
	}

	/**
	 * Saves the newest earlier version of the file beside it as {@code ver<N>_<name>}, as the versions
	 * dialog's "Save to a new file" does: the server rebuilds it, the client downloads it, the server's
	 * rebuilt copy is cleaned up.
	 */
	@Override
	public String restorePreviousVersion(HttpServletRequest req, String tlf, String path) {
		try {
			SyncProfile profile = loadProfile();
			BackupHolder holder = findTlf(profile, tlf);
			File file = new File(path);
			// Runs on the job thread. Every outcome, including errors, ends the log with Job
			// finished.
			return startJob("Restore of the previous version of " + path, listener -> {
				try {
					ServerFile serverFile = new ServerFile(profile, holder, file);
					List<ServerVersionInfo> versions = serverFile.getVersions(false);
					if (versions.isEmpty()) {
						listener.add("No earlier version of " + path + " is on the server");
					} else {
						// The first entry of the list is the version restored.
						int version = versions.get(0).getVersionNumber();
						File target = ServerVersionInfo.buildNamedVersionFile(file, version);
						// The order matters: rebuild on the server, download the rebuilt copy as
						// target, then clean up the server copy. An error in between skips the
						// cleanup.
						serverFile.reconstructVersion(version);
						new ServerFile(profile, holder, target).download(target);
						serverFile.cleanupRestoredVersion(version);
						listener.add("Version " + version + " restored to " + target);
					}
				} catch (IOException | RuntimeException e) {
					listener.add("Error: Unable to restore a previous version. " + e.getMessage());
				}
				listener.add("Job finished");
			});
		} catch (ScfeException e) {
			// while another job runs, the status page goes on showing that job
			if (runningJob == null || !runningJob.isAlive())
				writeStatus("Error: " + e.getMessage() + "\nJob finished\n");
			return STATUS_PAGE;
		}
	}

	/**
	 * @param isBackup true for a backup, false for a restore
	 * @param tlf the top-level folder of path; null for the entire profile
	 * @param path the selected file or folder; null for the entire profile
	 */
	@Override
	public String runBackup(HttpServletRequest req, boolean isBackup, String tlf, String path, boolean isFile) throws ScfeException {
		// Direction 0 is a backup and 2 a restore; the same job runs either way. The profile is
		// not saved.
		SyncProfile profile = loadProfile();
		File topLevelFolder = null;
		// A tlf that is not in the profile fails here, before any job starts.
		if (tlf != null)
			topLevelFolder = new File(findTlf(profile, tlf).getClientPath());
		profile.setDirection(isBackup ? 0 : 2);
		return startJob((isBackup ? "Backup of " : "Restore of ") + (path == null ? "profile " + profile.getProfileName() : path),
				backup(profile, path == null ? null : new File(path), topLevelFolder));
	}

	/**
	 * The profile is used on the job thread after this method returns.
	 */
	private static Consumer<StatusListener> backup(SyncProfile profile, File selected, File topLevelFolder) {
		return listener -> new BackupRunner(listener).run(profile, selected, topLevelFolder, false, false);
	}

	/**
	 * synchronized so two requests cannot both see no running job and start two threads. A
	 * finished thread counts as no job.
	 */
	private synchronized String startJob(String title, Consumer<StatusListener> job) throws ScfeException {
		if (runningJob != null && runningJob.isAlive())
			throw new ScfeException("A job is already running", ScfeException.EC_UNABLE_TO_RUN_BACKUP);
		StatusListener listener = new StatusListener(title);
		runningJob = new Thread(() -> job.accept(listener), "WebJob");
		runningJob.start();
		return STATUS_PAGE;
	}

	@Override
	public String runBlockDiff(HttpServletRequest req, String tlf, String path) throws ScfeException {
		throw new ScfeException("Block diff is not supported by this client", ScfeException.EC_UNABLE_TO_RUN_BACKUP);
	}

	@Override
	public String runFileDiffReport(HttpServletRequest req, String tlf, String path) throws ScfeException {
		SyncProfile profile = loadProfile();
		BackupHolder holder = tlf == null ? null : findTlf(profile, tlf);
		File start = path == null ? null : new File(path);
		// One-element array so the anonymous view can hand the report file back.
		File[] report = new File[1];
		// A view for a request with no UI: never aborted, no status shown, no selection filter
		// from the server, host index 0.
		FileDiffReportView view = new FileDiffReportView() {
			public boolean isAborted() { return false; }
			public String getLangSpecificResource(String p) { return new LangResources().getLocalizedPath(p); }
			public String getSelFilterFromServer() { return ""; }
			public void displayStatus4FileDiffReport(String statusMessage) { }
			public int getPreferredHostIndex() { return 0; }
			public void finishingFileDiffReport(File reportFile) { report[0] = reportFile; }
		};
		try {
			new FileDiffReporter(profile, start, holder == null ? null : holder.getClientPath(), view, false).generateReport();
			if (report[0] == null)
				throw new IOException("No report was made");
			// Moved into the web root as REPORT_PAGE, replacing the previous report.
			Files.move(report[0].toPath(), new File(docRoot, REPORT_PAGE).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new ScfeException("Unable to make the file-diff report. " + e.getMessage(), ScfeException.EC_UNABLE_TO_RUN_BACKUP);
		}
		return REPORT_PAGE;
	}

	@Override
	public synchronized void setSelectionFilter(HttpServletRequest req, String tlf, String newFilter) throws ScfeException {
		SyncProfile profile = loadProfile();
		// null clears the filter, and surrounding spaces are trimmed.
		findTlf(profile, tlf).setSelectionFilter(newFilter == null ? "" : newFilter.trim());
		save(profile);
	}

	//-------------------------------------------------------------------------
	// Helpers
	//-------------------------------------------------------------------------

	static boolean isRequestFromLocalHost(HttpServletRequest req) {
		try {
			// An address that cannot be resolved counts as not local.
			return InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress();
		} catch (IOException e) {
			return false;
		}
	}

	static String escapeHtml(String s) {
		// & is replaced first so the entities added after it are not escaped twice. Quotes pass
		// through, so the result suits text between tags.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	void writeStatus(String text) {
		try {
			// Rewrites the whole file each time. A failure is logged and the job goes on.
			Files.write(new File(docRoot, STATUS_FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to write the job status. " + e.getMessage());
		}
	}

	/** Writes the progress of a job into the status file that BackupStatus.html shows. */
	class StatusListener implements BackupListener {
		private final StringBuilder text = new StringBuilder();

		StatusListener(String title) {
			add(title + " started " + new Date());
		}

		/**
		 * synchronized so calls from different threads append whole lines and each write holds the
		 * full log so far.
		 */
		private synchronized void add(String line) {
			text.append(line).append('\n');
			writeStatus(text.toString());
		}

		public boolean isBackupAborted() { return false; }
		public boolean isRestoreAborted() { return false; }
		public int getPreferredHostIndex() { return -1; }
		public void setLogFile(File logFile) { }
		public void updateCurrentlyRunningBackupIndex(int index) { }
		public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
			// 0 and codes outside ACTIONS print as numbers, e.g. "action 7".
			add(filePath + " - " + (actionType > 0 && actionType < ACTIONS.length ? ACTIONS[actionType] : "action " + actionType) + ", " + bytesTransferred + " bytes");
		}
		public void incrementThreadCount() { }
		public void decrementThreadCount() { }
		public void displayError(String errorMessage) { add("Error: " + errorMessage); }
		public void displayStatus(String statusMessage) { add(statusMessage); }
		public void displayInfoMessage(String message) { add(message); }
		public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {
			add("Restored " + completedSuccessfully + " of " + totalFiles + " files");
		}
		public void updatePercentComplete(int percentCompleted) { }

		public void backupCompleted(int status, long timeElapsed, int licenseType, int emailFlag, String errorRecipient, boolean htmlReport) {
			// 0 is success, below 0 failure, and above 0 an error count, so 3 gives "Completed
			// with 3 errors". Job finished closes the log.
			add((status == 0 ? "Completed successfully" : status < 0 ? "Failed" : "Completed with " + status + " errors") + " in "
					+ FileUtils.formatElapsed(timeElapsed) + "\nJob finished");
		}
	}
}
