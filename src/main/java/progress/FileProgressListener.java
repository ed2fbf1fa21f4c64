package progress;

import java.io.File;

/**
 * Receives the progress of a file transfer; returns false to stop it.
 */
public interface FileProgressListener {

	boolean onProgress(File file, long done, long increment, int iterationIndex, boolean failedAttempt);
}
