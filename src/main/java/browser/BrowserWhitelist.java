package browser;

import java.io.File;

import config.AppSettings;
import util.HostFileBase;

/**
 * User agents allowed on the ports closed to browsers: config/BrowserWhitelist.txt holds one
 * user-agent fragment per line (# starts a comment); a user agent containing one is allowed.
 */
public class BrowserWhitelist extends HostFileBase {
	private static BrowserWhitelist singleton = null;

	private BrowserWhitelist() {
		super(false, false, false);
	}

	public static synchronized BrowserWhitelist getInstance() {
		if (singleton == null) {
			singleton = new BrowserWhitelist();
		}
		return singleton;
	}

	protected File getFile() {
		return new File(AppSettings.getInstance().getConfigDirectory(), "BrowserWhitelist.txt");
	}

	public synchronized boolean isAllowed(String userAgent) {
		readIfNecessary();
		// Only the user agent is lowercased, so an entry matches only if it is written in
		// lowercase. An empty list allows nothing.
		String ua = userAgent.toLowerCase();
		for (String entry : hosts) {
			if (ua.contains(entry)) {
				return true;
			}
		}
		return false;
	}
}
