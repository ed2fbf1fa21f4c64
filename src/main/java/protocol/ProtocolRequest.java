package protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import utils.DataWriter;

/**
 * A binary request of the client/server protocol (see ClientUtils for the layout):
 * int protocol, int jobId, long timeStamp, int field count, the fields as pairs of
 * strings, long payload length (-1: none), then the payload bytes.
 * A string is an int byte count (-1 for null) followed by its UTF-8 bytes.
 */
public class ProtocolRequest {
	public static final int VERIFY = 1;
	public static final int PASSWORD_TOKEN = 2;
	public static final int LIST_PROFILES = 3;
	public static final int SELECTION_FILTER = 4;
	public static final int LIST_FOLDER = 5;
	public static final int UPLOAD = 6;
	public static final int DOWNLOAD = 7;
	public static final int DELETE = 8;
	public static final int LIST_VERSIONS = 9;
	public static final int REBUILD_VERSION = 10;
	public static final int CLEANUP_VERSION = 11;
	public static final int RENAME = 12;
	public static final int BUILD_NUMBER = 13;

	protected int protocol;
	protected int jobId;
	protected long timeStamp;
	/**
	 * Insertion order is kept, so fields are written in the order they were set; a repeated key
	 * keeps its first position with its last value.
	 */
	protected Map<String, String> fields = new LinkedHashMap<>();
	private File payload;
	private long payloadLength = -1;
	private InputStream payloadStream;

	public ProtocolRequest(int protocol, int jobId, long timeStamp) {
		this.protocol = protocol;
		this.jobId = jobId;
		this.timeStamp = timeStamp;
	}

	public int getProtocol() {
		return protocol;
	}

	public ProtocolRequest set(String key, Object value) {
		// A null value is kept as null, which the layout writes as count -1.
		fields.put(key, value == null ? null : value.toString());
		return this;
	}

	public String get(String key) {
		return fields.get(key);
	}

	public long getLong(String key, long def) {
		try {
			// A missing field, or one that is not a number, gives def.
			return Long.parseLong(fields.get(key));
		} catch (Exception e) {
			return def;
		}
	}

	public void setUserName(String userName) {
		set("user", userName);
	}

	public void setPassword(String password) {
		set("pwd", password);
	}

	public void setProfileId(String profileId) {
		set("profile", profileId);
	}

	/** The file sent after the fields. */
	public void setPayload(File payload) {
		this.payload = payload;
		// The length is taken now. If the file shrinks before writeTo, copy throws EOFException;
		// bytes added later are not sent.
		this.payloadLength = payload.length();
	}

	public long getPayloadLength() {
		return payloadLength;
	}

	/** The payload of a request read by {@link #read(InputStream)}, positioned at its first byte. */
	public InputStream getPayloadStream() {
		return payloadStream;
	}

	public void writeTo(OutputStream output) throws IOException {
		DataOutputStream out = new DataOutputStream(output);
		out.writeInt(protocol);
		out.writeInt(jobId);
		out.writeLong(timeStamp);
		out.writeInt(fields.size());
		for (Map.Entry<String, String> e : fields.entrySet()) {
			DataWriter.writeString(out, e.getKey());
			DataWriter.writeString(out, e.getValue());
		}
		// -1 tells the reader that there is no payload.
		out.writeLong(payload == null ? -1 : payloadLength);
		if (payload != null) {
			try (InputStream in = new FileInputStream(payload)) {
				copy(in, out, payloadLength);
			}
		}
		// Only flushed, not closed, so the stream stays usable.
		out.flush();
	}

	public static ProtocolRequest read(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		int protocol = in.readInt();
		// The protocol decides the class before the rest is read; RENAME gives a RenameRequest.
		ProtocolRequest answer = protocol == RENAME ? new RenameRequest(in.readInt(), in.readLong()) : new ProtocolRequest(protocol, in.readInt(), in.readLong());
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// Arguments are evaluated left to right, so the key is read before its value; a
			// repeated key keeps the last value.
			answer.fields.put(readString(in), readString(in));
		}
		answer.payloadLength = in.readLong();
		// The payload is not read here; the caller must consume exactly payloadLength bytes before
		// the next request on this stream.
		answer.payloadStream = in;
		return answer;
	}

	static String readString(DataInputStream in) throws IOException {
		int len = in.readInt();
		// Any negative count stands for a null string.
		if (len < 0) {
			return null;
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Copies exactly length bytes. */
	public static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[65536];
		long left = length;
		while (left > 0) {
			// At most 64 KiB per read; e.g. 100000 bytes take at least two reads, 65536 then
			// 34464. A length of 0 or -1 copies nothing.
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
			if (n < 0) {
				throw new EOFException("Stream ended " + left + " bytes early");
			}
			out.write(buffer, 0, n);
			left -= n;
		}
	}
}
