package com.velronia.sradef;

import com.velronia.sradef.servlet.helper.WorkerHandler;

/** Test handler: shows what it receives. */
public class EchoHandler extends WorkerHandler {
	@Override
	public boolean handle() {
		// The request's class shows whether the handler got the filtered request or the
		// container's own.
		displayRawHtml("class=" + request.getClass().getSimpleName() + ";text=" + request.getParameter("text") + ";pwd=" + request.getParameter("pwd"));
		return true;
	}
}
