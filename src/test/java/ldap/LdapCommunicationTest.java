package ldap;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.cert.ManageCertificates;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import ldap.LdapCommunicationFactory.ServerType;

public class LdapCommunicationTest {

	private static final String BASE = "dc=example,dc=com";
	private static InMemoryDirectoryServer server;
	private static String host;

	@BeforeClass
	public static void startDirectory() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into host.
		server = directory(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		host = "127.0.0.1:" + server.getListenPort();
	}

	private static InMemoryDirectoryServer directory(InMemoryListenerConfig listener) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checks, so entries with classes such as zimbraAccount or
		// user can be imported.
		config.setSchema(null);
		config.setListenerConfigs(listener);
		// Active Directory accepts user@domain as the bind name
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				SimpleBindRequest bind = request.getRequest();
				// The in-memory server binds only by DN, so the user@domain name is mapped to the
				// entry's DN.
				if (bind.getBindDN().equals("ad.user@example.com")) {
					request.setRequest(new SimpleBindRequest("cn=ad.user," + BASE, bind.getPassword().getValue()));
				} else if (bind.getPassword().getValue().length == 0) {
					request.setRequest(new SimpleBindRequest()); // an unauthenticated bind, taken as anonymous
				}
			}
		});
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// Passing true clears existing entries first; blank lines separate the LDIF records.
		server.importFromLDIF(true, new com.unboundid.ldif.LDIFReader(new java.io.ByteArrayInputStream(String.join("\n",
				"dn: " + BASE, "objectClass: domain", "dc: example", "",
				"dn: uid=jdoe," + BASE, "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "givenName: John",
				"displayName: John Doe", "mail: jdoe@example.com", "mail: john@example.com", "userPassword: secret1", "",
				"dn: uid=zuser," + BASE, "objectClass: inetOrgPerson", "objectClass: zimbraAccount", "uid: zuser",
				"mail: zuser@example.com", "userPassword: zpass", "",
				"dn: cn=ad.user," + BASE, "objectClass: user", "objectCategory: Person", "cn: ad.user",
				"sAMAccountName: ad.user", "userPrincipalName: ad.user@example.com", "displayName: Ada User",
				"mail: ada@example.com", "userPassword: adpass", "").getBytes("UTF-8"))));
		server.startListening();
		return server;
	}

	@AfterClass
	public static void stopDirectory() {
		// True also closes any open client connections.
		server.shutDown(true);
	}

	private static LdapUser login(ServerType type, String uid, String password, String domain) {
		return LdapCommunicationFactory.getInstance().createCommunication(type).authenticate(uid, password, domain, host, BASE);
	}

	@Test
	public void openLdapStyleDirectoriesAuthenticateByUid() {
		for (ServerType type : new ServerType[] {ServerType.ltGeneric, ServerType.ltOpenLdap, ServerType.ltApacheDS}) {
			LdapUser user = login(type, "jdoe", "secret1", null);
			assertNotNull(type.name(), user);
			assertEquals("jdoe", user.getUserId());
			assertEquals("John Doe", user.getDisplayName());
			assertEquals("jdoe@example.com", user.getPrimaryEmail());
			// The first mail value becomes the primary address and the rest become proxy
			// addresses.
			assertArrayEquals(new Object[] {"john@example.com"}, user.getProxyAddresses());
			assertEquals("uid=jdoe," + BASE, user.dn);
			// The interceptor turns an empty password into an anonymous bind that succeeds, so a
			// null here means authenticate refuses it itself.
			assertNull(type.name(), login(type, "jdoe", "", null));
			assertNull(type.name(), login(type, "jdoe", "wrong", null));
			assertNull(type.name(), login(type, "nobody", "secret1", null));
		}
	}

	@Test
	public void zimbraFindsOnlyZimbraAccounts() {
		// Zimbra is called with an empty domain rather than null.
		LdapUser user = login(ServerType.ltZimbra, "zuser", "zpass", "");
		assertNotNull(user);
		assertEquals("zuser@example.com", user.getEmail());
		assertNull("not a zimbraAccount", login(ServerType.ltZimbra, "jdoe", "secret1", ""));
		assertNull(login(ServerType.ltZimbra, "zuser", "bad", ""));
	}

	@Test
	public void exchangeBindsAsUserAtDomainAndIsTheDefault() {
		LdapUser user = login(ServerType.ltExchange, "ad.user", "adpass", "example.com");
		assertNotNull(user);
		assertEquals("ad.user", user.getUserId());
		assertEquals("Ada User", user.getDisplayName());
		assertEquals("ada@example.com", user.getPrimaryEmail());
		// A null server type must still authenticate this Active Directory user.
		assertNotNull(login(null, "ad.user", "adpass", "example.com"));
		assertNull(login(ServerType.ltExchange, "ad.user", "nope", "example.com"));
	}

	@Test
	public void ldapsOnPort636TrustsAnyCertificateOnlyWhenGullible() throws Exception {
		File keyStore = new File(Files.createTempDirectory("ldaps").toFile(), "server.jks");
		assertEquals(ResultCode.SUCCESS, ManageCertificates.main((java.io.InputStream) null, null, null, "generate-self-signed-certificate", "--keystore", keyStore.getPath(),
				"--keystore-password", "changeit", "--keystore-type", "JKS", "--alias", "server", "--subject-dn", "CN=127.0.0.1",
				"--subject-alternative-name-ip-address", "127.0.0.1"));
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "JKS", null), null);
		InMemoryDirectoryServer ldaps;
		try {
			// Binding port 636 often needs elevated rights, so the test is skipped rather than
			// failed when the listener cannot start.
			ldaps = directory(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 636, ssl.createSSLServerSocketFactory(), null));
		} catch (LDAPException e) {
			Assume.assumeNoException("port 636 needs root", e);
			return;
		}
		try {
			LdapAuthenticator openLdap = LdapCommunicationFactory.getInstance().createCommunication(ServerType.ltOpenLdap);
			assertNull("self-signed certificate refused", openLdap.authenticate("jdoe", "secret1", null, "127.0.0.1:636", BASE));
			// The property is read at authenticate time and cleared in finally so it cannot leak
			// into other tests.
			System.setProperty("ldap.gullible", "true");
			assertEquals("jdoe", openLdap.authenticate("jdoe", "secret1", null, "127.0.0.1:636", BASE).getUserId());
		} finally {
			System.clearProperty("ldap.gullible");
			ldaps.shutDown(true);
		}
	}

	@Test
	public void filterValuesAreEscaped() {
		// A bare "*" must not match as a wildcard.
		assertNull(login(ServerType.ltOpenLdap, "*", "secret1", null));
		LdapCommunication generic = new LdapCommunication();
		generic.configureAttributes("uid", null, "(&(objectClass=inetOrgPerson)(|(uid=$UID)(mail=$EMAIL)))");
		// Filter escaping turns "*" into \2a, "(" into \28 and ")" into \29; $EMAIL becomes the
		// escaped uid plus "@" and the domain.
		assertEquals("(&(objectClass=inetOrgPerson)(|(uid=a\\2a\\28\\29)(mail=a\\2a\\28\\29@example.com)))", generic.buildFilter("a*()", "example.com"));
	}
}
