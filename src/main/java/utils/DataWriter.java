package utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the binary fields of the client/server upload protocol: big-endian ints and
 * strings as an int byte count (-1 for null) followed by the UTF-8 bytes.
 */
public final class DataWriter {

	private DataWriter() {
	}

	public static void writeInt(OutputStream out, int value) throws IOException {
		// Writes 4 bytes, most significant first, with no buffering; 258 gives 00 00 01 02.
		new DataOutputStream(out).writeInt(value);
	}

	public static void writeString(OutputStream out, String value) throws IOException {
		// -1 marks null, so null and "" (count 0) stay distinct.
		if (value == null) {
			writeInt(out, -1);
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The count is bytes, not characters: "Zürich" has 6 characters but 7 bytes.
		writeInt(out, bytes.length);
		out.write(bytes);
	}
}
