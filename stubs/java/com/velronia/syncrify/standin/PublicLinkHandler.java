package com.velronia.syncrify.standin;

import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syncrify.api.SampleSyncManager;
import com.velronia.syncrify.api.SampleUserManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sync.SyncAccessManager;
import sync.SyncAccessManager.FileType;

/**
 * Stand-in for the Syncrify server's SyncriBox public links (operation {@code pb}), as
 * SyncriBoxUploader calls it. Without {@code st}: log in with u, p (payload: the link's id).
 * {@code st=u}: a chunk (int 1, int chunk, int chunks, int size, string name, bytes).
 * {@code st=cip}: copy a backed-up file (pn, sp, rfn, fs) into the link (code 3).
 * {@code st=f}: finish with expiry ed (ms, 0 none) and dr (r: registered users only); the
 * message is the public URL. {@code st=v&u=..&id=..[&f=name]}: the link's page, or one file.
 * A link's files are kept through SampleSyncManager as profile "PublicLinks", path = id.
 */
public class PublicLinkHandler extends WorkerHandler {
	static final String LINK_PROFILE = "PublicLinks";
	private static final String INFO_FILE = "link.properties";

	private final SyncAccessManager access = new SampleSyncManager();

	@Override
	public boolean handle() throws Exception {
		String step = request.getParameter("st");
		if ("v".equals(step)) {
			view();
			return true;
		}
		HttpSession session = request.getSession(step == null);
		String user = session == null ? null : (String) session.getAttribute("pb.user");
		String id = session == null ? null : (String) session.getAttribute("pb.id");
		if (step == null) {
			user = request.getParameter("u");
			if (new SampleUserManager().fetchUserHolder(user, request.getParameter("p")) == null) {
				reply(-1, "Invalid login or password", "");
				return true;
			}
			id = UUID.randomUUID().toString().replace("-", "");
			linkFolder(user, id).mkdirs();
			session.setAttribute("pb.user", user);
			session.setAttribute("pb.id", id);
			reply(1, "Session started", id);
		} else if (user == null) {
			reply(-4, "No upload session", "");
		} else if ("u".equals(step)) {
			receiveChunk(linkFolder(user, id));
		} else if ("cip".equals(step)) {
			File source = access.getAbsoluteFile(user, request.getParameter("pn"), request.getParameter("sp"), request.getParameter("rfn"), FileType.ftFile);
			if (source != null && source.isFile() && Long.toString(source.length()).equals(request.getParameter("fs"))) {
				Files.copy(source.toPath(), new File(linkFolder(user, id), source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				reply(3, "Copied " + source.getName(), "");
			} else {
				reply(1, "Not on the server", "");
			}
		} else if ("f".equals(step)) {
			Properties info = new Properties();
			info.setProperty("expiry", String.valueOf(request.getParameter("ed")));
			info.setProperty("registeredOnly", String.valueOf("r".equals(request.getParameter("dr"))));
			try (OutputStream out = new FileOutputStream(new File(linkFolder(user, id), INFO_FILE))) {
				info.store(out, "Public link");
			}
			session.invalidate();
			reply(2, request.getRequestURL() + "?operation=pb&st=v&u=" + URLEncoder.encode(user, "UTF-8") + "&id=" + id, "");
		} else {
			reply(-4, "Unknown step " + step, "");
		}
		return true;
	}

	private File linkFolder(String user, String id) {
		return access.getAbsoluteFile(user, LINK_PROFILE, id, "", FileType.ftFolder);
	}

	private void receiveChunk(File folder) throws IOException {
		DataInputStream in = new DataInputStream(request.getInputStream());
		in.readInt();
		int chunk = in.readInt();
		int chunks = in.readInt();
		byte[] data = new byte[in.readInt()];
		byte[] name = new byte[in.readInt()];
		in.readFully(name);
		in.readFully(data);
		String fileName = new String(name, StandardCharsets.UTF_8);
		if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\") || fileName.startsWith(".") || fileName.equals(INFO_FILE)) {
			reply(-4, "300-Invalid file name " + fileName, "");
			return;
		}
		try (OutputStream out = new FileOutputStream(new File(folder, fileName), chunk > 1)) {
			out.write(data);
		}
		reply(1, "Chunk " + chunk + " of " + chunks + " of " + fileName + " received", "");
	}

	private void view() throws IOException {
		String user = request.getParameter("u");
		String id = String.valueOf(request.getParameter("id"));
		File folder = user == null || !id.matches("[0-9a-f]{32}") ? null : linkFolder(user, id);
		File infoFile = folder == null ? null : new File(folder, INFO_FILE);
		if (infoFile == null || !infoFile.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such link");
			return;
		}
		Properties info = new Properties();
		try (FileInputStream in = new FileInputStream(infoFile)) {
			info.load(in);
		}
		long expiry = Long.parseLong(info.getProperty("expiry", "0"));
		if (expiry > 0 && expiry < System.currentTimeMillis()) {
			response.sendError(HttpServletResponse.SC_GONE, "This link has expired");
			return;
		}
		if (Boolean.parseBoolean(info.getProperty("registeredOnly"))
				&& new SampleUserManager().fetchUserHolder(request.getParameter("l"), request.getParameter("p")) == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Only registered users may open this link (l, p)");
			return;
		}
		String name = request.getParameter("f");
		if (name != null) {
			File file = new File(folder, name);
			if (!file.isFile() || !file.getParentFile().equals(folder) || name.equals(INFO_FILE)) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such file");
				return;
			}
			response.setContentType("application/octet-stream");
			response.setContentLengthLong(file.length());
			try (OutputStream out = response.getOutputStream()) {
				Files.copy(file.toPath(), out);
			}
			return;
		}
		StringBuilder page = new StringBuilder("<html><body><h2>Shared files</h2><ul>");
		for (String one : new java.util.TreeSet<>(java.util.Arrays.asList(folder.list()))) {
			if (!one.equals(INFO_FILE)) {
				String link = request.getRequestURL() + "?" + request.getQueryString() + "&f=" + URLEncoder.encode(one, "UTF-8");
				page.append("<li><a href=\"").append(link.replace("&", "&amp;")).append("\">").append(one.replace("&", "&amp;").replace("<", "&lt;")).append("</a></li>");
			}
		}
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().print(page.append("</ul></body></html>"));
	}

	private void reply(int code, String message, String payload) throws IOException {
		response.setContentType("text/xml; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response code=\"" + code + "\"><message>" + escape(message) + "</message><payload>" + escape(payload) + "</payload></response>");
		out.flush();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
