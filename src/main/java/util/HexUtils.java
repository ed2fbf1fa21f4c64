package util;

import java.util.HexFormat;

/**
 * Hexadecimal text of bytes.
 */
public final class HexUtils {

	private HexUtils() {
	}

	public static String toHex(byte[] data) {
		// Gives lower-case pairs with no separator, e.g. {0x0f, 0xa0} gives "0fa0". Null gives the
		// text "null".
		return data == null ? "null" : HexFormat.of().formatHex(data);
	}
}
