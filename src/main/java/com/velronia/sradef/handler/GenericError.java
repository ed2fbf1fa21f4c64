package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * Error page handler that carries its own title and message instead of reading them from the
 * request.
 */
public class GenericError extends WorkerHandler {
	
	private String title;
	private String message;
	
	public GenericError(AdminWorker worker, String title, String message){
		setWorker(worker);
		this.title=title;
		this.message=message;
	}
	/**
	 * Passes the title and message to GenericError.jsp, which displays them as a
	 * general error page.
	 */
	@Override
	public boolean handle() {
		request.setAttribute("title", this.title);
		request.setAttribute("message", this.message);
		StringBuilder errorMsg = new StringBuilder();
		// Title goes in an h2 heading, then CRLF, then the message; e.g. "Oops" and "Gone" give
		// "<h2>Oops</h2>\r\nGone".
		errorMsg.append("<h2>").append(this.title).append("</h2>\r\n").append(this.message);
		request.setAttribute("errorMsg", errorMsg.toString());
		dispatchToJsp("/GenericError.jsp");
		return true;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

}
