/*
 * Wraps HttpURLConnection to send GET and form POST requests and read their bodies as text, bytes
 * or a file, keeping state between calls. Every connection is built by openConnectionWithTimeout,
 * which applies proxy credentials, the stored session cookie, Basic authorization, the user agent
 * and extra headers. sendGetWithTimeout and sendPostWithTimeout wrap the connection and its body
 * stream in a Response, which the download and fetch methods consume. A JSESSIONID taken from
 * Set-Cookie replaces the stored session id and is sent back as the Cookie header on later
 * connections.
 */
package app.http;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import util.RegexHelper;
import util.Base64Codec;
import util.FileUtils;

public class ServerRequest {

	/**
	 * Holds one request's connection, status and streams, with fields filled directly by the outer
	 * class; close releases the body stream and any request writer but does not disconnect.
	 */
	public class Response {
		private InputStream inputStream;
		private OutputStreamWriter writer;
		private HttpURLConnection connection;
		private int responseCode;
		public void close() throws IOException {
			if (inputStream != null) {
				inputStream.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
		public HttpURLConnection getConnection() {
			return connection;
		}
		public InputStream getInputStream() {
			return inputStream;
		}
		public OutputStreamWriter getWriter() {
			return writer;
		}
	}

	/**
	 * Applied last in openConnectionWithTimeout, so an entry replaces any header of the same name
	 * set earlier there.
	 */
	private Map<String, String> requestHeaders = new Hashtable<String, String>();
	/**
	 * Full "JSESSIONID=..." text, sent verbatim as the Cookie header.
	 */
	private String sessionId;
	/**
	 * Appended after "Basic " in the Authorization header when non-empty.
	 */
	private String authorization;
	/**
	 * Status of the latest sendGetWithTimeout or sendPostWithTimeout, stored before the body
	 * stream is opened.
	 */
	private int lastResponseCode;

	public ServerRequest() {
	}
	public ServerRequest(String previousSessionId) {
		sessionId = previousSessionId;
	}

	/**
	 * @param outputFile
	 * @param answerHolder
	 * @param listener
	 * @param append
	 * @return true if the file is download completely; false otherwise.
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	public boolean downloadResponse(File outputFile, Response answerHolder, ProgressListener listener, boolean append) throws NumberFormatException, IOException {
		// Only a 2xx status reaches the copy loop; any other status returns false without reading
		// the body or closing the Response, whose stream must come from sendGet or sendPost.
		if (answerHolder.connection.getResponseCode() >= 200 && answerHolder.connection.getResponseCode() < 300) {
			// download the file if response code is 2xx
			
			// The X-SynContentLength header, when numeric, takes precedence over Content-Length.
			String xContentLength = answerHolder.connection.getHeaderField("X-SynContentLength");
			// getContentLength gives -1 when the length is absent or beyond int range, which the
			// final check treats as unknown.
			long contentLength = answerHolder.connection.getContentLength();
			
			if (xContentLength != null && FileUtils.isNumeric(xContentLength)) {
				contentLength = Long.parseLong(xContentLength);
			}

			FileOutputStream fos = new FileOutputStream(outputFile, append);
			BufferedOutputStream bfOutput = new BufferedOutputStream(fos);
			long totalBytesReadSoFar = 0;

			// When resuming, counting starts from the bytes already on disk, so 1000 bytes present
			// plus 500 read gives 1500, complete only if contentLength is 1500.
			if (append) {
				totalBytesReadSoFar = outputFile.length(); 
			}
			
			boolean result = false;
			
			try {
				byte data[] = new byte[4096];
				int bytesRead = -1;

				// A false return from the listener ends the loop early, leaving the count short so
				// the result is false whenever the length is known.
				while ((bytesRead = answerHolder.inputStream.read(data)) != -1) {
					totalBytesReadSoFar += bytesRead;
					bfOutput.write(data, 0, bytesRead);
					
					if (listener != null) {
						if (!listener.onProgress(contentLength, totalBytesReadSoFar, bytesRead)) {
							// onProgress indicated that we should stop
							break;
						}
					}
				}
			} catch (IOException e) {
				throw e;
			} finally {
				LoggingFW.log(10000, this, "Total bytes download: " + totalBytesReadSoFar);
				bfOutput.flush();
				bfOutput.close();
				fos.close();
				
				// A non-positive length means the size was unknown, so any finished copy counts as
				// complete; an exception still propagates past this result.
				if (contentLength <= 0) {
					result = true;
				} else {
					result = (contentLength == totalBytesReadSoFar);
				}
			}
			
			return result;
		} else {
			return false;
		}
	}

	/**
	 * @param outputFile
	 * @param serverUrl
	 * @return true if the file is download completely; false otherwise.
	 * @throws IOException
	 */
	public boolean downloadToFile(File outputFile, String serverUrl) throws IOException {
		return downloadToFileWithListener(outputFile, serverUrl, null);
	}

	/**
	 * See {@link #downloadFollowRedirects(File, String, ProgressListener, boolean)}
	 * @param outputFile
	 * @param serverUrl
	 * @param listener
	 * @return true if the file is download completely; false otherwise.
	 * @throws IOException
	 */
	public boolean downloadToFileWithListener(File outputFile, String serverUrl, ProgressListener listener) throws IOException {
		return downloadFollowRedirects(outputFile, serverUrl, listener, false);
	}

	/**
	 * Downloads the URL, following up to 10 redirects.
	 * 
	 * @param outputFile
	 * @param serverUrl
	 * @param listener -- onProgress method into this listener will return if the download should continue.
	 * @param append -- Appends the downloaded bytes to the existing file (resuming a download).
	 * @return true if the file is download completely; false otherwise.
	 * @throws IOException
	 */
	public boolean downloadFollowRedirects(File outputFile, String serverUrl, ProgressListener listener, boolean append) throws IOException {
		// Follows 301, 302 and 307 with a new GET to the Location header, at most 10 times; a
		// redirect answering the tenth hop is passed on as is, and downloadResponse returns false
		// for it.
		Response answerHolder = sendGet(serverUrl, true);
		for (int i = 0; i < 10; i++) { 
			int responseCode = answerHolder.connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM // 301
				|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP // 302
				|| responseCode == 307) {
				String newLocation = answerHolder.connection.getHeaderField("Location") ;

				answerHolder = sendGet(newLocation, true);
			} else { 
				break; 
			}
		}
		return downloadResponse(outputFile, answerHolder, listener, append);
	}

	/**
	 * @param outputFile
	 * @param serverUrl
	 * @param parameters
	 * @param timeout -- Timeout setting on the socket channel
	 * @return true if the file is download completely; false otherwise.
	 * @throws IOException
	 */
	public boolean downloadWithParams(File outputFile, String serverUrl, Map<String, String> parameters, int timeout) throws IOException {

		// Saves the body only for a 2xx status; a positive timeout replaces the two-hour read
		// timeout set by openConnection.
		Response holder = sendPostWithTimeout(serverUrl, parameters, timeout);

		return downloadResponse(outputFile, holder, null, false);
	}

	/**
	 * Keeps the previous session id when the response sets no JSESSIONID cookie.
	 */
	private void captureSessionCookie(Response pHolder) {
		String candidate = extractSessionId(pHolder.getConnection());
		if (candidate != null) {
			sessionId = candidate;
		}
	}

	/**
	 * Returns the match up to the first space or semicolon, so "JSESSIONID=ab12; Path=/" gives
	 * "JSESSIONID=ab12"; null when the header or the match is missing or empty.
	 */
	public static String extractSessionId(HttpURLConnection conn) {
		String cookie = conn.getHeaderField("Set-Cookie");
		if (cookie != null && cookie.length() != 0) {
			String candidate = RegexHelper.findMatch(cookie, "JSESSIONID=[^ ;]*");
			if (candidate != null && candidate.length() > 0) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * @param serverUrl
	 * @param reqType 3: GET, 1: POST (Content-Type: application/octet-stream), 2: POST (Content-Type: application/x-www-form-urlencoded; charset=utf-8),
	 *                4: POST (Content-Type: application/json; charset=utf-8)
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public HttpURLConnection openConnection(String serverUrl, int reqType) throws MalformedURLException, IOException {
		// 2 * 3600 * 1000 ms is a two-hour read timeout.
		return openConnectionWithTimeout(serverUrl, reqType, 2 * 3600 * 1000);
	}
	public HttpURLConnection openConnectionWithTimeout(String serverUrl, int reqType, int timeout) throws MalformedURLException, IOException {

		URL myUrl = new URL(resolveUrl(serverUrl));
		HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();

		// Proxy credentials go only with a non-blank proxy host and a non-empty user and password,
		// as Base64 of "user:password" in the platform default charset.
		if (getProxyHost() != null && getProxyHost().trim().length() > 0
				&& getProxyUser().length() > 0 && getProxyPassword().length() > 0) {

			String userName = getProxyUser();
			String password = getProxyPassword();

			String encodedString = new String(Base64Codec.encode(new String(userName + ":" + password).getBytes()));
			connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedString);
		}

		connection.setDoInput(true);

		// Only GET (3) leaves output disabled; any other code, even an unlisted one, allows a
		// request body but may set no Content-Type.
		if (reqType != 3) // If it is not a "GET" request
			connection.setDoOutput(true);

		connection.setUseCaches(false);
		connection.setDefaultUseCaches(false);

		if (sessionId != null && sessionId.length() > 0) {
			connection.setRequestProperty("Cookie", sessionId);
		}

		if (reqType == 1) {
			connection.setRequestProperty("Content-Type", "application/octet-stream");
		} else if (reqType == 2) {
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		} else if (reqType == 4) {
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		}

		if (authorization != null && authorization.length() > 0) {
			connection.setRequestProperty ("Authorization", "Basic " + authorization);
		}

		// Taken from a system property and set only when non-empty.
		String userAgent = System.getProperty("velronia.http.user.agent", "");
		if (userAgent.length() > 0) {
			connection.setRequestProperty ("user-agent", userAgent);
		}

		if (requestHeaders.size() > 0) {
			Iterator<String> iter = requestHeaders.keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				String value = requestHeaders.get(name);
				connection.setRequestProperty (name, value);
			}
		}
		
		// Read timeout value
		if (timeout > 0) {
			// A non-positive timeout keeps the connection's default read timeout.
			connection.setReadTimeout(timeout);
		}

		return connection;
	}

	/**
	 * Proxy settings default to empty and are read from system properties; subclasses can override
	 * these getters.
	 */
	protected String getProxyHost() {
		return System.getProperty("http.proxyHost", "");
	}

	public int getResponseCode() {
		return lastResponseCode;
	}
	protected String getProxyPassword() {
		return System.getProperty("velronia.http.proxy.pwd", "");
	}
	protected String getProxyUser() {
		return System.getProperty("velronia.http.proxy.user", "");
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public Response sendGet(String serverUrl, boolean strictGet) throws IOException {
		return sendGetWithTimeout(serverUrl, strictGet, 2 * 3600 * 1000);
	}

	/**
	 * getResponseCode sends the request, and the code is stored before getInputStream, which
	 * throws IOException for a 4xx or 5xx status, so a failing GET surfaces as an exception while
	 * getResponseCode still reports its status.
	 */
	public Response sendGetWithTimeout(String serverUrl, boolean strictGet, int readTimeout) throws IOException {
		HttpURLConnection connection = openConnectionWithTimeout(serverUrl, 3, readTimeout);
		OutputStreamWriter wr = null;
		// With strictGet false, a writer on the request body is opened and kept in the Response.
		if (!strictGet) {
			wr = new OutputStreamWriter(connection.getOutputStream());
		}

		Response answer = new Response();
		answer.connection = connection;
		answer.responseCode = connection.getResponseCode();
		this.lastResponseCode = answer.responseCode;
		answer.inputStream = connection.getInputStream();
		answer.writer = wr;

		// Updates the stored session id from this response's Set-Cookie.
		captureSessionCookie(answer);

		return answer;
	}

	/**
	 * Reads in the platform default charset and ends every line with CRLF, so "a\nb" returns as
	 * "a\r\nb\r\n".
	 */
	public String fetchText(String serverUrl, int readTimeout) throws IOException {
		Response holder = sendGetWithTimeout(serverUrl, true, readTimeout);
		StringBuffer buffer = new StringBuffer(4096);
		String line;	

		BufferedReader rd = new BufferedReader(new InputStreamReader(holder.getInputStream()));
		while ((line = rd.readLine()) != null) {		
			buffer.append(line).append("\r\n");
		}

		holder.getInputStream().close();
		rd.close();

		return buffer.toString();		
	}

	public Response sendPost(String serverUrl, Map<String, String> parameters) throws IOException {
		// A timeout of 0 keeps the two-hour read timeout from openConnection.
		return sendPostWithTimeout(serverUrl, parameters, 0);
	}

	public Response sendPostWithTimeout(String serverUrl, Map<String, String> parameters, int timeout) throws IOException {
		HttpURLConnection connection = openConnection(serverUrl, 2);
		if (timeout > 0) {
			connection.setReadTimeout(timeout);
		}
		// The form body must be written before getResponseCode, which sends the request.
		OutputStreamWriter wr = writeFormParams(connection, parameters);

		Response answer = new Response();
		int responseCode = connection.getResponseCode();
		if (responseCode >= 400) {
            LoggingFW.log(30000, this, "Unable to fetch " + serverUrl + ". Response code: " + responseCode);
		}
		answer.connection = connection;
		answer.responseCode = connection.getResponseCode();
		this.lastResponseCode = answer.responseCode;
		// Uses the error stream for 4xx or 5xx, which can be null when no body was sent; unlike a
		// GET, no session cookie is captured here.
		answer.inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		answer.writer = wr;

		return answer;
	}
	
	/**
	 * @param serverUrl
	 * @param parameters
	 * @param timeout -- Timeout setting on the socket channel
	 * @return byte array when the response code is < 400 rather than the "ERROR"
	 * @throws IOException
	 */
	public byte[] fetchBytes(String serverUrl, Map<String, String> parameters, int timeout) throws IOException {
		// The body is always drained and the Response closed, but a status of 400 or more returns
		// the bytes of "ERROR" instead; the null check covers an absent error stream.
		Response pHolder = sendPostWithTimeout(serverUrl, parameters, timeout);

		ByteArrayOutputStream holder = new ByteArrayOutputStream ();

		byte buffer[] = new byte[1024]; 
		int bytesRead = -1;

		while (pHolder.getInputStream() != null && (bytesRead = pHolder.getInputStream().read(buffer, 0, buffer.length)) != -1) {
			holder.write(buffer, 0, bytesRead);
		}

		pHolder.close();

		if (pHolder.responseCode >= 400) return "ERROR".getBytes();

		return holder.toByteArray();
	}

	public String postForText(String serverUrl, Map<String, String> parameters) throws IOException {
		return postForTextWithCharset(serverUrl, parameters, null);
	}

	public String postForTextWithCharset(String serverUrl, Map<String, String> parameters, String charset) throws IOException {
		return postForTextWithCharsetAndTimeout(serverUrl, parameters, charset, 0);
	}

	public String postForTextWithCharsetAndTimeout(String serverUrl, Map<String, String> parameters, String charset, int timeout) throws IOException {
		// A status of 400 or more closes the Response and throws instead of reading the error
		// body.
		Response pHolder = sendPostWithTimeout(serverUrl, parameters, timeout);
		if (pHolder.responseCode >= 400) {
			pHolder.close();
			throw new IOException("Server returned HTTP response code: " + pHolder.responseCode + " for URL: " + serverUrl);
		}

		StringBuffer buffer = new StringBuffer();
		String line;
		
		BufferedReader rd;		
		// A null charset reads in the platform default; each line gets a CRLF ending as in
		// fetchText.
		if (charset != null) {
			rd = new BufferedReader(new InputStreamReader(pHolder.getInputStream(), charset));
		} else {
			rd = new BufferedReader(new InputStreamReader(pHolder.getInputStream()));
		}

		while ((line = rd.readLine()) != null) {		
			buffer.append(line).append("\r\n");
		}
		
		// The session cookie is captured only after the body was read without error.
		captureSessionCookie(pHolder);

		rd.close();
		pHolder.close();

		return buffer.toString();
	}

	protected String resolveUrl(String serverUrl) {
		// Subclasses may override this to rewrite the URL before connecting.
		return serverUrl;
	}

	/**
	 * Skips null values and UTF-8 encodes names and values, so {a="x y", b=null, c="1"} yields
	 * "a=x+y&c=1" in map iteration order; an empty map writes an empty body.
	 */
	private OutputStreamWriter writeFormParams(URLConnection connection, Map<String, String> parameters)
	throws IOException {
		Iterator<String> params = parameters.keySet().iterator();
		StringBuffer paramString = new StringBuffer();
		while (params.hasNext()) {
			String oneParam = params.next();
			String oneValue = parameters.get(oneParam);
			
			if (oneValue == null) {
				// Parameters without a value are skipped
			} else {
				if (paramString.length() > 0) {
					paramString.append("&");
				}

				paramString.append(URLEncoder.encode(oneParam, "UTF-8")).append("=")
				.append(URLEncoder.encode(oneValue, "UTF-8"));
			}
		}
		// Flushed but left open and returned so that Response.close closes it.
		OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());            
		wr.write(paramString.toString());
		wr.flush();
		
		return wr;
	}
}
