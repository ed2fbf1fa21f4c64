package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import progress.JobProgressListener;
import utils.FileEncryptor;

/**
 * Encrypts (type 0) or decrypts (type 1) a file, or the files of a folder, in place with a
 * password, reporting each file and the percent done to the listener.
 */
public class EncryptDecryptRunner {

	/**
	 * Any other type, not only 1, decrypts.
	 */
	public static final int ENCRYPT = 0;
	private static final int JOB_NUMBER = 1;

	private JobProgressListener listener;
	private StringBuffer errorLog;

	/** Also appends a line to errorLog for each file that could not be converted. */
	public EncryptDecryptRunner(JobProgressListener listener, StringBuffer errorLog) {
		this.listener = listener;
		this.errorLog = errorLog;
	}

	/** Converts the files of folder (and of its sub-folders if recursive); false if any failed. */
	public boolean process(File folder, int convType, String password, boolean recursive) {
		List<File> files = new ArrayList<File>();
		collectFiles(folder, recursive, files);
		return convert(files, convType, password);
	}

	/** Converts one file; false if it failed. */
	public boolean process(File file, int convType, String password) {
		return convert(Collections.singletonList(file), convType, password);
	}

	/**
	 * An unlistable folder is logged and skipped, and does not make process return false. Only
	 * files are collected; folders are never converted themselves.
	 */
	private void collectFiles(File folder, boolean recursive, List<File> files) {
		File[] children = folder.listFiles();
		if (children == null) {
			LoggingFW.log(30000, this, "Unable to list " + folder);
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				if (recursive) {
					collectFiles(child, true, files);
				}
			} else {
				files.add(child);
			}
		}
	}

	private boolean convert(List<File> files, int convType, String password) {
		FileEncryptor encryptor = new FileEncryptor();
		boolean allDone = true;
		// An empty list skips the loop, so there is no division by zero, and the result is true.
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			listener.updateCurrentlyProcessing(JOB_NUMBER, LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING", file.getAbsolutePath()));
			// The temporary file sits beside the original, so the move replaces it within the same
			// folder.
			File temp = new File(file.getParentFile(), file.getName() + ".edtmp");
			try {
				if (convType == ENCRYPT) {
					encryptor.encrypt(file, temp, password, true);
				} else {
					encryptor.decrypt(file, temp, password, true);
				}
				// Read before the move, which gives the file the temporary's time; restoring it
				// keeps the original time.
				long lastModified = file.lastModified();
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				file.setLastModified(lastModified);
			} catch (Exception e) {
				// Any partial output is removed, and processing goes on with the next file.
				temp.delete();
				allDone = false;
				LoggingFW.log(40000, this, "Unable to process " + file + ". " + e.getMessage());
				String error = "Unable to process " + file.getAbsolutePath() + ". " + e.getMessage();
				errorLog.append(error).append(System.lineSeparator());
				listener.updateCurrentlyProcessing(JOB_NUMBER, error);
			}
			// Reported after every file, failed or not; e.g. with 3 files: 33, 66, 100.
			listener.updatePercentDone(JOB_NUMBER, (i + 1) * 100 / files.size());
		}
		return allDone;
	}
}
