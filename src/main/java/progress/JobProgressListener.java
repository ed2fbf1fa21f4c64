package progress;

/**
 * Receives the progress of a numbered job.
 */
public interface JobProgressListener {

	/**
	 * percentComplete runs from 0 to 100; EncryptDecryptRunner sends it after each file.
	 */
	void updatePercentDone(int jobNumber, int percentComplete);

	void updateCurrentlyProcessing(int jobNumber, String message);
}
