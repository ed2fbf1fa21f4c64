package com.velronia.sradef.servlet.helper;

import java.sql.Connection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class of the operation handlers. WorkerFactory creates one per request for the operation
 * mapped to it and hands it the worker of the session, the request and the response.
 */
public abstract class WorkerHandler {
	protected AdminWorker worker;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	private int authorizationLevel;
	private Connection dbConnection;

	/** Does the work of the operation and writes the response. */
	public abstract boolean handle() throws Exception;

	public int getAuthorizationLevel() { return authorizationLevel; }
	public void setAuthorizationLevel(int authorizationLevel) { this.authorizationLevel = authorizationLevel; }

	public void setWorker(AdminWorker worker) { this.worker = worker; }
	public void setRequest(HttpServletRequest request) { this.request = request; }
	public void setResponse(HttpServletResponse response) { this.response = response; }

	public Connection getDbConnection() { return dbConnection; }
	public void setDbConnection(Connection dbConnection) { this.dbConnection = dbConnection; }

	/**
	 * Checks the request's parameters: names must be plain (letters, digits, _ . - [ ]) and values
	 * may hold no control characters except tab and line breaks; in strict mode, values may hold
	 * no HTML tag characters (&lt; &gt;) either.
	 */
	public boolean validateRequestParameters(boolean strict) {
		// A request with no parameters passes.
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// A name with any other character, such as a space or a quote, rejects the whole
			// request.
			if (!name.matches("[\\w.\\-\\[\\]]+")) {
				return false;
			}
			for (String value : request.getParameterValues(name)) {
				for (int i = 0; i < value.length(); i++) {
					char c = value.charAt(i);
					// Rejects C0 control characters other than tab, CR and LF, and also DEL (127).
					// For example, a NUL fails. Characters above 127 pass.
					if ((c < 32 && c != '\t' && c != '\r' && c != '\n') || c == 127 || (strict && (c == '<' || c == '>'))) {
						return false;
					}
				}
			}
		}
		return true;
	}

	protected void dispatchToJsp(String path) {
		worker.dispatchToJSP(path, request, response);
	}

	protected void displayRawHtml(String html) {
		worker.displayRawHtml(html, request, response);
	}
}
