package com.velronia.sradef;

import static com.velronia.sradef.SradefTestServer.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velronia.embeddedtc.CustomTCClassLoader;
import com.velronia.embeddedtc.EmbeddedTomcat8;
import com.velronia.embeddedtc.TomcatConfig;
import com.velronia.embeddedtc.TomcatObjects;
import com.velronia.embeddedtc.TomcatSSLConfig;
import com.velronia.sradef.servlet.helper.AdminLogManager;
import com.velronia.sradef.servlet.helper.MaxMemModifier;
import com.velronia.sradef.servlet.helper.SessionTerminatorManager;

import config.ServerProperties;
import csrf.CsrfFilterImpl;
import y.IpBlockList;

/** The rules the server's jobs rest on, and the helpers nothing in the tree calls yet. */
public class SradefRulesTest {

	@BeforeClass
	public static void startServer() throws Exception {
		SradefTestServer.start();
	}

	@Test
	public void parameterValidationFilteringAndPortBinding() throws Exception {
		HttpClient c = client();
		// The filter HTML-escapes text but leaves pwd as sent.
		assertEquals("class=FilteredHttpRequest;text=&lt;b&gt;;pwd=<x>", get(c, "/app?operation=echo&text=%3Cb%3E&pwd=%3Cx%3E").body().trim());
		// A strict mapping rejects markup instead of escaping it.
		assertTrue(get(c, "/app?operation=echoStrict&text=%3Cb%3E").body().contains("<h2>Bad request</h2>"));
		assertTrue(get(c, "/app?operation=echoStrict&text=plain").body().contains("text=plain"));
		// A space in a parameter name and a control character in a value are both rejected.
		assertTrue(get(c, "/app?operation=echo&a%20b=1").body().contains("<h2>Bad request</h2>"));
		assertTrue(get(c, "/app?operation=echo&text=a%01b").body().contains("<h2>Bad request</h2>"));
		// skipValidation hands the handler the container's request, unescaped.
		assertTrue(get(c, "/app?operation=echoRaw&text=%3Cb%3E").body().startsWith("class=RequestFacade;text=<b>"));

		// bound has bindingType 1, which operatingBinding ties to httpPort2, so the main port
		// refuses it.
		assertTrue(get(c, "/app?operation=bound").body().contains("<h2>Invalid Operation</h2>"));
		assertTrue(get(c, "http://localhost:" + port2 + "/app?operation=bound").body().startsWith("class="));
	}

	@Test
	public void hackersAreBlacklistedAndBlocked() throws Exception {
		try {
			System.setProperty("block.ip.for.too.many.invalid.operations", "true");
			// With two suspicious activities allowed, the third invalid operation blocks the
			// address.
			System.setProperty("max.suspicious.activities", "2");
			for (int i = 0; i < 3; i++) {
				assertTrue(raw("127.0.0.2", "GET /app?operation=nope" + i + " HTTP/1.1").contains("Invalid Operation"));
			}
			assertTrue(IpBlockList.getInstance().isBlocked("127.0.0.2"));
			String blocked = raw("127.0.0.2", "GET /app?operation=echo HTTP/1.1");
			assertTrue(blocked.startsWith("HTTP/1.1 403") && blocked.contains("You are not allowed to access this resource."));

			// Four unsupported-method requests exceed the limit of two, so this address is blocked
			// too.
			for (String method : new String[] { "PUT /app", "DELETE /app", "OPTIONS /app", "PUT /index.css" }) {
				assertTrue(method, raw("127.0.0.3", method + " HTTP/1.1").startsWith("HTTP/1.1 501"));
			}
			assertTrue(IpBlockList.getInstance().isBlocked("127.0.0.3"));
			assertTrue(raw("127.0.0.3", "GET /app?operation=echo HTTP/1.1").startsWith("HTTP/1.1 403"));

			// A malformed request line gets the error page and also blocks the address.
			assertTrue(raw("127.0.0.4", "GET /a{b HTTP/1.1").contains("<h1>Oops</h1>"));
			assertTrue(IpBlockList.getInstance().isBlocked("127.0.0.4"));
			// An address with no bad requests is still served, so blocking is per address.
			assertTrue(raw("127.0.0.5", "GET /app?operation=echo HTTP/1.1").contains("class="));
		} finally {
			// max.suspicious.activities stays set at 2 for the rest of the JVM.
			System.clearProperty("block.ip.for.too.many.invalid.operations");
		}
		// With blocking off, an address blocked earlier is served again.
		assertTrue(raw("127.0.0.3", "GET /app?operation=echo HTTP/1.1").contains("class="));
	}

	@Test
	public void errorPagesAndBrowserRestriction() throws Exception {
		HttpClient c = client();
		assertTrue(get(c, "/nothing/here.txt").body().contains("Page not found"));
		HttpResponse<String> boom = get(c, "/boom.jsp");
		assertEquals(500, boom.statusCode());
		assertTrue(boom.body().contains("Internal server error"));

		// Only the secondary port checks the User-Agent; the main port stays open to browsers.
		System.setProperty("disallow.browser.for.secondary.http", "true");
		try {
			String url = "http://localhost:" + port2 + "/app?operation=echo";
			assertEquals(403, get(c, url, "User-Agent", "Mozilla/5.0").statusCode());
			// Picked up without a restart; lines starting with # are skipped, and
			// SyncrifyClient/4.0 matches the listed SyncrifyClient.
			write("config/BrowserWhitelist.txt", "# clients allowed\nSyncrifyClient\n");
			assertEquals(200, get(c, url, "User-Agent", "SyncrifyClient/4.0").statusCode());
			assertEquals(200, get(c, "/app?operation=echo", "User-Agent", "Mozilla/5.0").statusCode());
		} finally {
			System.clearProperty("disallow.browser.for.secondary.http");
		}
	}

	@Test
	public void httpsRedirects() throws Exception {
		HttpClient c = client();
		ServerProperties.getInstance().setString("forceHTTPS", "true");
		try {
			// forceHTTPS redirects to the SSL port, keeping path and query.
			assertEquals("https://localhost:" + sslPort + "/app?operation=echo", get(c, "/app?operation=echo").headers().firstValue("Location").get());
			assertTrue(get(c, "https://localhost:" + sslPort + "/app?operation=echo").body().startsWith("class="));
		} finally {
			ServerProperties.getInstance().setString("forceHTTPS", "false");
		}
		// Host matching ignores case: LocalHost matches localhost.
		File hosts = write("config/forcedSSLHosts.txt", "LocalHost\n");
		hosts.setLastModified(System.currentTimeMillis() - 5000);
		// A forced host redirects to https on the same port number, not on sslPort.
		assertEquals("https://localhost:" + port + "/index.htm?x=1", get(c, "/index.htm?x=1").headers().firstValue("Location").get());
		assertEquals(200, get(c, "http://127.0.0.1:" + port + "/index.htm").statusCode());
		hosts.delete();
		// Deleting the file ends the redirects without a restart.
		assertEquals(200, get(c, "/index.htm").statusCode());
	}

	@Test
	public void securityAndCustomResponseHeaders() throws Exception {
		HttpClient c = client();
		// Blank and # lines are skipped, and spaces around the colon are trimmed.
		write("CustomHttpHeaders.txt", "# admin headers\nX-Custom-One: first\n\nX-Custom-Two : second value\n");
		HttpResponse<String> page = get(c, "/index.htm");
		assertEquals("SAMEORIGIN", page.headers().firstValue("x-frame-options").get());
		assertEquals("1; mode=block", page.headers().firstValue("X-XSS-Protection").get());
		assertEquals("nosniff", page.headers().firstValue("X-Content-Type-Options").get());
		assertEquals("no-referrer", page.headers().firstValue("Referrer-Policy").get());
		assertEquals("first", page.headers().firstValue("X-Custom-One").get());
		assertEquals("second value", page.headers().firstValue("X-Custom-Two").get());
		// Strict-Transport-Security is sent only on HTTPS responses.
		assertFalse(page.headers().firstValue("Strict-Transport-Security").isPresent());

		HttpResponse<String> secure = get(c, "https://localhost:" + sslPort + "/index.htm");
		assertEquals("max-age=86400", secure.headers().firstValue("Strict-Transport-Security").get());
		// 44 base64 characters encode the 32 bytes of a SHA-256 digest: 32 bytes round up to 11
		// groups of 3, giving 44.
		assertTrue(secure.headers().firstValue("Public-Key-Pins").get().matches("pin-sha256=\"[A-Za-z0-9+/=]{44}\"; max-age=86400"));
	}

	@Test
	public void randomPortTomcatWithCsrfFilterAndParentLoader() throws Exception {
		// A fresh loader, so assertSame proves this exact one became the context's parent.
		ClassLoader parent = new ClassLoader(getClass().getClassLoader()) { };
		CustomTCClassLoader.getInstance().setTheLoader(parent);
		System.setProperty("enable.CSRF.prevention", "true");
		EmbeddedTomcat8 tc = new EmbeddedTomcat8(new TomcatConfig() {
			public String getSSLCertFolderPath() { return null; }
			public List<TomcatSSLConfig> getSSLConfigs() { return new ArrayList<TomcatSSLConfig>(); }
			public javax.servlet.Filter createCsrfFilter() { return new CsrfFilterImpl(); }
			public String getValveClassName() { return null; }
			public boolean isAjpEnabled() { return false; }
			public int getAjpPort() { return 0; }
			public int getFailoverPort() { return -1; }
		});
		try {
			tc.setPath(new File(dir, "htdocs").getPath());
			tc.startTomcat("127.0.0.1", 0, 0, 0);
			// With no port given, Tomcat picks one and publishes it in embedded.tc.random.port.
			int p = Integer.parseInt(System.getProperty("embedded.tc.random.port"));
			HttpClient c = client();
			assertEquals(200, get(c, "http://127.0.0.1:" + p + "/app?operation=echo").statusCode());
			// A POST without a CSRF token is refused with 403, while the GET above passes.
			assertEquals(403, send(c, "POST", "http://127.0.0.1:" + p + "/app", "operation=echo").statusCode());
			assertSame(parent, TomcatObjects.getInstance().getTheContext().getParentClassLoader());
			assertSame(tc, TomcatObjects.getInstance().getTomcat());
		} finally {
			System.clearProperty("enable.CSRF.prevention");
			// Reset so Tomcats started later don't get this loader as their parent.
			CustomTCClassLoader.getInstance().setTheLoader(null);
			tc.stopTomcat();
		}
	}

	@Test
	public void additionalSslHostsTakeTheirKeystoreFromTheCertificateFolder() throws Exception {
		List<TomcatSSLConfig> ssl = new ArrayList<TomcatSSLConfig>();
		// A null hostname is the default SSL host; other.example is an additional one, and both
		// load the same keystore file from the certificate folder.
		for (String host : new String[] { null, "other.example" }) {
			ssl.add(new TomcatSSLConfig() {
				public String getCertType() { return "JKS"; }
				public String getCertPassword() { return "password"; }
				public String getCertFileName() { return "TenMinWebKeystore"; }
				public String getCertCiphers() { return ""; }
				public String getHostname() { return host; }
			});
		}
		EmbeddedTomcat8 tc = new EmbeddedTomcat8(new TomcatConfig() {
			public String getSSLCertFolderPath() { return new File(dir, "htdocs/sslCert").getPath(); }
			public List<TomcatSSLConfig> getSSLConfigs() { return ssl; }
			public javax.servlet.Filter createCsrfFilter() { return null; }
			public String getValveClassName() { return null; }
			public boolean isAjpEnabled() { return false; }
			public int getAjpPort() { return 0; }
			public int getFailoverPort() { return -1; }
		});
		int p = freePort();
		try {
			tc.setPath(new File(dir, "htdocs").getPath());
			// Only the last port is given, and the test reaches HTTPS on it.
			tc.startTomcat(null, 0, 0, p);
			assertEquals(200, get(client(), "https://localhost:" + p + "/app?operation=echo").statusCode());
		} finally {
			tc.stopTomcat();
		}
	}

	@Test
	public void sessionTerminatorAdminLogAndMaxMemory() throws Exception {
		// Any request carrying endSession has its session ended.
		SessionTerminatorManager.getInstance().setGrantor(r -> r.getParameter("endSession") != null);
		try {
			HttpClient c = client();
			get(c, "/app?operation=echo");
			String before = get(c, "/app?operation=echo").headers().firstValue("Set-Cookie").orElse("none");
			// The first request already set the session cookie, so the second gets none.
			assertEquals("none", before);
			get(c, "/app?operation=echo&endSession=1");
			// After the session was ended, the next request gets a fresh JSESSIONID.
			assertTrue(get(c, "/app?operation=echo").headers().firstValue("Set-Cookie").get().startsWith("JSESSIONID="));
		} finally {
			SessionTerminatorManager.getInstance().setGrantor(null);
		}

		// One record per id: repeated lookups return the same object.
		assertSame(AdminLogManager.getInstance().getLogRecord("s1"), AdminLogManager.getInstance().getLogRecord("s1"));
		AdminLogManager.getInstance().getLogRecord("s1").setPasswordChanged();
		assertTrue(AdminLogManager.getInstance().getAllRecords().next().isPasswordChanged());

		// Rewrites -Xmx both in memory and in AppConfig.xml, which keeps 1024m for the rest of the
		// JVM.
		assertTrue(new MaxMemModifier().modifyMaxMemoryTo(1024));
		assertEquals("-server -Xmx1024m", ServerProperties.getInstance().getValue("vmParams"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "config/AppConfig.xml").toPath())).contains("-Xmx1024m"));
	}
}
