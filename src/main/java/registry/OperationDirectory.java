package registry;

import java.util.Map;
import java.util.TreeMap;

import mapping.HiddenOperation;

/**
 * Directory of the operations read from WorkerMappings.xml, by name.
 */
public class OperationDirectory {
	private static OperationDirectory singleton = null;
	private final Map<String, HiddenOperation> operations = new TreeMap<String, HiddenOperation>();

	public static synchronized OperationDirectory getInstance() {
		if (singleton == null) {
			singleton = new OperationDirectory();
		}
		return singleton;
	}

	public synchronized void registerOperations(Map<String, HiddenOperation> ops) {
		operations.putAll(ops);
	}
}
