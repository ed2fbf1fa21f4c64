package com.velronia.embeddedtc;

/**
 * One certificate setup. The server receives a list of these, one per host.
 */
public interface TomcatSSLConfig {
	// Returns the SSL certificate file name
	String getCertFileName() ;	
	String getCertPassword() ;	
	String getCertCiphers() ;	
	String getCertType() ;	

	// Host name this SSL configuration applies to; the default configuration returns null
	String getHostname() ;	
}
