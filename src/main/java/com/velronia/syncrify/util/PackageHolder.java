package com.velronia.syncrify.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Properties;

import utils.TempFileFactory;

/**
 * A SyncriBox "PublicLink" package: the files (or folders, sent zipped) to share, when the
 * link expires, and whether only registered recipients may open it. The working file
 * (PublicLink.package) lists them for the server.
 */
public class PackageHolder {

	private List<String> files;
	private long expiry;
	private boolean registeredRecipientsOnly;

	/**
	 * @param files absolute paths of the files and folders
	 * @param expiry time (ms since 1970) after which the link stops working; 0 for never
	 */
	public PackageHolder(List<String> files, long expiry, boolean registeredRecipientsOnly) {
		// The list is kept, not copied, so later changes to it show in the working file.
		this.files = files;
		this.expiry = expiry;
		this.registeredRecipientsOnly = registeredRecipientsOnly;
	}

	public List<String> getFiles() {
		return files;
	}

	public long getExpiry() {
		return expiry;
	}

	public boolean isRegisteredRecipientsOnly() {
		return registeredRecipientsOnly;
	}

	/** The name under which a folder is sent: the folder's name with ".zip". */
	public static File toZipFile(File folder) {
		// E.g. /data/docs becomes /data/docs.zip; nothing is zipped here.
		return new File(folder.getParentFile(), folder.getName() + ".zip");
	}

	/** Writes the package description to a new temporary file. */
	public File createWorkingFile() {
		Properties description = new Properties();
		description.setProperty("expiry", String.valueOf(expiry));
		description.setProperty("registeredRecipientsOnly", String.valueOf(registeredRecipientsOnly));
		// "files" holds the count N, and the names follow as file.1 to file.N.
		description.setProperty("files", String.valueOf(files.size()));
		for (int i = 0; i < files.size(); i++) {
			// isDirectory is checked when writing, so a path that does not exist is listed by its
			// plain name.
			File file = new File(files.get(i));
			description.setProperty("file." + (i + 1), file.isDirectory() ? toZipFile(file).getName() : file.getName());
		}
		try {
			File working = TempFileFactory.getInstance().createTempFile("pbpkg");
			try (OutputStream out = new FileOutputStream(working)) {
				description.store(out, "PublicLink.package");
			}
			return working;
		} catch (IOException e) {
			// Reported unchecked, with the IOException as its cause.
			throw new UncheckedIOException("Unable to write the package description", e);
		}
	}
}
