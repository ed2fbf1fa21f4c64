package com.velronia.syncrify.client.web.fe.shared;

/**
 * Checks the input of the scfeServer call, on the client and on the server.
 */
public class FieldVerifier {

	/**
	 * @param name the name to check
	 * @return true when the name holds at least four characters
	 */
	public static boolean isValidName(String name) {
		// Checks length only: "abcd" passes, while "abc" and null fail.
		return name != null && name.length() > 3;
	}
}
