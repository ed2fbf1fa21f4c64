package tracking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

/**
 * Counts the requests for each path.
 */
public class RequestTracker {
	private static RequestTracker singleton = null;
	private final Map<String, AtomicLong> hits = new ConcurrentHashMap<String, AtomicLong>();

	public static synchronized RequestTracker getInstance() {
		if (singleton == null) {
			singleton = new RequestTracker();
		}
		return singleton;
	}

	public void track(HttpServletRequest request) {
		hits.computeIfAbsent(request.getRequestURI(), k -> new AtomicLong()).incrementAndGet();
	}
}
