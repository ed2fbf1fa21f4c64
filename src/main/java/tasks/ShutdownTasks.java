package tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * The tasks to run when the program ends (or when asked).
 */
public class ShutdownTasks {
	private static ShutdownTasks singleton = null;
	/**
	 * Copy-on-write lets tasks register while execute iterates; a running pass sees only the tasks
	 * present when it began.
	 */
	private final List<PatchTask> tasks = new CopyOnWriteArrayList<PatchTask>();

	public static synchronized ShutdownTasks getInstance() {
		if (singleton == null) {
			singleton = new ShutdownTasks();
		}
		return singleton;
	}

	public void register(PatchTask task) {
		tasks.add(task);
	}

	public void execute(boolean programTerminating) {
		for (PatchTask task : tasks) {
			// A failure is logged and the remaining tasks still run, in registration order.
			try {
				task.execute(programTerminating);
			} catch (Throwable t) {
				LoggingFW.log(40000, this, "Task " + task.getName() + " failed. " + t.getMessage());
			}
		}
	}
}
