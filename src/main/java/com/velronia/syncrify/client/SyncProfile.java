package com.velronia.syncrify.client;

import app.server.CodedException;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.client.plugin.Plugin;
import com.velronia.syncrify.client.plugin.PluginFactory;
import com.velronia.syncrify.util.FileExclusions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A backup profile: the server(s) and account, the top-level folders with their
 * filters, the direction and options, and the plugins run around the transfer.
 * Profiles are stored by name as {@code <configFolder>/profiles/<name>.xml}.
 */
public class SyncProfile {
	public static final String DATA_FOLDER_NAME = ".SyncrifyData";
	/** The name of the in-memory profile the API builds for one run. */
	public static final String API_PROFILE_NAME = "SyncrifyAPI";

	/**
	 * Read from the root's name attribute; also the file name the profile is saved under and its
	 * id on the server.
	 */
	private String profileName;
	/**
	 * Set only by readXml (needs a name and a server URL) or for the API profile; stays false when
	 * the file is missing or cannot be read.
	 */
	private boolean valid;
	private String serverUrl = "";
	private String userId = "";
	private String password = "";
	private int direction;
	private boolean compressionEnabled;
	private boolean deleteFilesFromServer;
	private boolean emailEnabled;
	private String encryptionKey = "";
	private List<BackupHolder> includedObjects = new ArrayList<>();
	private List<SyncPathEntry> excludedEntries = new ArrayList<>();
	private List<Plugin> plugins = new ArrayList<>();

	/**
	 * Loads the stored profile of that name; null gives a new in-memory profile for one
	 * run of the API (remove it with {@link #removeProfile(String)} afterwards).
	 */
	public SyncProfile(String profileName) {
		// The API profile counts as valid without a server URL and is not read from disk.
		if (profileName == null) {
			this.profileName = API_PROFILE_NAME;
			this.valid = true;
			return;
		}
		this.profileName = profileName;
		File file = getProfileFile(profileName);
		// A missing file leaves an empty, invalid profile under that name rather than throwing.
		if (!file.isFile()) {
			LoggingFW.log(30000, this, "Profile " + profileName + " not found at " + file);
			return;
		}
		try {
			// Any read error is logged and leaves valid false; fields read before the error keep
			// their values.
			readXml(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to read profile " + file + ". " + e.getMessage());
		}
	}

	/** A copy of a profile from its XML (see {@link #getConfig()}). */
	public SyncProfile(Document config) {
		// Takes the name from the document's root, so the copy keeps the original's name.
		readXml(config);
	}

	private static File getProfileFolder() {
		return new File(ClientEnvironment.getInstance().getConfigFolderPath(), "profiles");
	}

	private static File getProfileFile(String name) {
		return new File(getProfileFolder(), name + ".xml");
	}

	public static boolean isLocalProfile(String profileName) {
		return getProfileFile(profileName).isFile();
	}

	public static void removeProfile(String profileName) {
		File file = getProfileFile(profileName);
		if (file.exists() && !file.delete()) {
			LoggingFW.log(30000, SyncProfile.class, "Unable to delete " + file);
		}
	}

	/** The names of the profiles stored on this machine. */
	public static List<String> listLocalProfiles() {
		List<String> answer = new ArrayList<>();
		// list gives null when the profiles folder does not exist yet, which gives an empty list.
		String[] names = getProfileFolder().list();
		if (names != null) {
			// The TreeSet sorts names in String order, so the tree lists profiles in a stable
			// order; "Work.xml" becomes "Work".
			for (String name : new TreeSet<>(Arrays.asList(names))) {
				if (name.endsWith(".xml")) {
					answer.add(name.substring(0, name.length() - 4));
				}
			}
		}
		return answer;
	}

	public boolean save() {
		File file = getProfileFile(profileName);
		// Creates the profiles folder on the first save; if that fails, the write fails too and
		// false is returned.
		file.getParentFile().mkdirs();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(getConfig()), new StreamResult(file));
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to save profile " + file + ". " + e.getMessage());
			return false;
		}
	}

	/** The profile as an XML document, as it is stored. */
	public Document getConfig() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("SyncProfile");
			doc.appendChild(root);
			// readXml reads elements and attributes back by these names, so renaming one here
			// needs the same change there.
			root.setAttribute("name", profileName);
			addValue(doc, root, "serverUrl", serverUrl);
			addValue(doc, root, "userId", userId);
			addValue(doc, root, "password", password);
			addValue(doc, root, "direction", direction);
			addValue(doc, root, "compression", compressionEnabled);
			addValue(doc, root, "deleteFromServer", deleteFilesFromServer);
			addValue(doc, root, "emailEnabled", emailEnabled);
			addValue(doc, root, "encryptionKey", encryptionKey);
			for (BackupHolder h : includedObjects) {
				Element e = doc.createElement("folder");
				e.setAttribute("clientPath", h.getClientPath());
				e.setAttribute("serverPath", h.getServerPath());
				e.setAttribute("selectionFilter", h.getSelectionFilter());
				e.setAttribute("recursive", Boolean.toString(h.isRecursive()));
				e.setAttribute("enabled", Boolean.toString(h.isEnabled()));
				root.appendChild(e);
			}
			for (SyncPathEntry x : excludedEntries) {
				Element e = doc.createElement("excluded");
				e.setAttribute("fileName", x.getFileName());
				// Left out when null, so readXml's hasAttribute test gives null back instead of an
				// empty path.
				if (x.getServerPath() != null) {
					e.setAttribute("serverPath", x.getServerPath());
				}
				e.setAttribute("dynamic", Boolean.toString(x.isDynamic()));
				root.appendChild(e);
			}
			for (Plugin p : plugins) {
				Element e = doc.createElement("plugin");
				// readXml needs this id to create the plugin through PluginFactory before the
				// plugin reads its own settings.
				e.setAttribute("id", Integer.toString(p.getPluginId()));
				p.saveConfig(doc, e);
				root.appendChild(e);
			}
			return doc;
		} catch (Exception e) {
			throw new IllegalStateException("Unable to build the XML of profile " + profileName, e);
		}
	}

	private static void addValue(Document doc, Element root, String name, Object value) {
		Element e = doc.createElement(name);
		// A null value is stored as an empty element.
		e.appendChild(doc.createTextNode(value == null ? "" : value.toString()));
		root.appendChild(e);
	}

	private void readXml(Document doc) {
		Element root = doc.getDocumentElement();
		profileName = root.getAttribute("name");
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			// Skips the whitespace text between elements.
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) n;
			String text = e.getTextContent().trim();
			switch (e.getNodeName()) {
			case "serverUrl": serverUrl = text; break;
			case "userId": userId = text; break;
			case "password": password = text; break;
			// A non-numeric direction throws; the loading constructor catches it and the profile
			// stays invalid.
			case "direction": direction = Integer.parseInt(text); break;
			case "compression": compressionEnabled = Boolean.parseBoolean(text); break;
			case "deleteFromServer": deleteFilesFromServer = Boolean.parseBoolean(text); break;
			case "emailEnabled": emailEnabled = Boolean.parseBoolean(text); break;
			case "encryptionKey": encryptionKey = text; break;
			case "folder":
				BackupHolder h = new BackupHolder(e.getAttribute("clientPath"), e.getAttribute("serverPath"), e.getAttribute("selectionFilter"));
				// Only the literal "false" turns these off; a missing or other value keeps the
				// folder recursive and enabled.
				h.setRecursive(!"false".equals(e.getAttribute("recursive")));
				h.setEnabled(!"false".equals(e.getAttribute("enabled")));
				includedObjects.add(h);
				break;
			case "excluded":
				SyncPathEntry x = new SyncPathEntry();
				x.setFileName(e.getAttribute("fileName"));
				x.setServerPath(e.hasAttribute("serverPath") ? e.getAttribute("serverPath") : null);
				x.setDynamic(Boolean.parseBoolean(e.getAttribute("dynamic")));
				excludedEntries.add(x);
				break;
			case "plugin":
				// A null plugin or a failing loadConfig drops the entry without notice, and the
				// next save leaves it out.
				Plugin p = PluginFactory.getInstance().createPlugin(Integer.parseInt(e.getAttribute("id")));
				if (p != null && p.loadConfig(doc, e)) {
					plugins.add(p);
				}
				break;
			// Unknown elements are ignored, so they are lost on the next save.
			default:
				break;
			}
		}
		// The lists are appended to, so this runs only from the constructors, on empty lists.
		valid = profileName.length() > 0 && serverUrl.length() > 0;
	}

	public boolean isValid() {
		return valid;
	}

	public String getProfileName() {
		return profileName;
	}

	/** The profile's name on the server, where its files are kept under it. */
	public String getProfileId() {
		return profileName;
	}

	/**
	 * The URL of one of the profile's servers.
	 * @param hostIndex index in the comma-separated list; -1 or an index beyond it gives the first
	 * @param trimSlash true to drop a trailing '/'
	 */
	public String getServerUrl(int hostIndex, boolean trimSlash) {
		List<String> urls = new ArrayList<>();
		for (String one : serverUrl.split(",")) {
			if (one.trim().length() > 0) {
				urls.add(one.trim());
			}
		}
		if (urls.isEmpty()) {
			// Null when serverUrl holds no URL at all.
			return null;
		}
		String url = urls.get(hostIndex >= 0 && hostIndex < urls.size() ? hostIndex : 0);
		// Removes one trailing slash only.
		return trimSlash && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** The server a {@link ServerFile} talks to. */
	public String getServerInfo(int hostIndex, boolean trimSlash) {
		return getServerUrl(hostIndex, trimSlash);
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public List<BackupHolder> getIncludedObjects() {
		return includedObjects;
	}

	public void setIncludedObjects(List<BackupHolder> includedObjects) {
		this.includedObjects = includedObjects;
	}

	public List<SyncPathEntry> getExcludedEntries() {
		return excludedEntries;
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	/** A top-level folder is skipped when it is disabled or its folder is gone. */
	public boolean isSkipped(BackupHolder holder) {
		// Checks the disk on each call.
		return !holder.isEnabled() || !new File(holder.getClientPath()).exists();
	}

	/**
	 * The holder for a top-level folder: the one whose client path is tlf, or, when tlf
	 * is null, the one that holds the file.
	 */
	public BackupHolder findHolder(String tlf, File file) {
		for (BackupHolder h : includedObjects) {
			// Paths are compared in absolute form, so a relative tlf resolves against the working
			// folder; the first holder in list order wins.
			if (tlf != null ? new File(tlf).getAbsolutePath().equals(new File(h.getClientPath()).getAbsolutePath()) : h.getRelativePath(file) != null) {
				return h;
			}
		}
		return null;
	}

	/** As {@link #isFilteredOut(String, File, boolean, String)} for a file or folder on this computer. */
	public boolean isFilteredOut(String tlf, File file, String serverSelFilter) {
		return isFilteredOut(tlf, file, file.isDirectory(), serverSelFilter);
	}

	/**
	 * Whether a file is left out of the run: excluded by the global exclusions or the
	 * profile's excluded entries, or (for files) not selected by the top-level folder's
	 * selection filter or the server's.
	 * @param isFolder true for a folder, also one found only on the server
	 */
	public boolean isFilteredOut(String tlf, File file, boolean isFolder, String serverSelFilter) {
		if (FileExclusions.isExcluded(file)) {
			return true;
		}
		String path = file.getAbsolutePath();
		for (SyncPathEntry x : excludedEntries) {
			String excluded = new File(x.getFileName()).getAbsolutePath();
			// The separator keeps "/data/log" from excluding "/data/logs" while still excluding
			// "/data/log/a.txt".
			if (path.equals(excluded) || path.startsWith(excluded + File.separator)) {
				return true;
			}
		}
		// Folders face only the exclusions, never the selection filters, so a filter on file names
		// cannot cut off a whole folder.
		if (isFolder) {
			return false;
		}
		BackupHolder holder = findHolder(tlf, file);
		// With no holder the empty filter selects everything, leaving only the server's filter to
		// apply.
		return !matchesFilter(holder == null ? "" : holder.getSelectionFilter(), file.getName())
				|| !matchesFilter(serverSelFilter, file.getName());
	}

	/**
	 * A selection filter is a list of wildcard patterns ('*', '?') separated by '|'; a pattern
	 * starting with '^' excludes. An empty filter selects every file.
	 */
	public static boolean matchesFilter(String filter, String fileName) {
		// hasInclude records whether any include pattern was seen; without one, every file not
		// excluded is selected.
		boolean hasInclude = false, included = false;
		// A null filter has no patterns and selects every file.
		for (String one : filter == null ? new String[0] : filter.split("\\|")) {
			String glob = one.trim();
			boolean exclude = glob.startsWith("^");
			glob = exclude ? glob.substring(1) : glob;
			if (glob.isEmpty()) {
				// Empty pieces, as in "a||b" or a lone "^", are skipped.
				continue;
			}
			hasInclude |= !exclude;
			StringBuilder regex = new StringBuilder();
			for (char c : glob.toCharArray()) {
				// Every other character is quoted, so "." matches only a dot: "*.doc" becomes ".*"
				// followed by the quoted characters of ".doc".
				regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			}
			// The whole name must match, ignoring case: "*.DOC" selects "a.doc" but not "a.docx".
			if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(fileName).matches()) {
				// A matching exclude wins wherever it stands: "*.doc|^temp*" rejects "temp.doc".
				if (exclude) {
					return false;
				}
				included = true;
			}
		}
		return included || !hasInclude;
	}

	/**
	 * Compares a local folder with the server's copy: one {@link FileStatusHolder} per file
	 * found on either side, filters applied, sorted by path.
	 * @param tlf the top-level folder (client path) holding the folder; null to find it
	 * @param startingPoint the local folder (or file) to compare
	 * @param recursive true to go into sub-folders
	 */
	public List<FileStatusHolder> computeFileDiff(String tlf, File startingPoint, boolean recursive, int hostIndex) throws CodedException, IOException {
		// Fails with code 1 when the starting point is under none of the profile's top-level
		// folders.
		BackupHolder holder = findHolder(tlf, startingPoint);
		if (holder == null) {
			throw new CodedException(startingPoint + " is not in a top-level folder of profile " + profileName, 1);
		}
		// The server filter is fetched once here and reused for every folder the walk visits.
		String serverFilter = new ClientUtils().fetchFilterHolder(getServerUrl(hostIndex, true), userId, password, getProfileId()).selectionFilter;
		List<FileStatusHolder> answer = new ArrayList<>();
		// For a single file, its parent folder is compared with only that name kept.
		File folder = startingPoint.isDirectory() ? startingPoint : startingPoint.getParentFile();
		collectDiff(holder, folder, startingPoint.isDirectory() ? null : startingPoint.getName(), recursive, hostIndex, serverFilter, answer);
		Collections.sort(answer);
		return answer;
	}

	private void collectDiff(BackupHolder holder, File folder, String onlyName, boolean recursive, int hostIndex, String serverFilter, List<FileStatusHolder> answer) throws IOException {
		for (Map.Entry<String, long[]> e : compareFolder(holder, folder, onlyName, hostIndex).entrySet()) {
			File file = new File(folder, e.getKey());
			// A name found only on this computer has null server info but exists, so the server's
			// folder flag is read only for names missing locally.
			boolean isDir = file.exists() ? file.isDirectory() : e.getValue()[2] == 1;
			// An excluded folder is skipped before the recursion, so nothing under it is listed.
			if (isFilteredOut(holder.getClientPath(), file, isDir, serverFilter)) {
				continue;
			}
			if (isDir) {
				// Without recursive, sub-folders are neither listed nor entered; only files are
				// returned.
				if (recursive) {
					collectDiff(holder, file, null, true, hostIndex, serverFilter, answer);
				}
				continue;
			}
			answer.add(toStatus(file, e.getValue()));
		}
	}

	/**
	 * The names in a local folder and in its copy on the server (only onlyName when it is not
	 * null), sorted, each with the server's {size, lastModified, 1 if a folder} or null.
	 */
	Map<String, long[]> compareFolder(BackupHolder holder, File folder, String onlyName, int hostIndex) throws IOException {
		String serverFolder = holder.getServerFolder(new File(folder, onlyName != null ? onlyName : "x"));
		Map<String, long[]> answer = new ServerFile(this, holder, folder).listFolder(hostIndex, serverFolder);
		String[] local = folder.list();
		for (String name : local == null ? new String[0] : local) {
			// putIfAbsent keeps the server's info for names found on both sides; names found only
			// locally map to null.
			answer.putIfAbsent(name, null);
		}
		// With onlyName set, every other name is dropped after the merge.
		answer.keySet().removeIf(name -> onlyName != null && !onlyName.equals(name));
		return answer;
	}

	public static FileStatusHolder toStatus(File file, long[] info) {
		FileStatusHolder status = new FileStatusHolder();
		status.setLocalFile(file);
		// Without server info the server size and time are left unset.
		if (info != null) {
			status.setSizeOnServer(info[0]);
			status.setLastModifiedOnServer(info[1]);
		}
		return status;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public boolean isDeleteFilesFromServer() {
		return deleteFilesFromServer;
	}

	public void setDeleteFilesFromServer(boolean deleteFilesFromServer) {
		this.deleteFilesFromServer = deleteFilesFromServer;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSource(String source) {
	}

	public void setInteractive(boolean interactive) {
	}

	public void setServerUrl(String serverUrl) {
		// Null becomes empty so getServerUrl can always split the value.
		this.serverUrl = serverUrl == null ? "" : serverUrl;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isEmailEnabled() {
		return emailEnabled;
	}

	public void setEmailEnabled(boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
}
