package util;

import java.util.Base64;

/**
 * Standard Base64 without line breaks.
 */
public final class Base64Codec {

	private Base64Codec() {
	}

	public static byte[] encode(byte[] data) {
		// Output is padded with '=', e.g. 1 byte gives 4 characters ending in "==".
		return Base64.getEncoder().encode(data);
	}
}
