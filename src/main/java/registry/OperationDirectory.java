package registry;

import java.util.Map;

import mapping.HiddenOperation;

/**
 * Told about the operations read from WorkerMappings.xml; nothing here needs them.
 */
public class OperationDirectory {
	private static OperationDirectory singleton = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized OperationDirectory getInstance() {
		if (singleton == null) {
			singleton = new OperationDirectory();
		}
		return singleton;
	}

	/**
	 * Ignores the map and keeps nothing.
	 */
	public void registerOperations(Map<String, HiddenOperation> ops) {
	}
}
