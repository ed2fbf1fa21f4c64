package tasks;

/**
 * A task run by ShutdownTasks.
 */
public interface PatchTask {
	String getName();

	/**
	 * programTerminating arrives unchanged from ShutdownTasks.execute.
	 */
	void execute(boolean programTerminating);
}
