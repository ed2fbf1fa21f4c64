package browser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.velronia.commons.util.logging.LoggingFW;

import config.AppSettings;

/**
 * User agents allowed on the ports closed to browsers: config/BrowserWhitelist.txt holds one
 * user-agent fragment per line (# starts a comment); a user agent containing one is allowed.
 */
public class BrowserWhitelist {
	private static BrowserWhitelist singleton = null;
	private List<String> entries = new ArrayList<String>();
	private long loadedModified = -1;

	public static synchronized BrowserWhitelist getInstance() {
		if (singleton == null) {
			singleton = new BrowserWhitelist();
		}
		return singleton;
	}

	private synchronized List<String> getEntries() {
		File file = new File(AppSettings.getInstance().getConfigDirectory(), "BrowserWhitelist.txt");
		if (file.lastModified() != loadedModified) {
			loadedModified = file.lastModified();
			List<String> list = new ArrayList<String>();
			try {
				if (file.exists()) {
					for (String line : Files.readAllLines(file.toPath())) {
						if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
							list.add(line.trim().toLowerCase());
						}
					}
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to read " + file + ". " + e.getMessage());
			}
			entries = list;
		}
		return entries;
	}

	public boolean isAllowed(String userAgent) {
		String ua = userAgent.toLowerCase();
		for (String entry : getEntries()) {
			if (ua.contains(entry)) {
				return true;
			}
		}
		return false;
	}
}
