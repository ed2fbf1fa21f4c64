package registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mapping.HiddenOperation;

/**
 * Index of the handler classes: for each handler class, the operations mapped to it.
 */
public class HandlerRegistry {
	private static HandlerRegistry singleton = null;
	private final Map<String, List<String>> operationsByClass = new HashMap<String, List<String>>();

	public static synchronized HandlerRegistry getInstance() {
		if (singleton == null) {
			singleton = new HandlerRegistry();
		}
		return singleton;
	}

	public synchronized void registerOperations(Map<String, HiddenOperation> operations) {
		for (HiddenOperation op : operations.values()) {
			operationsByClass.computeIfAbsent(op.getClassName(), k -> new ArrayList<String>()).add(op.getOperation());
		}
	}
}
