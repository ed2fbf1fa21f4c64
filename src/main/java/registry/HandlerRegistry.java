package registry;

import java.util.Map;

import mapping.HiddenOperation;

/**
 * Told about the handler classes of the operations read from WorkerMappings.xml; nothing here needs them.
 */
public class HandlerRegistry {
	private static HandlerRegistry singleton = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized HandlerRegistry getInstance() {
		if (singleton == null) {
			singleton = new HandlerRegistry();
		}
		return singleton;
	}

	/**
	 * Ignores the map and keeps nothing.
	 */
	public void registerOperations(Map<String, HiddenOperation> operations) {
	}
}
