package com.velronia.syncrify.standin;

import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syncrify.api.SampleUserManager;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stand-in for the Syncrify server's mail service (operation {@code usps}): instead of
 * sending, it writes each mail as a file {@code <time>_<to>.eml} into the folder named by
 * the system property {@code syncrify.mail.folder} (default {@code mail}).
 * Form fields: u, p, to, subject, body, html, b64.
 */
public class MailHandler extends WorkerHandler {

	@Override
	public boolean handle() throws Exception {
		String code;
		String message;
		if (new SampleUserManager().fetchUserHolder(request.getParameter("u"), request.getParameter("p")) == null) {
			code = "-1";
			message = "Invalid login or password";
		} else {
			String body = request.getParameter("body") == null ? "" : request.getParameter("body");
			if ("true".equals(request.getParameter("b64"))) {
				body = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
			}
			File folder = new File(System.getProperty("syncrify.mail.folder", "mail"));
			folder.mkdirs();
			String to = request.getParameter("to") == null ? "" : request.getParameter("to");
			File mail = new File(folder, System.currentTimeMillis() + "_" + to.replaceAll("[^\\w.@-]", "_") + ".eml");
			String text = "From: " + request.getParameter("u") + "\r\nTo: " + to + "\r\nSubject: " + request.getParameter("subject")
					+ "\r\nContent-Type: " + ("true".equals(request.getParameter("html")) ? "text/html" : "text/plain") + "; charset=UTF-8\r\n\r\n" + body;
			Files.write(mail.toPath(), text.getBytes(StandardCharsets.UTF_8));
			code = "1";
			message = "Mail written to " + mail.getName();
		}
		response.setContentType("text/xml; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response code=\"" + code + "\"><message>" + message + "</message><payload></payload></response>");
		out.flush();
		return true;
	}
}
