package app.http;

/**
 * Called after each chunk is written; with append, downloadedBytes includes bytes already in the
 * file.
 */
public interface ProgressListener {
	/**
	 * @param totalBytes Total size of file if remote server sets Content-Length header; -1 otherwise.
	 * @param downloadedBytes
	 * @param lastBytesDownloaded -- How much bytes since the last progress notification. This information can be used with timer
	 *                            to estimate the rate at which the bytes are being downloaded.
	 * @return true if the download should continue; false to stop it.
	 */
	public boolean onProgress(long totalBytes, long downloadedBytes, int lastBytesDownloaded);
}
