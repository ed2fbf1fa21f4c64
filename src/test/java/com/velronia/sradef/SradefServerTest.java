package com.velronia.sradef;

import static com.velronia.sradef.SradefTestServer.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import config.ServerProperties;

/** The server's jobs, through BootLoader, Tomcat and FrontController as a client sees them. */
public class SradefServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		SradefTestServer.start();
	}

	@Test
	public void startsOnItsPortsAndDispatchesOperations() throws Exception {
		HttpClient c = client();
		assertTrue(get(c, "/app?operation=nope").body().contains("<h2>Invalid Operation</h2>"));
		// An absent parameter reads as null.
		assertEquals("class=FilteredHttpRequest;text=hi;pwd=null", get(c, "/app?operation=echo&text=hi").body().trim());
		assertTrue(get(c, "http://localhost:" + port2 + "/app?operation=echo").body().startsWith("class="));
		// The failover port serves the same operations.
		assertTrue(get(c, "http://127.0.0.1:" + failoverPort + "/app?operation=echo").body().startsWith("class="));
		HttpResponse<String> https = get(c, "https://localhost:" + sslPort + "/app?operation=echo&text=s");
		assertTrue(https.body().contains("text=s"));
		assertTrue(get(c, "/app?operation=vLogs").body().contains("name=\"pwd\""));
		// A fresh client has no session and gets the login form, whatever its agent.
		assertTrue(get(client(), "/app?operation=vLogs", "User-Agent", "Mozilla/5.0 (iPhone)").body().contains("name=\"pwd\""));
		assertTrue(get(c, "/").body().contains("<h1>Welcome</h1>"));
	}

	@Test
	public void ldapLoginGrantsTheConfiguredLevelAndShowsTheLog() throws Exception {
		HttpClient c = client();
		assertTrue(get(c, "/app?operation=vLogs").body().contains("Login"));
		String login = send(c, "POST", "/app", "operation=login&uid=alice&pwd=wrong").body();
		// A wrong password and an empty one get different messages; both keep the form.
		assertTrue(login.contains("Invalid user name or password.") && login.contains("name=\"pwd\""));
		assertTrue(send(c, "POST", "/app", "operation=login&uid=alice&pwd=").body().contains("Please enter your user name and password."));

		HttpResponse<String> ok = send(c, "POST", "/app", "operation=login&uid=alice&pwd=secret");
		// Success redirects to vLogs, and the session cookie in c carries the login.
		assertEquals(302, ok.statusCode());
		assertEquals("/app?operation=vLogs", ok.headers().firstValue("Location").get());
		String log = get(c, "/app?operation=vLogs").body();
		assertTrue(log, log.contains("sradef.log") && log.contains("alice logged in from"));
		// ldapAuthLevel 3 is below adminOnly's secLevel 4, so a logged-in user is refused while an
		// anonymous one gets the login form.
		assertTrue(get(c, "/app?operation=adminOnly").body().contains("You are not authorized to access this resource."));
		assertTrue(get(client(), "/app?operation=adminOnly").body().contains("name=\"pwd\""));
		// A non-numeric secLevel is refused and asks for login in the same way.
		assertTrue(get(c, "/app?operation=typoLevel").body().contains("You are not authorized to access this resource."));
		assertTrue(get(client(), "/app?operation=typoLevel").body().contains("name=\"pwd\""));

		// With singleLE on, a second login of the same user ends the first session, which is then
		// sent to /.
		ServerProperties.getInstance().setString("singleLE", "true");
		try {
			HttpClient first = client(), second = client();
			send(first, "POST", "/app", "operation=login&uid=alice&pwd=secret");
			send(second, "POST", "/app", "operation=login&uid=alice&pwd=secret");
			assertEquals("/", get(first, "/app?operation=vLogs").headers().firstValue("Location").get());
			assertTrue(get(second, "/app?operation=vLogs").body().contains("sradef.log"));
		} finally {
			ServerProperties.getInstance().setString("singleLE", "false");
		}
	}

	@Test
	public void pageControllersShowPagesThroughViewPage() throws Exception {
		HttpClient c = client();
		String home = get(c, "/index.htm").body();
		assertTrue(home.contains("<title>home</title>") && home.contains("<h1>Welcome</h1>") && home.contains("class=\"header\""));
		String bare = get(c, "/index.bare").body();
		// .bare serves the page without the header template.
		assertTrue(bare.contains("<h1>Welcome</h1>") && !bare.contains("class=\"header\""));
		assertTrue(get(c, "/index.tip").body().contains("<h1>Welcome</h1>"));
		assertTrue(get(c, "/index.hlp").body().contains("<h1>Welcome</h1>"));
		HttpResponse<String> missing = get(c, "/no-such-page.htm");
		assertEquals(404, missing.statusCode());
		assertTrue(missing.body().contains("Page not found"));
	}

	@Test
	public void staticFilesRedirectsAndSiteFolders() throws Exception {
		HttpClient c = client();
		HttpResponse<String> admin = get(c, "/admin");
		assertEquals(302, admin.statusCode());
		assertTrue(admin.headers().firstValue("Location").get().endsWith("/app?operation=cms"));

		write("htdocs/webapps/ROOT/sites/localhost/resources/site.css", "body{}");
		// With siteIsolation on, /resources maps into sites/localhost for the host localhost.
		HttpResponse<String> css = get(c, "/resources/site.css");
		assertEquals("body{}", css.body());
		assertEquals("text/css", css.headers().firstValue("Content-Type").get());

		write("htdocs/webapps/ROOT/mirror/site1/dnload/" + "10MinRedirector.redir", "http://mirror.example/##FilePath##\n");
		write("htdocs/webapps/ROOT/mirror/site1/dnload/here.txt", "here");
		HttpResponse<String> redir = get(c, "/mirror/site1/dnload/a/b.zip");
		assertEquals(302, redir.statusCode());
		assertEquals("http://mirror.example/a/b.zip", redir.headers().firstValue("Location").get());
		// A file that exists is served directly instead of being redirected.
		assertEquals("here", get(c, "/mirror/site1/dnload/here.txt").body());
		assertTrue(new File(dir, "config/WorkerMappings.xml").exists());
	}
}
