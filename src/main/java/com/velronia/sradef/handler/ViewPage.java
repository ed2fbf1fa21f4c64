package com.velronia.sradef.handler;

import javax.servlet.http.HttpServletResponse;

import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * Shows the page named by the request attribute pageId (set by the page controllers from the
 * URL, e.g. about.htm gives "about"; none gives "home"): the JSP /pages/&lt;pageId&gt;.jsp inside
 * the /Page.jsp frame. A page that does not exist gives a 404.
 */
public class ViewPage extends WorkerHandler {

	@Override
	public boolean handle() throws Exception {
		Object pageId = request.getAttribute("pageId");
		// A missing or empty pageId shows "home".
		String page = pageId == null || pageId.toString().isEmpty() ? "home" : pageId.toString();
		String path = "/pages/" + page + ".jsp";
		// Only word characters and hyphens, in segments joined by single slashes, pass. So dots,
		// "..", and leading or doubled slashes never reach the path. A name that passes but has no
		// JSP also gets a 404.
		if (!page.matches("[\\w\\-]+(/[\\w\\-]+)*") || request.getServletContext().getResource(path) == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return false;
		}
		request.setAttribute("pagePath", path);
		dispatchToJsp("/Page.jsp");
		return true;
	}
}
