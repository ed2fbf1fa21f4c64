package util;

import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * JVM-wide set-up for outgoing connections.
 */
public class ClientSetup {

	/** Trusts every certificate when "trust.every.ssl.cert" is true. */
	public void setup(Properties overrides) {
		// Reads a JVM system property; only "true", in any case, switches it on.
		if (Boolean.getBoolean("trust.every.ssl.cert")) {
			try {
				trustAllCertificates(null);
			} catch (Exception e) {
				// A failure is logged and set-up continues.
				LoggingFW.log(40000, this, "Unable to trust all certificates", e);
			}
		}
	}

	/** Makes outgoing HTTPS accept any certificate and host name. */
	public void trustAllCertificates(String protocol) throws Exception {
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustAll, new java.security.SecureRandom());
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
	}
}
