package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * A text file listing host names, one per line (# starts a comment), read again when it changes.
 */
public abstract class HostFileBase {
	private final boolean caseSensitive;
	private final boolean matchSubdomains;
	private final boolean createIfMissing;
	private Set<String> hosts = new HashSet<String>();
	private long loadedModified = -1;

	/**
	 * @param caseSensitive compare host names case-sensitively
	 * @param matchSubdomains an entry also matches the hosts below it (example.com matches www.example.com)
	 * @param createIfMissing create an empty file when there is none
	 */
	protected HostFileBase(boolean caseSensitive, boolean matchSubdomains, boolean createIfMissing) {
		this.caseSensitive = caseSensitive;
		this.matchSubdomains = matchSubdomains;
		this.createIfMissing = createIfMissing;
	}

	protected abstract File getFile();

	protected synchronized void readIfNecessary() {
		File file = getFile();
		try {
			if (!file.exists() && createIfMissing) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			if (file.lastModified() == loadedModified) {
				return;
			}
			loadedModified = file.lastModified();
			Set<String> set = new HashSet<String>();
			if (file.exists()) {
				for (String line : Files.readAllLines(file.toPath())) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#")) {
						set.add(caseSensitive ? line : line.toLowerCase());
					}
				}
			}
			hosts = set;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + file + ". " + e.getMessage());
		}
	}

	public synchronized boolean containsValue(String host) {
		if (host == null) {
			return false;
		}
		String h = caseSensitive ? host : host.toLowerCase();
		if (hosts.contains(h)) {
			return true;
		}
		if (matchSubdomains) {
			for (int dot = h.indexOf('.'); dot >= 0; dot = h.indexOf('.', dot + 1)) {
				if (hosts.contains(h.substring(dot + 1))) {
					return true;
				}
			}
		}
		return false;
	}
}
