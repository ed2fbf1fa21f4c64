/*
 * Starts an EmbeddedTomcat8 with a fixed, hard-wired configuration and blocks until the server
 * stops. AJP is off, and there is no valve and no CSRF filter. Two SSL configurations are given
 * for the same hostname.
 */
package com.velronia.embeddedtc;

import app.server.CodedException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;


public class TestTC8 {
	public static void main(String s[]) {
		TomcatConfig config = new TomcatConfig() {
			@Override
			public boolean isAjpEnabled() { return false ; }
			@Override
			public String getValveClassName() { return null ; }
			@Override
			public String getSSLCertFolderPath() { return "htdocs/sslCert" ; }
			@Override
			public int getFailoverPort() { return 53222 ; }
			@Override
			public int getAjpPort() { return 0;	}
			@Override
			public Filter createCsrfFilter() { return null ; }
			
			// Returns two entries: a JKS keystore named by a bare file name, and a PKCS12 file
			// given by an absolute path. Both use the same hostname and the SkipCiphers cipher
			// value.
			public List<TomcatSSLConfig> getSSLConfigs() {
				List<TomcatSSLConfig> answer = new ArrayList<>() ;
				TomcatSSLConfig aConf = new TomcatSSLConfig() {
					public String getCertType() { return "JKS" ; }
					public String getCertPassword() { return "password" ; }
					public String getCertFileName() { return "synaman.keystore" ; }
					public String getCertCiphers() { return "SkipCiphers" ; }
					public String getHostname() { return "testhost.example" ; }
				} ;
				answer.add(aConf) ;

				aConf = new TomcatSSLConfig() {
					public String getCertType() { return "PKCS12" ; }
					public String getCertPassword() { return "password" ; }
					public String getCertFileName() { return "/tutorial/java/EmbeddedTC8/htdocs/sslCert/letenc.pfx" ; }
					public String getCertCiphers() { return "SkipCiphers" ; }
					public String getHostname() { return "testhost.example" ; }
				} ;
				answer.add(aConf) ;
				return answer ;
			}
		} ;
		
	    EmbeddedTomcat8 et = new EmbeddedTomcat8(config) ;
	    et.setPath("htdocs") ;
	    try {
	    	// The arguments follow the order BootLoader uses (listening IP, first HTTP port,
	    	// second HTTP port, secure port). A null IP is passed here, where BootLoader passes an
	    	// empty string.
	    	et.startTomcat(null, 9999, 9998, 9997) ;
	    	System.out.println("Start TC on 9999, 9998 & 9997 (secure)") ;
			// Blocks the main thread until the server stops. A CodedException ends main after its
			// stack trace is printed.
			et.await() ;
		} catch (CodedException e) {
			e.printStackTrace() ;
		}
		
		
	}
}
