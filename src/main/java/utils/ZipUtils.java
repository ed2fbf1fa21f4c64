package utils;

import app.server.CodedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder and extracts a zip file.
 */
public final class ZipUtils {

	private ZipUtils() {
	}

	/** Writes the contents of folder (not the folder itself) to zipFile. */
	public static void zipFolder(String folder, String zipFile) throws IOException {
		File root = new File(folder);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addFolder(out, root, "");
		}
	}

	private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
		File[] children = folder.listFiles();
		if (children == null) {
			// Fails the whole zip rather than leaving out a folder that cannot be read.
			throw new IOException("Unable to list " + folder);
		}
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				// A separate entry with a trailing '/' keeps empty folders in the zip.
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addFolder(out, child, name + "/");
			} else {
				out.putNextEntry(new ZipEntry(name));
				Files.copy(child.toPath(), out);
				out.closeEntry();
			}
		}
	}

	/** Extracts zipPath into destDir and returns the number of files written. */
	public static int extractZip(String zipPath, String destDir) throws CodedException {
		// Absolute and normalized, so the startsWith test below compares like with like.
		Path target = new File(destDir).toPath().toAbsolutePath().normalize();
		int count = 0;
		try (ZipFile zip = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				Path out = target.resolve(entry.getName()).normalize();
				// Each entry must stay inside destDir. A name such as "../x.txt" normalizes to a
				// path outside it and stops the extraction. Files already written stay.
				if (!out.startsWith(target)) {
					throw new CodedException("Invalid entry in " + zipPath + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(out);
					continue;
				}
				Files.createDirectories(out.getParent());
				try (InputStream in = zip.getInputStream(entry)) {
					// Existing files are overwritten.
					Files.copy(in, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
				// Only files are counted, not folder entries.
				count++;
			}
		} catch (IOException e) {
			// Every I/O failure is wrapped, so callers handle only CodedException.
			throw new CodedException("Unable to extract " + zipPath + ". " + e.getMessage(), e);
		}
		return count;
	}
}
