package y;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client addresses that are blocked, each until a point in time.
 */
public class IpBlockList {
	private static IpBlockList singleton = null;
	/**
	 * ConcurrentHashMap lets block and isBlocked run from several threads without locking.
	 */
	private final Map<String, Long> blockedUntil = new ConcurrentHashMap<String, Long>();

	public static synchronized IpBlockList getInstance() {
		if (singleton == null) {
			singleton = new IpBlockList();
		}
		return singleton;
	}

	public void block(String ip, long millis) {
		// Keeps the later expiry: a short block cannot shorten a longer block already in place.
		blockedUntil.merge(ip, System.currentTimeMillis() + millis, Math::max);
	}

	public boolean isBlocked(String ip) {
		Long until = blockedUntil.get(ip);
		if (until == null) {
			return false;
		}
		// Expired entries are removed only when checked. An expiry equal to the current time still
		// blocks.
		if (until < System.currentTimeMillis()) {
			blockedUntil.remove(ip);
			return false;
		}
		return true;
	}
}
