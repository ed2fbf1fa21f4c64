package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public final class RegexHelper {

	private RegexHelper() {
	}

	/** The first part of the text that matches the regex, or null when nothing does. */
	public static String findMatch(String text, String regex) {
		if (text == null) {
			return null;
		}
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group() : null;
	}
}
