package callbacks;

import java.io.File;

/**
 * Callback for processing a file.
 */
public interface FileHandler {

	/**
	 * This method should be called to process a file
	 */
	public void process(Object source, File targetFile, int maxRetries, int notifyAfter );
}
