/*
 * Answers every SyncClientProvider call with fixed values or with data read from the local file
 * system, so the web front end can run with no real sync client behind it. Most action methods
 * ignore their arguments and return the page name "BackupStatus.html", while the browsing methods
 * look at the machine running the server: its file-system roots, a folder's sorted contents, and
 * the C:\Temp folder. getDeeperFileFolders consults the protected hooks isFileIgnored and
 * isFileExcluded for each entry, and explore consults isRequestFromLocalHost. A subclass can
 * override these hooks to change filtering or access without rewriting the listing code.
 */
package com.velronia.syncrify.client.web.fe.server;

import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This is default implementation of {@link SyncClientProvider} intended to
 * be used in tests
 *  
 */
public class DefaultSyncClient implements SyncClientProvider {

	@Override
	public String addPlugin(HttpServletRequest req, int index) {
		// The returned string names the page the front end shows next; index is not used, so every
		// plugin slot leads to the same page.
		return "BackupStatus.html";
	}

	@Override
	public boolean addTopLevelFolder(HttpServletRequest req, String tlfPath) throws ScfeException {
		// Reports success for any path without storing it, so getTopLevelFolders returns the same
		// list afterwards.
		return true;
	}

	@Override
	public String deleteCurrentProfile(HttpServletRequest req) throws ScfeException {
		return "BackupStatus.html";
	}

	@Override
	public void explore(HttpServletRequest req, String tlfPath, String deeperPath) throws ScfeException {
		// The check runs before anything is opened, because opening a file with the desktop
		// handler acts on the server's own machine; in this class isRequestFromLocalHost returns
		// true, so only an override can make it reject a request.
		if( isRequestFromLocalHost(req) == false )
			throw new ScfeException("Request must be from localhost", ScfeException.EC_REQUEST_NOT_FROM_LOCALHOST);

		// Only deeperPath is used as the file path; tlfPath plays no part here. A path that does
		// not exist returns silently, and an IOException from the desktop handler is only logged,
		// so the caller sees no exception in either case.
		File f = new File(deeperPath);
		if( f.exists() == true ) {
			try {
				Desktop.getDesktop().open(f);
			} catch (IOException e) {
				logError("Unable to open " + deeperPath + " to explore. ", e);
			}
		}
	}

	@Override
	public ScfeConfigHolder getConfig(HttpServletRequest req) {
		// A new holder is built on every call, so changes to one returned holder do not carry over
		// to the next.
		ScfeConfigHolder holder = new ScfeConfigHolder();

		// Separator and OS name come from the JVM running the server, so they describe the
		// server's machine rather than the browser's.
		holder.setFileSeparator(System.getProperty("file.separator"));
		holder.setOsName(System.getProperty("os.name"));
		holder.setProfileName("Dev_Profile");
		holder.setPleaseWait("Loading. Please wait...");
		holder.setBlockDiffSupported(true);

		// Each entry pairs a lookup key with its label text; labels may repeat, for example
		// "Selected folder" serves both a restore key and a backup key.
		holder.addMenuItem("BTN_ADD_SCHED","Add");
		holder.addMenuItem("BTN_BACKUP","Backup");
		holder.addMenuItem("BTN_CANCEL","Cancel");
		holder.addMenuItem("BTN_CLOSE","Close");
		holder.addMenuItem("BTN_MODIFY_SCHED","Modify");
		holder.addMenuItem("BTN_NO","No");
		holder.addMenuItem("BTN_OK","Ok");
		holder.addMenuItem("BTN_RESTORE","Resore");
		holder.addMenuItem("BTN_YES","Yes");
		holder.addMenuItem("LBL_CONFIRM","Confirm");
		holder.addMenuItem("LBL_EXCLUDED_FILES_FOLDERS","Excluded Files/Folders");
		holder.addMenuItem("LBL_FILE_FOLDER_NAME","File/Folder Name");
		holder.addMenuItem("LBL_QUESTION","Question");
		holder.addMenuItem("MENU_EXPLORE","Explore");
		holder.addMenuItem("MENU_PLUGINS","Plugins");
		holder.addMenuItem("PPM_ADD_FILE_FOLDER","Add a folder/file");
		holder.addMenuItem("PPM_BARE_METAL","Bare Metal");
		holder.addMenuItem("PPM_BLOCK_DIFF","Block Diff");
		holder.addMenuItem("PPM_DELETE_PROFILE","Delete Profile");
		holder.addMenuItem("PPM_EXCHANGE","MS Exchange");
		holder.addMenuItem("PPM_FILE_DIFF_REPORT","File-diff report...");
		holder.addMenuItem("PPM_NEW","New");
		holder.addMenuItem("PPM_POST_SCRIPT","Post-Script");
		holder.addMenuItem("PPM_PRE_SCRIPT","Pre-Script");
		holder.addMenuItem("PPM_REMOVE_SELECTED_ENTRY","Remove Selected Entry");
		holder.addMenuItem("PPM_RESTORE_ALL_FILES","Entire Profile");
		holder.addMenuItem("PPM_RESTORE_PREVIOUS_VERSION","Previous versions");
		holder.addMenuItem("PPM_RESTORE_SELECTED_FILE","Selected file");
		holder.addMenuItem("PPM_RESTORE_SELECTED_FOLDER","Selected folder");
		holder.addMenuItem("PPM_RESTORE_SELECTED_PLUGIN","Selected Plugin");
		holder.addMenuItem("PPM_RUN_SELECTED_BACKUP","Selected folder");
		holder.addMenuItem("PPM_RUN_BACKUP","Entire Profile");
		holder.addMenuItem("PPM_SELECTION_FILTER","Selection filter");
		holder.addMenuItem("PPM_SEND_RECEIVE_FILES","Send/Receive Files");
		holder.addMenuItem("PROMPT_DELETE_FROM_SERVER","Would you like to delete files from the server? This will delete files and folders permanently.");
		// The prompt keeps CRLF line breaks and documents the filter syntax used by
		// getSelectionFilter: entries separated by '|', with a leading '^' marking an exclusion.
		holder.addMenuItem("PROMPT_SEL_FILTER","Enter a selection filter. Separate multiple filters by a pipe character (|).\r\n" + 
				"For example:\r\n" + 
				"\r\n" + 
				"*.txt - include files ending with .txt\r\n" + 
				"*.txt|*.csv - include files ending with .txt or .csv\r\n" + 
				"Sunday*.bak - include files starting with Sunday and ending with .bak\r\n" + 
				"^*.tmp|^*.old - exclude files ending with .tmp and .old\r\n" + 
				"\r\n");
		// Plugin entries carry HTML markup, an icon span followed by the plugin's name, rather
		// than plain text.
		List<String> list = new ArrayList<>();
		list.add("<span class='glyphicon glyphicon-indent-left'></span> Pre-Script");
		list.add("<span class='glyphicon glyphicon-indent-right'></span> Post-Script");
		list.add("<span class='glyphicon glyphicon-hdd'></span> MS SQL Server");
		list.add("<span class='glyphicon glyphicon-tag'></span> MySQL");
		list.add("<span class='glyphicon glyphicon-envelope'></span> MS Exchange");
		list.add("<span class='glyphicon glyphicon-screenshot'></span> Bare Metal");
		holder.setAvailablePlugin(list);
		
		return holder;
	}

	@Override
	public List<FileFolderPath> getDeeperFileFolders(HttpServletRequest req, String tlfPath, String deeperPath) {

		// A missing path yields null, not an empty list, so callers can tell a missing folder
		// apart from an empty one.
		File f = new File(deeperPath);
		if( f.exists() == false )
			return null;

		List<FileFolderPath> answer = new ArrayList<>();

		File[] files = f.listFiles();
		// Files sort after folders, each group by name
		Arrays.sort(files, new Comparator<File>(){
			public int compare(File o1, File o2) {
				String s1 = (o1.isFile()? "F-" : "D-") + o1.getName();
				String s2 = (o2.isFile()? "F-" : "D-") + o2.getName();
				return s1.compareTo(s2);
			}
		});

		for( File oneFile : files ) {
			FileFolderPath ffP = new FileFolderPath(oneFile.getName(), 
					oneFile.isFile() ? FileFolderPath.FFType.fftFile : FileFolderPath.FFType.fftFolder);

			// Ignored entries are dropped from the result, whereas excluded entries are still
			// listed and only left unchecked.
			if( isFileIgnored(req, tlfPath, deeperPath, oneFile) == true )
				continue;

			// The status comes from the first letter of the lower-cased name: "Invoice.pdf"
			// becomes modified, "a…" not found on client, "s…" not found on server; a name starts
			// with one letter only, so at most one of the three tests sets a status, and any other
			// name keeps FileFolderPath's default.
			if( oneFile.getName().toLowerCase().startsWith("i") == true )
				ffP.setComparisonStatus(FileFolderPath.CS_MODIFIED);

			if( oneFile.getName().toLowerCase().startsWith("a") == true )
				ffP.setComparisonStatus(FileFolderPath.CS_NOT_FOUND_ON_CLIENT);

			if( oneFile.getName().toLowerCase().startsWith("s") == true )
				ffP.setComparisonStatus(FileFolderPath.CS_NOT_FOUND_ON_SERVER);

			answer.add(ffP);
			// Checked means not excluded; with isFileExcluded as written, only an entry named
			// "4gade", in any letter case, comes back unchecked.
			ffP.setChecked(!isFileExcluded(req, tlfPath, deeperPath, oneFile));
		}

		return answer;
	}

	@Override
	public List<ExcludedFileHolderFE> getExcludedFileHolders(HttpServletRequest req, String tlfPath) throws ScfeException {
		// tlfPath is not used; the result is four fixed entries followed by one entry per
		// immediate child of C:\Temp, each paired with its own name.
		List<ExcludedFileHolderFE> list = new ArrayList<>();

		list.add(new ExcludedFileHolderFE("C:\\Temp\\backup\\devnull00","backup"));
		list.add(new ExcludedFileHolderFE("C:\\Temp\\backup\\devnull01","backup"));
		list.add(new ExcludedFileHolderFE("C:\\data\\4Clients\\One\\IgnoreMe.txt","one"));
		list.add(new ExcludedFileHolderFE("C:\\data\\4Clients\\Two\\Three\\Four\\Five\\Six\\Program files\\Oracle\\Fed economy\\IgnoreMe.txt","one"));

		// listFiles does not recurse, and its order is kept as returned, with no sort as in
		// getDeeperFileFolders.
		File[] tempFolder = new File("C:\\Temp").listFiles();
		for( File f : tempFolder )
			list.add(new ExcludedFileHolderFE(f.getAbsolutePath(), f.getName()));


		return list;
	}

	@Override
	public String getFolderSummary(HttpServletRequest req, String tlfPath, String deeperPath, boolean itsAFile) {
		// itsAFile is not used; the path and TLF values are appended as given.
		StringBuffer sb = new StringBuffer();
		sb.append("<h4>").append("File Status").append("</h4>");
		sb.append("Path: ").append(deeperPath);
		sb.append("TLF: ").append(tlfPath);
		return sb.toString();		
	}

	@Override
	public String getPluginSummary(HttpServletRequest req, String friendlyName) {
		StringBuffer sb = new StringBuffer();
		sb.append("<h4>").append("Plugin Status").append("</h4>");
		sb.append("Friendly Name: ").append(friendlyName);
		return sb.toString();
	}


	@Override
	public List<FileFolderPath> getRootFolders(HttpServletRequest req) throws ScfeException {
		List<FileFolderPath> answer = new ArrayList<>();

		// One entry per file-system root of the server machine, for example "C:\" and "D:\" on
		// Windows or just "/" on Unix, each starting unchecked and marked CS_NOT_CHECKED.
		File[] roots = File.listRoots();
		for( File aRoot : roots ) {

			FileFolderPath ffP = new FileFolderPath();
			ffP.setChecked(false);
			ffP.setComparisonStatus(FileFolderPath.CS_NOT_CHECKED);
			ffP.setPath(aRoot.getAbsolutePath());
			ffP.setType(FileFolderPath.FFType.fftFolder);
			answer.add(ffP);
		}


		return answer;
	}


	@Override
	public String getSelectionFilter(HttpServletRequest req, String tlfPath) throws ScfeException {
		// Uses the '^' exclusion prefix described in PROMPT_SEL_FILTER; setSelectionFilter stores
		// nothing, so this value never changes.
		return "^.tmp|^.vhd";
	}

	@Override
	public List<TLFPath> getTopLevelFolders(HttpServletRequest req) {

		// Three entries built from a path, listed without checking whether the paths exist, plus
		// one built from a name alone through the one-argument constructor.
		List<TLFPath> tlfPath = new ArrayList<TLFPath>();
		tlfPath.add(new TLFPath("C:\\Temp","",false));
		tlfPath.add(new TLFPath("C:\\Data","",false));
		tlfPath.add(new TLFPath("C:\\InvalidPath","", false));

		tlfPath.add(new TLFPath("My SQL Server"));
		return tlfPath;
	}

	/**
	 * The change is accepted and discarded; isFileExcluded reads no stored state, so the checked
	 * flags from getDeeperFileFolders stay as before.
	 */
	@Override
	public void modifyExcludedObject(HttpServletRequest req, boolean included, String tlfPath, String deeperPath) throws ScfeException {	
	}

	@Override
	public String modifyPlugin(HttpServletRequest req, String friendlyName) {
		return "BackupStatus.html";
	}

	@Override
	public void removeExcludedObject(HttpServletRequest req, String tlfPath, String deeperPath) throws ScfeException {
	}

	@Override
	public void removeTLF(HttpServletRequest req, boolean removeFromServer, String path) {
	}

	@Override
	public String restorePlugin(HttpServletRequest req, String friendlyName) throws ScfeException {
		return "BackupStatus.html";

	}

	@Override
	public String restorePreviousVersion(HttpServletRequest req, String tlfPath, String deeperPath) {
		return "BackupStatus.html";
	}


	@Override
	public String runBackup(HttpServletRequest req, boolean backup, String tlfPath, String deeperPath, boolean itsAFile) throws ScfeException {
		return "BackupStatus.html";
	}

	@Override
	public String runBlockDiff(HttpServletRequest req, String tlfPath, String deeperPath) throws ScfeException {
		return "BackupStatus.html";
	}

	@Override
	public String runFileDiffReport(HttpServletRequest req, String tlfPath, String deeperPath) throws ScfeException {
		return "BackupStatus.html";
	}

	@Override
	public void setSelectionFilter(HttpServletRequest req, String tlfPath, String selFilter) throws ScfeException {
		// Only the exact, case-sensitive string "error" raises EC_INVALID_INPUT; null and every
		// other value return normally and nothing is stored.
		if( selFilter != null && selFilter.equals("error") == true )
			throw new ScfeException("Simulating error - this should not happen in production", ScfeException.EC_INVALID_INPUT);
	}

	//---------------------------------------------------------------------
	// Protected Functions
	//---------------------------------------------------------------------

	protected boolean isFileExcluded(HttpServletRequest req, String tlfPath, String parentPath, File oneFile) {
		// The match uses only the entry's own name, ignoring req, tlfPath and parentPath, so it
		// applies in any folder.
		return oneFile.getName().equalsIgnoreCase("4gade");
	}

	protected boolean isFileIgnored(HttpServletRequest req, String tlfPath, String parentPath, File oneFile) {
		// Returning false keeps every entry; an override returning true removes that entry from
		// getDeeperFileFolders.
		return false;
	}


	protected boolean isRequestFromLocalHost(HttpServletRequest req) {
		// Returns true for every request, so explore's check passes unless a subclass overrides
		// this method.
		return true;
	}

	protected void logError(String string, Throwable e) {
		// Only the message goes to standard output; the Throwable argument is not printed.
		System.out.println(string);
	}

}
