package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * A text file listing host names (or other entries), one per line (# starts a comment), read again
 * when it changes. Entries are kept in lower case.
 */
public abstract class HostFileBase {
	protected Set<String> hosts = new HashSet<String>();
	private long loadedModified = -1;

	protected HostFileBase(boolean caseSensitive, boolean matchSubdomains, boolean createIfMissing) {
	}

	protected abstract File getFile();

	protected synchronized void readIfNecessary() {
		File file = getFile();
		try {
			// A missing file reports 0, so a file that is deleted later is reread as an empty set
			// on the next call.
			if (file.lastModified() == loadedModified) {
				return;
			}
			// Recorded before reading, so a failed read isn't retried until the file changes
			// again, and the previous entries stay in use.
			loadedModified = file.lastModified();
			Set<String> set = new HashSet<String>();
			if (file.exists()) {
				for (String line : Files.readAllLines(file.toPath())) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#")) {
						set.add(line.toLowerCase());
					}
				}
			}
			// Swapped in whole so that a reader never sees a half-filled set.
			hosts = set;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + file + ". " + e.getMessage());
		}
	}

	public synchronized boolean containsValue(String host) {
		// Does not reload; call readIfNecessary first to get fresh entries.
		return host != null && hosts.contains(host.toLowerCase());
	}
}
