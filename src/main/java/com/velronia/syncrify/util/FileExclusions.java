package com.velronia.syncrify.util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Files no profile ever backs up: system and temporary files, and the engine's own
 * partial downloads.
 */
public class FileExclusions {
	/**
	 * The whole name must match, ignoring case; e.g. "Thumbs.DB" and "a.1_2_3_synver" are
	 * excluded.
	 */
	private static final Pattern DEFAULT = Pattern.compile("(?i)(thumbs\\.db|desktop\\.ini|\\.ds_store|~\\$.*|.*\\.tmp|.*\\.syncrify\\.part|.*\\.[0-9]+_[0-9]+_[0-9]+_synver)");

	public static boolean isExcluded(File file) {
		return DEFAULT.matcher(file.getName()).matches();
	}
}
