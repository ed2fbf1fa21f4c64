package utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.velronia.syncrify.client.ReportSettings;

/**
 * Creates temporary files and folders in the client's temp file path option, else in the
 * system temp folder.
 */
public class TempFileFactory {

	/**
	 * Created eagerly, so getInstance needs no locking.
	 */
	private static final TempFileFactory instance = new TempFileFactory();

	private TempFileFactory() {
	}

	public static TempFileFactory getInstance() {
		return instance;
	}

	public File createTempFile(String prefix) throws IOException {
		return createTempFile(prefix, true, ".tmp");
	}

	/**
	 * A null base folder makes File.createTempFile use the system temp folder.
	 */
	public File createTempFile(String prefix, boolean deleteOnExit, String suffix) throws IOException {
		File file = File.createTempFile(prefix, suffix, getBaseFolder());
		if (deleteOnExit) {
			file.deleteOnExit();
		}
		return file;
	}

	/** A new, empty temporary file for a zip, or null if none could be made. */
	public File getTempZipFile() {
		try {
			return createTempFile("tmpz", true, ".zip");
		} catch (IOException e) {
			return null;
		}
	}

	/** A new, empty temporary folder, or null if none could be made. */
	public File getTempFolder() {
		try {
			File base = getBaseFolder();
			// Files.createTempDirectory with no folder argument uses the system temp folder.
			return (base == null ? Files.createTempDirectory("tmpd") : Files.createTempDirectory(base.toPath(), "tmpd")).toFile();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Read on every call, so a change to the option applies to the next file. A blank option means
	 * null, which selects the system temp folder.
	 */
	private File getBaseFolder() {
		String path = ReportSettings.getInstance().getTempFilePath();
		if (path == null || path.trim().isEmpty()) {
			return null;
		}
		File base = new File(path.trim());
		// Creates the configured folder when it does not exist. The result is not checked; a
		// failure shows up in the caller's create call.
		base.mkdirs();
		return base;
	}
}
