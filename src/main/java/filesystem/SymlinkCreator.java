package filesystem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Puts a file or folder at a second place: a folder gets a symbolic link pointing at it, a file is
 * copied (so that it stays when its source, often a temporary file, is deleted).
 */
public class SymlinkCreator {
	private static SymlinkCreator singleton = null;

	public static synchronized SymlinkCreator getInstance() {
		if (singleton == null) {
			singleton = new SymlinkCreator();
		}
		return singleton;
	}

	/**
	 * @param source the existing file or folder
	 * @param dest where it must appear
	 * @return false when it could not be done
	 */
	public boolean linkFile(File source, File dest) {
		try {
			if (dest.getParentFile() != null) {
				// Missing parent folders are created first, or the link or copy would fail.
				dest.getParentFile().mkdirs();
			}
			if (source.isDirectory()) {
				// The target is made absolute so that the link resolves wherever dest lies. An
				// existing dest makes this fail, giving false.
				Files.createSymbolicLink(dest.toPath(), source.getAbsoluteFile().toPath());
			} else {
				// An existing file at dest is replaced.
				Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to link " + dest + " to " + source + ". " + e);
			return false;
		}
	}
}
