package util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Accepts files whose name matches a regular expression or ends with one of the given extensions,
 * optionally only those modified since a time. The scan mode selects files (1), folders (2) or
 * both (3).
 */
public class RegexFileFilter implements FileFilter {

	private Pattern pattern;
	private final List<String> extensions = new ArrayList<>();
	private long modifiedSince;
	private boolean checkModified;
	/**
	 * scanMode is a bit mask: TYPE_FILE 1, TYPE_DIRECTORY 2, and TYPE_ANY 3 for both.
	 */
	private int scanMode = FileUtils.TYPE_ANY;

	public RegexFileFilter() {
	}

	/** Accepts files only. */
	public RegexFileFilter(boolean filesOnly) {
		this.scanMode = FileUtils.TYPE_FILE;
	}

	public void setPattern(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	public void addExtension(String extension) {
		// Stored in lower case and compared with the lower-cased name, so ".TXT" and ".txt" match
		// alike.
		extensions.add(extension.toLowerCase());
	}

	public void setModifiedSince(long time) {
		this.modifiedSince = time;
	}

	public void setCheckModified(boolean checkModified) {
		this.checkModified = checkModified;
	}

	public void setScanMode(int scanMode) {
		this.scanMode = scanMode;
	}

	@Override
	public boolean accept(File file) {
		boolean isDir = file.isDirectory();
		if ((isDir && (scanMode & FileUtils.TYPE_DIRECTORY) == 0) || (!isDir && (scanMode & FileUtils.TYPE_FILE) == 0)) {
			return false;
		}
		String name = file.getName();
		// matches() requires the whole name to match, not just a part of it.
		if (pattern != null && !pattern.matcher(name).matches()) {
			return false;
		}
		// When both a pattern and extensions are set, a name must pass both. Folders are tested
		// the same way.
		if (!extensions.isEmpty() && extensions.stream().noneMatch(name.toLowerCase()::endsWith)) {
			return false;
		}
		// The time bound is inclusive and applies only when checkModified is set.
		return !checkModified || file.lastModified() >= modifiedSince;
	}
}
