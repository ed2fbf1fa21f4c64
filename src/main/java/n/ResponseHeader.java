package n;

/**
 * One HTTP response header, parsed from a "Name: value" line.
 */
public class ResponseHeader {
	private String name;
	private String value;

	/** Splits the line at the first separator; false when there is no name. */
	public boolean parse(String line, String separator) {
		// Only the first separator splits: "X-Time: 10:30" with ": " gives the value "10:30".
		int pos = line.indexOf(separator);
		// A missing or leading separator; the previous name and value are kept.
		if (pos <= 0) {
			return false;
		}
		name = line.substring(0, pos).trim();
		value = line.substring(pos + separator.length()).trim();
		return !name.isEmpty();
	}

	public String getName() { return name; }

	public String getValue() { return value; }
}
