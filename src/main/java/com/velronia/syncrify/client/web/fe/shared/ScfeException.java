/*
 * A checked exception for front-end operations that carries an int error code. The no-arg
 * constructor leaves the code at 0, which matches none of the EC_ constants (1000 to 1003).
 */
package com.velronia.syncrify.client.web.fe.shared;

public class ScfeException extends Exception {
	public static final int EC_UNABLE_TO_RUN_BACKUP = 1000;
	public static final int EC_REQUEST_NOT_FROM_LOCALHOST = 1001;
	public static final int EC_INVALID_SESSION = 1002;
	public static final int EC_INVALID_INPUT = 1003;
	
	private int eCode;
	
	public ScfeException () {	
	}

	/**
	 * @param string
	 * @param eCode
	 */
	public ScfeException(String string, int eCode) {
		super(string);
		this.eCode = eCode;
	}

	public int getECode() {
		return eCode;
	}
	
}
