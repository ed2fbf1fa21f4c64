package utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import util.FileUtils;
import util.RegexFileFilter;

/**
 * Searches folders for entries by type and name.
 */
public class DirectoryUtils {

	/**
	 * Names of the entries of the given type (FileUtils.TYPE_FILE, TYPE_DIRECTORY, or any other value for both)
	 * whose name matches the regular expression, found in the folder or any folder below it, sorted by name.
	 */
	public static List<String> findNames(File dir, int type, String regex) {
		// Only names are collected, not paths, so a name found in two folders appears twice.
		List<String> names = new ArrayList<String>();
		collectNames(dir, type, Pattern.compile(regex), names);
		Collections.sort(names);
		return names;
	}

	private static void collectNames(File dir, int type, Pattern pattern, List<String> names) {
		// listFiles gives null for a folder that cannot be read or is not a folder. That branch is
		// then skipped silently.
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			boolean typeMatches = type == FileUtils.TYPE_DIRECTORY ? child.isDirectory() : type == FileUtils.TYPE_FILE ? child.isFile() : true;
			// matches() needs the whole name to match the regex, not a part of it.
			if (typeMatches && pattern.matcher(child.getName()).matches()) {
				names.add(child.getName());
			}
			// The search goes into every sub-folder, including those that did not match the type
			// or the pattern.
			if (child.isDirectory()) {
				collectNames(child, type, pattern, names);
			}
		}
	}

	/**
	 * Counts the entries under the folder accepted by the filter, going into sub-folders when recursive.
	 */
	public static long countMatching(File dir, boolean recursive, RegexFileFilter filter) {
		// An unreadable folder or a plain file counts as 0.
		File[] children = dir.listFiles();
		if (children == null) {
			return 0;
		}
		long count = 0;
		for (File child : children) {
			// The filter also sees folders; whether they count is the filter's choice.
			if (filter.accept(child)) {
				count++;
			}
			if (recursive && child.isDirectory()) {
				count += countMatching(child, true, filter);
			}
		}
		return count;
	}
}
