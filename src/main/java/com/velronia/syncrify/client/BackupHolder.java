package com.velronia.syncrify.client;

import java.io.File;

/**
 * A top-level folder (or file) of a profile: where it is on this machine, under which
 * path the server keeps it, and which files of it are selected.
 */
public class BackupHolder {
	private String clientPath;
	private String serverPath;
	private String selectionFilter;
	private boolean recursive = true;
	private boolean enabled = true;

	public BackupHolder(String clientPath, String serverPath, String selectionFilter) {
		this.clientPath = clientPath;
		// A null server path or filter is stored as "", so callers can test isEmpty instead of
		// null.
		this.serverPath = serverPath == null ? "" : serverPath;
		this.selectionFilter = selectionFilter == null ? "" : selectionFilter;
	}

	public String getClientPath() {
		return clientPath;
	}

	public String getServerPath() {
		return serverPath;
	}

	public String getSelectionFilter() {
		return selectionFilter;
	}

	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter == null ? "" : selectionFilter;
	}

	public File getFile() {
		return new File(clientPath);
	}

	/**
	 * The path of the file below this holder, with '/' separators; "" for the holder itself.
	 */
	public String getRelativePath(File file) {
		String base = new File(clientPath).getAbsolutePath();
		String path = file.getAbsolutePath();
		if (path.equals(base)) {
			return "";
		}
		// The separator is appended so that a sibling sharing the prefix is not taken as inside:
		// base /data does not own /database/x. A file outside the holder gives null.
		if (!path.startsWith(base + File.separator)) {
			return null;
		}
		// Example: base /home/a and file /home/a/docs/x.txt give "docs/x.txt".
		return path.substring(base.length() + 1).replace(File.separatorChar, '/');
	}

	/**
	 * The folder on the server that holds the file's copy: the server path, then the
	 * relative folder of the file.
	 */
	public String getServerFolder(File file) {
		String rel = getRelativePath(file);
		if (rel == null) {
			return null;
		}
		// A holder that is a single file keeps its copy directly in the server path.
		if (new File(clientPath).isFile()) {
			return serverPath;
		}
		// Example: server path "Backup" with "docs/x.txt" gives "Backup/docs", and "x.txt" gives
		// "Backup". An empty server path with "docs/x.txt" gives "docs".
		int pos = rel.lastIndexOf('/');
		String folder = pos < 0 ? "" : rel.substring(0, pos);
		if (serverPath.isEmpty()) {
			return folder;
		}
		return folder.isEmpty() ? serverPath : serverPath + "/" + folder;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFolderBackup(boolean folderBackup) {
	}

	public void setSyncContents(boolean syncContents) {
	}

	@Override
	public String toString() {
		return clientPath;
	}
}
