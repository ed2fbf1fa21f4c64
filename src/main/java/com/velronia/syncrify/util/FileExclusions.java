package com.velronia.syncrify.util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Files no profile ever backs up: system and temporary files, and the engine's own
 * partial downloads. Extra patterns (regular expressions on the name) can be given in
 * the system property {@code syncrify.global.exclusions}.
 */
public class FileExclusions {
	private static final Pattern DEFAULT = Pattern.compile("(?i)(thumbs\\.db|desktop\\.ini|\\.ds_store|~\\$.*|.*\\.tmp|.*\\.syncrify\\.part|.*\\.[0-9]+_[0-9]+_[0-9]+_synver)");
	private static final String EXTRA = System.getProperty("syncrify.global.exclusions", "");

	public static boolean isExcluded(File file) {
		String name = file.getName();
		return DEFAULT.matcher(name).matches() || (EXTRA.length() > 0 && name.matches(EXTRA));
	}
}
