package com.velronia.syncrify.client;

import app.http.ServerRequest;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import protocol.ErrorResponse;
import protocol.ProtocolRequest;
import protocol.ServerResponse;

/**
 * Calls on the Syncrify server. Wire format between client and server:
 * <ul>
 * <li>Binary requests (backup, restore and account calls): POST to
 * {@code <server>/app?operation=sync} (BackupRunner.buildUrl), body a
 * {@link ProtocolRequest}: int protocol, int jobId, long timeStamp, int n, n pairs of
 * strings (key, value), long payload length (-1 none), payload. A string is an int
 * byte count (-1 null) and UTF-8 bytes; numbers are big-endian. Every request carries
 * the fields {@code user}, {@code pwd}, {@code profile}. The reply is a
 * {@link ServerResponse}: int type (1 error, 2 done, 5 rename done), string message,
 * int n, n strings (lines), long data length (-1 none), data.</li>
 * <li>Protocols and their fields (besides user/pwd/profile): 1 verify; 2 password token
 * (message: token or empty); 3 list profiles (lines: names); 4 selection filter
 * (message); 5 list folder {@code path} (lines {@code F|D <tab> size <tab> lastModified
 * <tab> name}); 6 upload {@code path, name, lastModified[, gzip=true]} + payload (the server keeps
 * the old copy as a version); 7 download {@code path, name} (message: lastModified,
 * data: the bytes); 8 delete {@code path, name}; 9 list versions {@code path, name}
 * (lines {@code <ver>_<size>_<lastModified>}, the current copy as version -1 first);
 * 10 rebuild version {@code path, name, version} (as {@code ver<N>_<name>} next to the
 * file); 11 cleanup that rebuilt copy; 12 rename (RenameRequest); 13 build number
 * (message).</li>
 * <li>Form operations, {@code <server>/app?operation=X} with form fields, reply
 * {@code <response code="N"><message/><payload/></response>}: {@code usps} (mail:
 * u, p, to, subject, body, html, b64; code 1 = sent) and {@code pb} (public links).</li>
 * </ul>
 * Server paths use '/' and are relative to the profile's folder on the server.
 */
public class ClientUtils {

	/**
	 * Carries only a failure reason; success is signalled by a null result, not by this object.
	 */
	public static class VerificationResult {
		public String errorMessage;

		public VerificationResult(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}

	/**
	 * Sends one binary request to the server and reads its response. The response's data,
	 * if any, must be read before the next request.
	 */
	public ServerResponse send(String serverUrl, ProtocolRequest request, int timeout) throws IOException {
		HttpURLConnection connection = BackupRunner.openConnection(BackupRunner.buildUrl(serverUrl), timeout);
		try (OutputStream out = connection.getOutputStream()) {
			request.writeTo(out);
		}
		// HTTP errors become an IOException before the body is parsed, so an error page never
		// reaches ServerResponse.read.
		if (connection.getResponseCode() >= 400) {
			throw new IOException("Server answered HTTP " + connection.getResponseCode() + " for " + serverUrl);
		}
		// Not closed here, because the response's data is read from this stream afterwards.
		InputStream in = connection.getInputStream();
		return ServerResponse.read(in);
	}

	/**
	 * Account calls carry no job (id 0) and wait up to 60 seconds.
	 */
	private ServerResponse send(String serverUrl, String login, String pwd, int protocol, String profileName) throws IOException {
		ProtocolRequest request = new ProtocolRequest(protocol, 0, System.currentTimeMillis());
		request.setUserName(login);
		request.setPassword(pwd);
		request.setProfileId(profileName);
		return send(serverUrl, request, 60000);
	}

	/** @return null when the server accepts the login and password, else the reason. */
	public VerificationResult verifyCredentials(String serverUrl, String login, String pwd) {
		try {
			ServerResponse response = send(serverUrl, login, pwd, ProtocolRequest.VERIFY, null);
			// A refusal from the server becomes the reason; only a non-error reply counts as
			// accepted.
			if (response instanceof ErrorResponse) {
				return new VerificationResult(((ErrorResponse) response).getErrorMessage());
			}
			return null;
		} catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to verify credentials at " + serverUrl + ". " + e.getMessage());
			// A connection failure also counts as not verified, with the I/O message as the
			// reason.
			return new VerificationResult("Unable to connect to " + serverUrl + ". " + e.getMessage());
		}
	}

	/** @return the token the server issues in place of the password, or null. */
	public String getPasswordToken(String serverUrl, String login, String pwd) {
		try {
			ServerResponse response = send(serverUrl, login, pwd, ProtocolRequest.PASSWORD_TOKEN, null);
			// A missing or empty message means no token, the same as an error reply.
			if (response instanceof ErrorResponse || response.getMessage() == null || response.getMessage().isEmpty()) {
				return null;
			}
			return response.getMessage();
		} catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to fetch a password token. " + e.getMessage());
			return null;
		}
	}

	/** @return the names of the user's profiles on the server, or null (the reason is in errors). */
	public List<String> listProfiles(String serverUrl, String login, String pwd, boolean includeHidden, StringBuffer errors) {
		try {
			ServerResponse response = send(serverUrl, login, pwd, ProtocolRequest.LIST_PROFILES, null);
			// Server errors and I/O failures both append to errors, which is not cleared first,
			// and return null.
			if (response instanceof ErrorResponse) {
				errors.append(((ErrorResponse) response).getErrorMessage());
				return null;
			}
			return response.getLines();
		} catch (IOException e) {
			errors.append(e.getMessage());
			return null;
		}
	}

	/**
	 * Always returns a holder; on any failure its selectionFilter keeps whatever the holder starts
	 * with.
	 */
	public ServerFilterHolder fetchFilterHolder(String serverUrl, String uid, String pwd, String profileName) {
		ServerFilterHolder answer = new ServerFilterHolder();
		try {
			ServerResponse response = send(serverUrl, uid, pwd, ProtocolRequest.SELECTION_FILTER, profileName);
			if (!(response instanceof ErrorResponse) && response.getMessage() != null) {
				answer.selectionFilter = response.getMessage();
			}
		} catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to fetch the selection filter. " + e.getMessage());
		}
		return answer;
	}

	/** @return the server's build number, or -1 if it can't be had. */
	public int fetchBuildNumber(String serverUrl, String login, String pwd) {
		try {
			ServerResponse response = send(serverUrl, login, pwd, ProtocolRequest.BUILD_NUMBER, null);
			// A missing or non-numeric message makes parseInt throw NumberFormatException, which
			// also gives -1.
			return response instanceof ErrorResponse ? -1 : Integer.parseInt(response.getMessage());
		} catch (IOException | NumberFormatException e) {
			LoggingFW.log(30000, this, "Unable to fetch the server's build number. " + e.getMessage());
			return -1;
		}
	}

	public String buildServiceUrl(String serverUrl, String operation) {
		String base = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
		return base + "/app?operation=" + operation;
	}

	/** Sends a mail through the server's mail service. @return true if the server took it. */
	public boolean sendMail(String serviceUrl, String uid, String pwd, String to, String subject, String body, boolean html, boolean bodyIsBase64) {
		Map<String, String> params = new HashMap<>();
		params.put("u", uid);
		params.put("p", pwd);
		params.put("to", to);
		params.put("subject", subject);
		params.put("body", body);
		// The flags go as the strings "true" or "false".
		params.put("html", Boolean.toString(html));
		params.put("b64", Boolean.toString(bodyIsBase64));
		try {
			String reply = new ServerRequest().postForTextWithCharset(serviceUrl, params, "UTF-8");
			// Success is taken from the text code="1" anywhere in the reply; the XML is not
			// parsed.
			boolean sent = reply != null && reply.contains("code=\"1\"");
			if (!sent) {
				LoggingFW.log(30000, this, "Mail not sent. Server said: " + reply);
			}
			return sent;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to send mail through " + serviceUrl + ". " + e.getMessage());
			return false;
		}
	}

	/**
	 * The server URL comes from the profile; setServerInfo can change it afterwards.
	 */
	public ServerFile createServerFile(SyncProfile profile, String topLevelFolder, File localFile) {
		return new ServerFile(profile, profile.findHolder(topLevelFolder, localFile), localFile);
	}
}
