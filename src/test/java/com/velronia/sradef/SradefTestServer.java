package com.velronia.sradef;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Starts, once per JVM, an in-memory LDAP server and the sradef server (BootLoader.main) from a
 * temporary data folder holding a copy of the shipped config/ and htdocs/ with test settings.
 */
public class SradefTestServer {
	public static File dir, root;
	public static int port, port2, sslPort, failoverPort;
	/** Start only Tomcat (BootLoader.justTc) instead of the whole server (BootLoader.main). */
	public static boolean onlyTomcat = false;

	public static void start() throws Exception {
		start("", "");
	}

	/** Starts with extra StaticConfig and AppConfig elements, and extra files (path, content pairs). */
	public static synchronized void start(String staticExtra, String appExtra, String... files) throws Exception {
		// Only the first call sets up; later calls return at once whatever their arguments, so
		// every test class in the JVM shares one server and the first caller's settings.
		if (dir != null) {
			return;
		}
		dir = Files.createTempDirectory("sradef").toFile();
		copy(new File("config").toPath(), new File(dir, "config").toPath());
		copy(new File("htdocs").toPath(), new File(dir, "htdocs").toPath());
		root = new File(dir, "htdocs/webapps/ROOT");
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		// Without a schema, the entries below are added without schema checks.
		cfg.setSchema(null);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		// alice/secret is the login the tests use.
		ldap.add("dn: uid=alice,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: secret");
		ldap.startListening();
		// Held open together, after the LDAP listener took its own, so that no two of the ports are the same
		ServerSocket[] held = { new ServerSocket(0), new ServerSocket(0), new ServerSocket(0), new ServerSocket(0) };
		port = held[0].getLocalPort();
		port2 = held[1].getLocalPort();
		sslPort = held[2].getLocalPort();
		failoverPort = held[3].getLocalPort();
		for (ServerSocket s : held) {
			s.close();
		}

		write("config/StaticConfig.xml", "<StaticConfig><webRoot>" + new File(dir, "htdocs") + "</webRoot><controllerPath>app</controllerPath>"
				+ "<siteIsolation>true</siteIsolation>" + staticExtra + "</StaticConfig>");
		// operatingBinding 1=httpPort2 is what mappings with bindingType 1 refer to; ldapAuthLevel
		// 3 is the level an LDAP login gets.
		write("config/AppConfig.xml", "<AppConfig><httpPort>" + port + "</httpPort><httpPort2>" + port2 + "</httpPort2><httpPortSSL>" + sslPort
				+ "</httpPortSSL><failureOverHttpPort>" + failoverPort + "</failureOverHttpPort><operatingBinding>1=httpPort2</operatingBinding>"
				+ "<ldapServer>localhost:" + ldap.getListenPort() + "</ldapServer><ldapBaseDN>dc=example,dc=com</ldapBaseDN>"
				+ "<ldapType>ltGeneric</ldapType><ldapAuthLevel>3</ldapAuthLevel><vmParams>-server -Xmx512m</vmParams>" + appExtra + "</AppConfig>");
		String echo = "class=\"" + EchoHandler.class.getName() + "\"";
		String mappings = new String(Files.readAllBytes(new File(dir, "config/WorkerMappings.xml").toPath()), StandardCharsets.UTF_8);
		// Inserted before the closing tag so the shipped mappings stay.
		write("config/WorkerMappings.xml", mappings.replace("</WorkerMappings>", "<requestMap operation=\"echo\" " + echo + " secLevel=\"0\"/>"
				+ "<requestMap operation=\"echoStrict\" " + echo + " strict=\"true\"/><requestMap operation=\"echoRaw\" " + echo + " skipValidation=\"true\"/>"
				+ "<requestMap operation=\"adminOnly\" " + echo + " secLevel=\"4\"/><requestMap operation=\"typoLevel\" " + echo + " secLevel=\"admin\"/><requestMap operation=\"bound\" " + echo + " bindingType=\"1\"/></WorkerMappings>"));
		// A JSP that always throws, for the 500 page.
		write("htdocs/webapps/ROOT/boom.jsp", "<% if (true) throw new IllegalStateException(\"boom\"); %>");
		// files holds path, content pairs written after the defaults, so they can replace them; an
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i += 2) {
			write(files[i], files[i + 1]);
		}
		new File(dir, "htdocs/sslCert").mkdirs();
		// The HTTP client still checks host names, hence san=dns:localhost; file name and password
		// match what the tests' SSL settings use.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				new File(dir, "htdocs/sslCert/TenMinWebKeystore").getPath(), "-storetype", "JKS", "-storepass", "password", "-keypass", "password",
				"-alias", "sradef", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Waits so the keystore exists before Tomcat reads it.
		keytool.waitFor();

		System.setProperty("sradef.data.path", dir.getAbsolutePath());
		System.setProperty("temp.working.path.for.tc", new File(dir, "tc").getAbsolutePath());
		new File(dir, "tc").mkdirs();
		System.setProperty("allow.put.delete.options.http", "true");
		if (onlyTomcat) {
			// justTc returns once Tomcat is up, so it runs here; main runs on a daemon thread so
			// it cannot keep the JVM alive.
			BootLoader.justTc(new String[0]);
		} else {
			Thread t = new Thread(() -> BootLoader.main(new String[0]));
			t.setDaemon(true);
			t.start();
		}
		// Polls up to 300 × 100 ms = 30 s for the main port to accept.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("The server did not start");
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				// Resolving the relative path as a string works even when from and to are on
				// different file systems.
				Path target = to.resolve(from.relativize(p).toString());
				// Files.walk lists a directory before its contents, so each folder exists before
				// its files are copied.
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	public static File write(String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A client with its own session (cookies) that does not follow redirects. */
	public static HttpClient client() throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Accepts any server certificate, so the self-signed keystore from keytool is taken.
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) { }
			public void checkServerTrusted(X509Certificate[] c, String a) { }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		// Each client keeps its own cookies, so its own session; redirects are not followed by
		// default, so tests can read Location.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build();
	}

	public static HttpResponse<String> send(HttpClient c, String method, String url, String form, String... headers) throws Exception {
		// Relative URLs go to the main port on localhost.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : "http://localhost:" + port + url))
				.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		if (form != null) {
			b.header("Content-Type", "application/x-www-form-urlencoded");
		}
		if (headers.length > 0) {
			// headers are name, value pairs; an odd count throws IllegalArgumentException.
			b.headers(headers);
		}
		return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(HttpClient c, String url, String... headers) throws Exception {
		return send(c, "GET", url, null, headers);
	}

	/** Sends a raw request from the given local address; returns the whole answer. */
	public static String raw(String fromIp, String requestLine) throws Exception {
		try (Socket s = new Socket()) {
			// Binding the local side makes the server see fromIp as the client address.
			s.bind(new InetSocketAddress(fromIp, 0));
			s.connect(new InetSocketAddress("127.0.0.1", port));
			OutputStream out = s.getOutputStream();
			// Connection: close makes the server close after answering, which ends transferTo.
			out.write((requestLine + "\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			in.transferTo(all);
			return all.toString("UTF-8");
		}
	}
}
