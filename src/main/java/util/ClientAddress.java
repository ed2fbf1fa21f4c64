package util;

import javax.servlet.http.HttpServletRequest;

/**
 * The address of the client that sent a request.
 */
public final class ClientAddress {

	private ClientAddress() {
	}

	public static String getAddress(HttpServletRequest request) {
		// This is the direct peer's address; behind a proxy it is the proxy's.
		return request.getRemoteAddr();
	}
}
