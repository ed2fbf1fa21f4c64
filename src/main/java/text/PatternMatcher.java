package text;

import java.util.regex.Pattern;

/**
 * Tells whether a regular expression occurs in a text.
 */
public final class PatternMatcher {

	private PatternMatcher() {
	}

	/** True when the regex matches some part of the text. */
	public static boolean matches(String text, String regex) {
		// Uses find, so "b" matches "abc"; anchor the regex for a whole-text match. Null text
		// gives false without compiling.
		return text != null && Pattern.compile(regex).matcher(text).find();
	}
}
