package protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import utils.DataWriter;

/**
 * A binary response of the client/server protocol: int type, string message, int line
 * count, the lines, long data length (-1: none), then the data bytes.
 * Types: 1 error ({@link ErrorResponse}), 2 done, 5 rename done.
 */
public class ServerResponse {
	/**
	 * These codes are written as the first int of each response and must agree on both ends.
	 */
	public static final int ERROR = 1;
	public static final int OK = 2;
	public static final int RENAMED = 5;

	private int type;
	private String message;
	private List<String> lines = new ArrayList<>();
	private long dataLength = -1;
	private InputStream data;

	public ServerResponse(int type, String message) {
		this.type = type;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public List<String> getLines() {
		return lines;
	}

	public ServerResponse addLine(String line) {
		lines.add(line);
		return this;
	}

	public long getDataLength() {
		return dataLength;
	}

	/** The data that follows the response, positioned at its first byte. */
	public InputStream getData() {
		return data;
	}

	public void setData(InputStream data, long length) {
		this.data = data;
		this.dataLength = length;
	}

	public static ServerResponse read(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		int type = in.readInt();
		String message = ProtocolRequest.readString(in);
		// Type 1 is built as an ErrorResponse so that callers can tell errors apart by class.
		ServerResponse answer = type == ERROR ? new ErrorResponse(message) : new ServerResponse(type, message);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			answer.lines.add(ProtocolRequest.readString(in));
		}
		// -1 means that no data follows.
		answer.dataLength = in.readLong();
		// The data is the live input stream itself, so exactly dataLength bytes must be consumed
		// before the next response is read from it.
		answer.data = in;
		return answer;
	}

	public void writeTo(OutputStream output) throws IOException {
		DataOutputStream out = new DataOutputStream(output);
		out.writeInt(type);
		DataWriter.writeString(out, message);
		out.writeInt(lines.size());
		for (String line : lines) {
			DataWriter.writeString(out, line);
		}
		// Without data, -1 is written even if a length was set.
		out.writeLong(data == null ? -1 : dataLength);
		if (data != null) {
			ProtocolRequest.copy(data, out, dataLength);
		}
		out.flush();
	}
}
