package lifecycle;

import java.util.List;

import com.velronia.embeddedtc.TomcatSSLConfig;

import config.ServerProperties;

/**
 * Adds the SSL configurations of the additional host names (SNI). The property additionalSslHosts
 * lists them as host=keystoreFile,password,type entries separated by semicolons.
 */
public class SslConfigurer {
	private static SslConfigurer singleton = null;

	public static synchronized SslConfigurer getInstance() {
		if (singleton == null) {
			singleton = new SslConfigurer();
		}
		return singleton;
	}

	public void addHostConfigs(List<TomcatSSLConfig> configs) {
		// E.g. "h1=a.jks,secret,PKCS12;h2=b.jks" gives h2 the password "password" and the type
		// JKS.
		for (String entry : ServerProperties.getInstance().getValue("additionalSslHosts").split(";")) {
			int eq = entry.indexOf('=');
			// Entries without '=', or with nothing before it, are skipped, as is an empty
			// property.
			if (eq <= 0) {
				continue;
			}
			final String host = entry.substring(0, eq).trim();
			// Made final so that the anonymous config below can read them.
			final String[] parts = entry.substring(eq + 1).split(",");
			configs.add(new TomcatSSLConfig() {
				public String getCertFileName() { return parts[0].trim(); }
				public String getCertPassword() { return parts.length > 1 ? parts[1].trim() : "password"; }
				public String getCertCiphers() { return ""; }
				public String getCertType() { return parts.length > 2 ? parts[2].trim() : "JKS"; }
				public String getHostname() { return host; }
			});
		}
	}
}
