package common;

/**
 * String checks.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Null and "" give false; a string of spaces gives true.
	 */
	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}
}
