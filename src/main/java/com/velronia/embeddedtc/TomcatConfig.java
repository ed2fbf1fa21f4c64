package com.velronia.embeddedtc;

import java.util.List;

import javax.servlet.Filter;

/**
 * Settings an EmbeddedTomcat8 is built from, supplied by the caller.
 */
public interface TomcatConfig {
	// Returns the path of the folder that holds the SSL certificates.
	String getSSLCertFolderPath() ;	
	List<TomcatSSLConfig> getSSLConfigs() ;	
	Filter createCsrfFilter() ;
	
	String getValveClassName() ;
	boolean isAjpEnabled() ;
	int getAjpPort() ;

	int getFailoverPort() ;
}
