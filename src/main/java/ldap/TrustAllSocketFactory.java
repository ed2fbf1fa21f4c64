package ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory for JNDI (java.naming.ldap.factory.socket) that accepts any server
 * certificate. Used for ldaps only when ldap.gullible=true.
 */
public class TrustAllSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory delegate;

	public TrustAllSocketFactory() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// With null key managers no client certificate is offered. The trust manager below
			// checks nothing, so any server chain is accepted.
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					// No issuers are named as accepted.
					return new X509Certificate[0];
				}

				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}

				// Returning without an exception accepts the chain, whatever its certificates,
				// host or expiry.
				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}
			} }, new SecureRandom());
			delegate = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The JNDI LDAP provider calls this static method on the class named in
	 * java.naming.ldap.factory.socket. Each call builds a new SSL context.
	 */
	public static SocketFactory getDefault() {
		return new TrustAllSocketFactory();
	}

	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	/**
	 * An unconnected socket, for callers that connect later themselves, e.g. with a timeout.
	 */
	public Socket createSocket() throws IOException {
		return delegate.createSocket();
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return delegate.createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}
}
