package util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.velronia.commons.util.logging.LoggingFW;

import y.IpBlockList;

/**
 * Counts suspicious activity per client address. An address with more than
 * max.suspicious.activities (default 10) of them within an hour is put on the IpBlockList for an hour.
 */
public class ActivityTracker {
	public enum ActivityType { atInvalidOperation }

	private static final long WINDOW = 3600000L;
	private static ActivityTracker singleton = null;
	/**
	 * Per address: [0] is the count and [1] the start of its one-hour window.
	 */
	private final Map<String, long[]> counts = new ConcurrentHashMap<String, long[]>();

	public static synchronized ActivityTracker getInstance() {
		if (singleton == null) {
			singleton = new ActivityTracker();
		}
		return singleton;
	}

	public void recordActivity(String ip, ActivityType type, String detail) {
		LoggingFW.log(30000, this, type + " from " + ip + ": " + detail);
		long now = System.currentTimeMillis();
		// Read on every call, so a changed property applies at once.
		int max = Integer.getInteger("max.suspicious.activities", 10);
		// compute is atomic per address. The window is fixed from its first activity and does not
		// slide; after more than an hour the count restarts at 1.
		long[] entry = counts.compute(ip, (k, v) -> (v == null || now - v[1] > WINDOW) ? new long[] { 1, now } : new long[] { v[0] + 1, v[1] });
		// With the default of 10, the 11th activity in one window blocks the address.
		if (entry[0] > max) {
			IpBlockList.getInstance().block(ip, WINDOW);
			// Removed so that a new count starts from zero.
			counts.remove(ip);
			LoggingFW.log(30000, this, "Blocking " + ip + " after " + entry[0] + " suspicious requests");
		}
	}
}
