package util;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import callbacks.FileHandler;
import progress.FileProgressListener;

/**
 * Static helpers for files, streams, strings, numbers and dates used throughout the tree.
 */
public final class FileUtils {

	public static final String FILE_SEPARATOR = File.separator;
	public static final String LINE_SEPARATOR = System.lineSeparator();
	public static final int TYPE_FILE = 1;
	public static final int TYPE_DIRECTORY = 2;
	public static final int TYPE_ANY = 3;

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private FileUtils() {
	}

	// ---------------------------------------------------------------- numbers

	public static int parseInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			// Surrounding spaces are allowed. Anything else that can't be parsed, including
			// overflow, gives def.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	/** Parses a version such as "105" or "1.0.5" into a comparable number (its digits). */
	public static long parseVersion(String s, int def) {
		if (s == null) {
			return def;
		}
		// Only the digits are kept, so "1.0.5" and "105" both give 105. Text without digits, or a
		// value beyond Long.MAX_VALUE, gives def.
		String digits = s.replaceAll("[^\\d]", "");
		try {
			return digits.isEmpty() ? def : Long.parseLong(digits);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean isNumeric(String s) {
		// An empty string is not numeric.
		return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
	}

	public static boolean isIpAddress(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		if (s.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")) {
			return true;
		}
		// IPv6 is checked only loosely: a colon, only hex digits, colons and dots, and at least
		// one hex digit.
		return s.indexOf(':') >= 0 && s.matches("[0-9a-fA-F:.]+") && s.matches(".*[0-9a-fA-F].*");
	}

	/** A random number in [min, max]. */
	public static int randomInt(int min, int max) {
		// max is inclusive. min > max throws, and so does a max of Integer.MAX_VALUE, because max
		// + 1 overflows.
		return ThreadLocalRandom.current().nextInt(min, max + 1);
	}

	// ---------------------------------------------------------------- strings

	/** Replaces every literal occurrence of find in src. */
	public static String replace(String src, String find, String repl) {
		// A null or empty find returns src unchanged; a null repl deletes the matches.
		if (src == null || find == null || find.isEmpty()) {
			return src;
		}
		return src.replace(find, repl == null ? "" : repl);
	}

	/** Replaces each marker+key+marker in the template with the key's value. */
	public static String replaceKeywords(String template, Map<String, String> keywords, String marker) {
		if (template == null || keywords == null) {
			return template;
		}
		String answer = template;
		for (Map.Entry<String, String> entry : keywords.entrySet()) {
			// With key "name" and marker "##", "##name##" is replaced. Keys are applied in map
			// order, so a value containing another key's marked text may be replaced as well.
			answer = replace(answer, marker + entry.getKey() + marker, entry.getValue());
		}
		return answer;
	}

	public static String replaceKeywords(String template, Map<String, String> keywords) {
		return replaceKeywords(template, keywords, "##");
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (Object item : items) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				// A null item appears as "null".
				sb.append(item);
			}
		}
		return sb.toString();
	}

	/** The non-empty segments of a "/" separated path. */
	public static String[] splitPath(String path) {
		List<String> parts = new ArrayList<>();
		if (path != null) {
			// e.g. "/a//b/" gives "a" and "b".
			for (String part : path.split("/")) {
				if (!part.isEmpty()) {
					parts.add(part);
				}
			}
		}
		return parts.toArray(new String[0]);
	}

	/** Escapes a file name for display in HTML. */
	public static String encodeFileName(String name, String charset) {
		if (name == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			// The five characters that are special in HTML text and attributes are escaped;
			// everything else is copied.
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reverses the text and shifts each character up by one. */
	public static String decode(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length() - 1; i >= 0; i--) {
			sb.append((char) (s.charAt(i) + 1));
		}
		return sb.toString();
	}

	public static String stackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** One "key=value" line per property; the values of keys in skipKeys are masked. */
	public static String formatProperties(Properties p, Set<?> skipKeys) {
		StringBuilder sb = new StringBuilder();
		// Keys are sorted and lines end in CRLF on every platform. Only string keys with string
		// values are listed.
		for (String key : new TreeSet<>(p.stringPropertyNames())) {
			String value = (skipKeys != null && skipKeys.contains(key)) ? "********" : p.getProperty(key);
			sb.append(key).append('=').append(value).append("\r\n");
		}
		return sb.toString();
	}

	public static InputStream toInputStream(String s) {
		return new ByteArrayInputStream(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- dates, sizes, durations

	public static String formatDate(long millis) {
		// SimpleDateFormat isn't thread-safe, so each call makes its own. The local time zone is
		// used.
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(millis));
	}

	public static String formatDateTime(long millis) {
		return formatDate(millis);
	}

	public static String formatTime(long millis) {
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(millis));
	}

	public static String getCurrentDate() {
		return formatDate(System.currentTimeMillis());
	}

	/** A human readable size such as "1.5 MB". */
	public static String formatSize(long bytes) {
		String[] units = {"bytes", "KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = 0;
		// e.g. 1536 gives "1.5 KB". Units stop at TB, and below 1024 the plain count is shown.
		// Grouping and decimal signs follow the default locale.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " bytes" : new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
	}

	public static String formatSizeInBytes(long bytes) {
		return new DecimalFormat("#,##0").format(bytes) + " bytes";
	}

	/** Elapsed time as "1h 2m 3s" (or "450 ms" below a second). */
	public static String formatElapsed(long ms) {
		if (ms < 1000) {
			return ms + " ms";
		}
		long s = ms / 1000;
		StringBuilder sb = new StringBuilder();
		// e.g. 3723000 ms gives "1h 2m 3s", and 3600000 gives "1h 0m 0s". Minutes are always shown
		// when hours are.
		if (s >= 3600) {
			sb.append(s / 3600).append("h ");
		}
		if (s >= 60) {
			sb.append((s % 3600) / 60).append("m ");
		}
		return sb.append(s % 60).append('s').toString();
	}

	// ---------------------------------------------------------------- file and stream I/O

	public static String readFile(File file) throws IOException {
		// Decodes as UTF-8 after loading the whole file into memory.
		return new String(readBytes(file), StandardCharsets.UTF_8);
	}

	public static String readFile(String path) throws IOException {
		return readFile(new File(path));
	}

	public static byte[] readBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static List<String> readLines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	/** Reads the whole stream as UTF-8 text and closes it; null when it can't be read. */
	public static String readStream(InputStream in) {
		if (in == null) {
			return null;
		}
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			input.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean writeFile(File file, String text) {
		return writeFile(file, text, "UTF-8");
	}

	public static boolean writeFile(File file, String text, String encoding) {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				// The result of mkdirs is ignored; a folder that can't be made shows up as an
				// IOException from the write, and so as false.
				parent.mkdirs();
			}
			// An existing file is replaced. An unknown encoding throws an unchecked exception
			// instead of returning false.
			Files.write(file.toPath(), text.getBytes(Charset.forName(encoding)));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Copies the stream into the file and closes the stream. */
	public static boolean saveStream(File file, InputStream in) {
		try (InputStream input = in) {
			// An existing file is replaced.
			Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes the bytes [from, to) of the file to the stream; returns the number written. The listener is not told. */
	public static long copyRange(File src, OutputStream out, long from, long to, FileProgressListener listener) throws IOException {
		long written = 0;
		byte[] buffer = new byte[65536];
		try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
			raf.seek(from);
			while (from + written < to) {
				// The cast is safe because the length is at most the 64 KB buffer.
				int n = raf.read(buffer, 0, (int) Math.min(buffer.length, to - from - written));
				// Reaching the end of the file before "to" stops early, so the result can be less
				// than to - from.
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				written += n;
			}
		}
		out.flush();
		return written;
	}

	/**
	 * Copies a folder recursively. Existing files are replaced only when overwrite is set; a failed
	 * file copy is tried maxRetries more times. The handler is not told. Returns the number of files copied.
	 */
	public static int copyFolder(File src, File dst, FileHandler handler, boolean overwrite, int maxRetries) throws IOException {
		if (!src.isDirectory()) {
			return 0;
		}
		// Folders are created even when none of their files gets copied.
		if (!dst.isDirectory() && !dst.mkdirs()) {
			throw new IOException("Unable to create " + dst);
		}
		int count = 0;
		File[] children = src.listFiles();
		if (children == null) {
			return 0;
		}
		for (File child : children) {
			File target = new File(dst, child.getName());
			if (child.isDirectory()) {
				count += copyFolder(child, target, handler, overwrite, maxRetries);
			} else if (overwrite || !target.exists()) {
				// Tries maxRetries + 1 times in all, without pausing. The last failure propagates
				// and ends the whole copy.
				for (int attempt = 0; ; attempt++) {
					try {
						// Attributes such as the modification time are copied along with the
						// content.
						Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
						break;
					} catch (IOException e) {
						if (attempt >= maxRetries) {
							throw e;
						}
					}
				}
				// The count includes files copied in subfolders.
				count++;
			}
		}
		return count;
	}

	/** Deletes a folder with everything in it. */
	public static boolean deleteFolder(File folder) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				// A symbolic link to a folder is deleted as a link; its target is left alone.
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
					deleteFolder(child);
				} else {
					// Failures here are not reported by themselves; they show up when the folder
					// delete below then fails, which is the result.
					child.delete();
				}
			}
		}
		return folder.delete();
	}

	/** Reads at most maxRows rows of the result set, each as an array of its column values. */
	public static List<String[]> readRows(ResultSet rs, int maxRows) throws SQLException {
		List<String[]> rows = new ArrayList<>();
		int columns = rs.getMetaData().getColumnCount();
		// The row limit is checked before next(), so the cursor never moves past the last row
		// returned.
		while (rows.size() < maxRows && rs.next()) {
			String[] row = new String[columns];
			for (int i = 0; i < columns; i++) {
				// JDBC numbers columns from 1.
				row[i] = rs.getString(i + 1);
			}
			rows.add(row);
		}
		return rows;
	}

	// ---------------------------------------------------------------- process and UI

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public static String getProcessId() {
		return String.valueOf(ProcessHandle.current().pid());
	}

	public static void showError(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/** Asks a question; true when the first option is chosen. */
	public static boolean confirm(Component parent, String title, String message, String[] options) {
		// options needs at least one entry. Closing the dialog returns -1 and so gives false.
		return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0;
	}

	/**
	 * Lets the user pick a file; mode is JFileChooser's FILES_ONLY (0), DIRECTORIES_ONLY (1) or
	 * FILES_AND_DIRECTORIES (2, also for any other value). Returns null on cancel.
	 */
	public static File chooseFile(Component parent, File start, String title, boolean open, int mode) {
		JFileChooser chooser = new JFileChooser(start);
		if (title != null && !title.isEmpty()) {
			chooser.setDialogTitle(title);
		}
		chooser.setFileSelectionMode(mode >= 0 && mode <= 1 ? mode : JFileChooser.FILES_AND_DIRECTORIES);
		int answer = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
