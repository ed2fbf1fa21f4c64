package app.http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServerRequestTest {

	private static HttpServer server;
	private static String base;
	/**
	 * Filled from a fixed seed, so the download content is the same on every run.
	 */
	private static final byte[] FILE = new byte[50000];

	private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		// -1 tells HttpServer there is no body. A length of 0 would mean a chunked body.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		new Random(3).nextBytes(FILE);
		// Port 0 takes a free port; base is built from the actual port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc123; Path=/; HttpOnly");
			reply(ex, 200, "welcome\n".getBytes());
		});
		// String.valueOf turns a missing Cookie header into "null", which shows a request sent
		// without a session.
		server.createContext("/whoami", ex -> reply(ex, 200, String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).getBytes()));
		server.createContext("/echo", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// TreeMap prints the parameters sorted, so the expected text does not depend on the
			// order they were sent in.
			Map<String, String> params = new TreeMap<>();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String answer = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + "\n" + params;
			reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/bad", ex -> reply(ex, 400, new byte[0]));
		server.createContext("/file", ex -> {
			// The total size the download listener is expected to report.
			ex.getResponseHeaders().add("X-SynContentLength", String.valueOf(FILE.length));
			reply(ex, 200, FILE);
		});
		server.createContext("/old", ex -> {
			// Redirects to /file, so a download from /old only succeeds if the redirect is
			// followed.
			ex.getResponseHeaders().add("Location", base + "/file");
			reply(ex, 302, new byte[0]);
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getKeepsTheSessionCookieAndSendsItBack() throws Exception {
		ServerRequest request = new ServerRequest();
		// fetchText is expected to end each line with "\r\n"; fetchBytes (832) returns the body
		// unchanged.
		assertEquals("welcome\r\n", request.fetchText(base + "/login", 5000));
		assertEquals(200, request.getResponseCode());
		// The session id is the cookie's name=value, without Path or HttpOnly.
		assertEquals("JSESSIONID=abc123", request.getSessionId());
		assertEquals("JSESSIONID=abc123\r\n", request.fetchText(base + "/whoami", 5000));
		// A request built with a session id sends that cookie; a new one with no id sends none.
		assertEquals("JSESSIONID=abc123\r\n", new ServerRequest(request.getSessionId()).fetchText(base + "/whoami", 5000));
		assertEquals("null\r\n", new ServerRequest().fetchText(base + "/whoami", 5000));
	}

	@Test
	public void postSendsUrlEncodedFormSkippingNullValues() throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("name", "x y&z");
		params.put("city", "Zürich");
		params.put("skip", null);
		String text = new ServerRequest().postForTextWithCharset(base + "/echo", params, "UTF-8");
		// The null value is left out. "x y&z" must be encoded so that '&' and the space survive.
		// The charset is expected in lower case.
		assertEquals("POST application/x-www-form-urlencoded; charset=utf-8\r\n{city=Zürich, name=x y&z}\r\n", text);
		assertEquals("POST application/x-www-form-urlencoded; charset=utf-8\n{name=x y&z}",
				new String(new ServerRequest().fetchBytes(base + "/echo", Map.of("name", "x y&z"), 5000), StandardCharsets.UTF_8));

		HttpURLConnection raw = new ServerRequest().openConnection(base + "/echo", 1);
		try (OutputStream out = raw.getOutputStream()) {
			out.write("k=v".getBytes());
		}
		// The raw connection must post, with content type application/octet-stream.
		assertEquals("POST application/octet-stream\n{k=v}", new String(raw.getInputStream().readAllBytes()));
	}

	@Test
	public void postAnsweredWithAnErrorCodeGivesTheErrorMarker() throws Exception {
		ServerRequest request = new ServerRequest();
		// An error status gives the bytes "ERROR" and still records the status code.
		assertEquals("ERROR", new String(request.fetchBytes(base + "/bad", Map.of("a", "b"), 5000)));
		assertEquals(400, request.getResponseCode());
		assertFalse(request.downloadWithParams(File.createTempFile("dload", ".bin"), base + "/bad", Map.of("a", "b"), 5000));
		try {
			request.postForText(base + "/bad", Map.of("a", "b"));
			fail("an error answer is no text");
		} catch (java.io.IOException e) {
		}
	}

	@Test
	public void downloadFollowsRedirectAndReportsProgress() throws Exception {
		File target = File.createTempFile("dload", ".bin");
		final List<long[]> progress = new ArrayList<>();
		ServerRequest request = new ServerRequest();
		// The listener gets total, bytes so far and a third value; returning true lets the
		// download continue.
		assertTrue(request.downloadToFileWithListener(target, base + "/old", (total, soFar, last) -> {
			progress.add(new long[] {total, soFar});
			return true;
		}));
		assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
		long[] lastStep = progress.get(progress.size() - 1);
		// The last step reports 50000 of 50000.
		assertEquals(FILE.length, lastStep[0]);
		assertEquals(FILE.length, lastStep[1]);

		// A listener returning false stops the download and makes it return false. The file keeps
		// only the part already received.
		assertFalse("stopped by the listener", request.downloadToFileWithListener(target, base + "/file", (t, s, l) -> false));
		assertTrue(target.length() < FILE.length);
		// A later full download replaces the partial file.
		assertTrue(request.downloadToFile(target, base + "/file"));
		assertEquals(FILE.length, target.length());
	}

	@Test
	public void cidrMatcherComparesTheMaskedBits() {
		// /24 compares the first 24 bits: 192.168.1.x matches, 192.168.2.x does not.
		CidrMatcher lan = new CidrMatcher("192.168.1.0/24");
		assertTrue(lan.matches("192.168.1.77"));
		assertFalse(lan.matches("192.168.2.1"));
		CidrMatcher odd = new CidrMatcher("10.0.0.0/9");
		assertTrue(odd.matches("10.127.255.1"));
		assertFalse(odd.matches("10.128.0.1"));
		// An address without a prefix matches only itself.
		CidrMatcher single = new CidrMatcher("127.0.0.1");
		assertTrue(single.matches("127.0.0.1"));
		assertFalse(single.matches("127.0.0.2"));
		assertFalse("IPv6 never matches an IPv4 block", lan.matches("::1"));
		assertTrue(new CidrMatcher("2001:db8::/32").matches("2001:db8:1::5"));
		// /0 compares no bits, so every IPv4 address matches.
		assertTrue(new CidrMatcher("0.0.0.0/0").matches("203.0.113.9"));
	}
}
