package runtime;

/**
 * Checks on the running Java.
 */
public class JavaRuntimeChecks {
	/** True on Java 11 or later, where SSLv2Hello, TLSv1 and TLSv1.1 are obsolete. */
	public static boolean isModernJava() {
		// feature() is the major version, e.g. 17 for "17.0.2".
		return Runtime.version().feature() >= 11;
	}
}
