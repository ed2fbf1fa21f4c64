package tracking;

import javax.servlet.http.HttpServletRequest;

/**
 * Told about each page request; nothing here needs them.
 */
public class RequestTracker {
	private static RequestTracker singleton = null;

	public static synchronized RequestTracker getInstance() {
		if (singleton == null) {
			singleton = new RequestTracker();
		}
		return singleton;
	}

	/**
	 * Ignores the request; getInstance is synchronized so only one instance exists.
	 */
	public void track(HttpServletRequest request) {
	}
}
