/*
 * Starts an embedded Tomcat server, built on SynTomcat8, that serves a single root web
 * application, and stops it again. startTomcat probes each requested port with a short TCP connect
 * and adds an HTTP or HTTPS connector only where nothing already answers; createConnector builds
 * each connector from the TomcatConfig and many system properties. It then deploys webapps/ROOT
 * under the directory given to setPath, applies security constraints, error pages, filters and
 * valves, and starts the server. The results are published through system properties and the
 * TomcatObjects singleton; await and stopTomcat work on the server that startTomcat created.
 */
package com.velronia.embeddedtc;

import runtime.JavaRuntimeChecks;

import com.velronia.commons.util.logging.LoggingFW;

import app.server.CodedException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.HttpConstraintElement;
import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

import util.FileUtils;

public class EmbeddedTomcat8 {
	/**
	 * Web root directory holding webapps/ROOT and conf/web.xml; setPath must be called before
	 * startTomcat, because both paths are resolved against it.
	 */
	private String path = null ;
	/**
	 * Created fresh by each startTomcat call; await and stopTomcat dereference it, so they must
	 * only run after startTomcat.
	 */
	private SynTomcat8 embedded = null ;
	/**
	 * Supplies the failover port, SSL settings, AJP settings, the optional valve class and the
	 * CSRF filter.
	 */
	private TomcatConfig config ;
	public EmbeddedTomcat8(TomcatConfig config) {
	    this.config = config ;
	} // End of constructor

	/**
	 * Returns true when something accepts a TCP connection, meaning the port is already in use. It
	 * returns false on any IOException, which includes a refused connection, the 500 ms timeout
	 * and an unresolvable address.
	 */
	private boolean connect (String bindingIP, int port) {
        try {
            Socket clientSocket = new Socket() ;
            InetSocketAddress address = null ;

            // Without a binding IP, probe the local host address.

            if (bindingIP == null || bindingIP.trim().length() == 0) {
                // InetAddress.getLocalHost can itself throw UnknownHostException; the catch below
                // turns that into false, so the port is reported as free.
                address = new InetSocketAddress(InetAddress.getLocalHost(), port) ;
            } else {
                address = new InetSocketAddress(bindingIP, port) ;
            }
            clientSocket.connect(address, 500) ;   // 1/2 a second timeout
            clientSocket.close();
            return true ;
        } catch (IOException e) {
            return false ;
        }
	} // End of connect
	
	
	
    /**
     * Get a random port
     * @return a free port, or -1 if none was found
     */
    protected int getARandomPort() {
        // Each try draws a fresh value from FileUtils.randomInt over 1024 to 40000 and stops at
        // the first one where connect finds no listener. Because the probe only checks for a
        // listener, another process can still take the port before Tomcat binds it.
        int candidate = FileUtils.randomInt(1024, 40000) ;
        // At most 200 probes are made, each of which may wait up to 500 ms, before giving up with
        // -1.
        for (int i=0; i < 200; i++) {
            if (!connect(null, candidate)) {
                return candidate ;
            }
            candidate = FileUtils.randomInt(1024, 40000) ;
        }
        // unable to find free port
        return -1 ;
    }
	
	/**
	 * Get the always on port, which is bound to localhost.
	 * @return a free port starting at the configured failover port, or 0 if none is usable
	 */
	protected int getAlwaysOnPort() {
	    // Tries the configured failover port and up to 19 ports after it. For example, with
	    // failover port 8080 and ports 8080 and 8081 busy, two warnings are logged and 8082 is
	    // returned.
	    int candidate = config.getFailoverPort() ;
	    // A negative failover port turns the feature off; 0 is the "no port" result that
	    // startTomcat tests with > 0.
	    if (candidate < 0) {
	        return 0 ;
	    }
	    for (int i=0; i < 20; i++) {
	        if (!connect(null, candidate)) {
	            return candidate ;
	        }
            LoggingFW.log(30000, this, "Unable to start default HTTP server on " + candidate + ". Will attempt listening on: " + (candidate+1)) ;
	        candidate++ ;
	    }
        // unable to find free port
        return 0 ;
	}
	

	public void setPath(String webRootDirectory) {
		this.path = webRootDirectory ;
	} // End of set

	
	/**
	 * Adds an AJP/1.3 connector on the given port to the same service as the HTTP connectors. It
	 * does not probe the port first.
	 */
	private void startAJPConnector (int port) {
        // Create an AJP 1.3 Connector

        Connector connector = null ;
        try {
            connector = new Connector("AJP/1.3");
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage()) ;
        }
        connector.setPort(port);
        this.embedded.getService().addConnector(connector);
    } // End of startAJPConnector
	
	
	
	   /**
     * Start an HTTP connector
     * @param port
     * @param secure
     * @return false if another process already listens on the port
     */
    private boolean startHttpConnector(String listeningIP, int port, boolean secure) {
        // Port busy: nothing is added, and returning false lets startTomcat set this port's
        // failure bit.
        if (connect(listeningIP, port)) {
            LoggingFW.log(40000, this, "Could not start HTTP server on port " + port + ". Another process is already listening on this port.") ;
            return false ;
        }
        
        List<TomcatSSLConfig> sslConfigs = this.config.getSSLConfigs() ;
        // A plain connector is used when SSL was not requested, or when it was requested but no
        // SSL configs exist; only that second case logs a warning.
        if (sslConfigs == null || sslConfigs.size() == 0 || !secure) {
            Connector connector = createConnector(listeningIP, port, false, null, null, null) ;
            this.embedded.getService().addConnector(connector);
            if (secure) {
                LoggingFW.log(30000, this, "No SSL Config found. Starting web server without SSL.") ;
            }
        } else {
            // The first SSL config is the default certificate, and its file name is always
            // resolved against the configured certificate folder.
            File certificateFile = new File(this.config.getSSLCertFolderPath(), sslConfigs.get(0).getCertFileName()) ;
            if (certificateFile.exists()) {
                // The whole list is passed on; createConnector skips index 0 and turns the other
                // entries into extra SSL host configs.
                Connector connector = createConnector(listeningIP, port, secure, certificateFile, sslConfigs.get(0), sslConfigs) ;
                this.embedded.getService().addConnector(connector);
            } else {
                // The return value below reflects only the busy-port probe, so this outcome still
                // returns true.
                LoggingFW.log(40000, this, "No SSL certificate is found at " + certificateFile + ". Cannot start the web server in SSL mode.") ;
            }
        }
        return true ;
    } // End of startHttpConnector

    
    
    /**
     * Actual function that creates the Tomcat Connector object and sets relevant fields
     * @param port
     * @param secure
     * @param certificateFile
     * @return the configured connector
     */
    @SuppressWarnings("deprecation")
    private Connector createConnector(String listeningIP, int port, boolean secure, File certificateFile, TomcatSSLConfig defaultSSLConfig, List<TomcatSSLConfig> additionalSSLHostConfigs) {
        // Builds one HTTP/1.1 connector. With secure set, certificateFile and defaultSSLConfig are
        // dereferenced, so callers must pass them non-null.
        InetAddress address = null ;
        Connector connector = new Connector("HTTP/1.1") ;
        
        try {
            address = InetAddress.getLocalHost() ;
        } catch (UnknownHostException e) {
            LoggingFW.log(40000, this, "Unable to get the address for localhost. Won't be able to bind to an IP. Error: " + e.getMessage()) ;
        }
        if (address != null) {
            // The connector's address property is set only when listeningIP is a valid IP address
            // according to FileUtils.isIpAddress; otherwise it keeps Tomcat's default binding.
            // When the local host lookup fails, no address is set at all.
            if (listeningIP == null || !FileUtils.isIpAddress(listeningIP)) {
                @SuppressWarnings("unused")
                String actualIP = "" + address ;
            } else {
                connector.setProperty("address", listeningIP);
            }
        }
        connector.setPort(port);
        // Request bodies over 10 MB (10 × 1024 × 1024 bytes) are rejected by Tomcat's POST size
        // limit.
        connector.setMaxPostSize(10 * 1024 * 1024);   // 10 MB or 10,485,760 bytes
        connector.setSecure(secure);
        // Disabling lookups means request.getRemoteHost returns the IP address rather than a
        // resolved host name.
        connector.setEnableLookups(false);
        // Sets the Server response header, taken from web.server.header.value when that property
        // is present.
        connector.setProperty("server", System.getProperty("web.server.header.value", "Contoso Web Server v7")) ;

		// Override the connector's thread pool size only when configured

        if (System.getProperty("max.http.connector.threads") != null) {
        	// The thread limit is overridden only when the property exists; 200 is passed as the
        	// fallback for a value that does not parse.
        	int maxThreads = FileUtils.parseInt(System.getProperty("max.http.connector.threads", "200"), 200) ;
        	connector.setProperty("maxThreads", "" + maxThreads);
	    } // End of if - if there is a need to override default value
        
        
        if (secure) {
            // The marker NO_SETTING means sslEnabledProtocols is left unset, so the JVM's enabled
            // protocols apply. When JavaRuntimeChecks.isModernJava is false, the default is the
            // explicit legacy list instead. velronia.https.sslProtocol overrides either default.
            String defaultSslProtocol = JavaRuntimeChecks.isModernJava() ? "NO_SETTING" : "SSLv2Hello,TLSv1,TLSv1.1" ;
            String sslProtocol = System.getProperty("velronia.https.sslProtocol", defaultSslProtocol) ;
            
            String certPassword = defaultSSLConfig.getCertPassword() ;
            String certType = defaultSSLConfig.getCertType() ;
            connector.setProperty("sslProtocol", "TLS");
            if (!sslProtocol.equals("NO_SETTING")) {
                connector.setProperty("sslEnabledProtocols", sslProtocol) ;
            }
            // Tomcat reads the keystore from these properties. Client certificates are not
            // requested because clientAuth is false.
            connector.setProperty("keystoreFile", certificateFile.getAbsolutePath());
            connector.setProperty("keystorePass", certPassword);
            connector.setProperty("keystoreType", certType);
            connector.setProperty("clientAuth", "false");
            connector.setProperty("SSLEnabled", "true");
            LoggingFW.log(20000, this, "SSLProtocols: " + sslProtocol);

            // The javax.net.ssl keystore properties are JVM-wide. Each one is filled from this
            // certificate only when it is not already set, so values given on the command line
            // take precedence and other SSL code in the JVM sees the same keystore.
            if (System.getProperty("javax.net.ssl.keyStore") == null && certificateFile != null) {
                System.setProperty("javax.net.ssl.keyStore", certificateFile.getPath()) ;
                LoggingFW.log(20000, this, "Certificate keystore: " + certificateFile.getPath());
            } else {
                LoggingFW.log(10000, this, "KeyStore: " + System.getProperty("javax.net.ssl.keyStore"));
            }
            if (System.getProperty("javax.net.ssl.keyStorePassword") == null) {
                System.setProperty("javax.net.ssl.keyStorePassword", certPassword) ;
            } else {
                LoggingFW.log(10000, this, "KeyStorePassword: ********");
            }
            if (System.getProperty("javax.net.ssl.keyStoreType") == null) {
                System.setProperty("javax.net.ssl.keyStoreType", certType) ;
                LoggingFW.log(20000, this, "Keystore type: " + certType);
            } else {
                LoggingFW.log(10000, this, "KeyStoreType: " + System.getProperty("javax.net.ssl.keyStoreType"));
            } 
            
            // A null or empty cipher list ends up as SkipCiphers, which leaves the ciphers
            // property unset. A configured list is passed to Tomcat as written, and a value equal
            // to SkipCiphers in any letter case also leaves it unset.
            String ciphers = defaultSSLConfig.getCertCiphers() ;
            if (ciphers == null) {
            	ciphers = "" ;
            }
            if (ciphers.length() == 0) {
                ciphers = "SSL_RSA_WITH_RC4_128_MD5, SSL_RSA_WITH_RC4_128_SHA, TLS_RSA_WITH_AES_128_CBC_SHA, TLS_DHE_DSS_WITH_AES_128_CBC_SHA, SSL_RSA_WITH_3DES_EDE_CBC_SHA, SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA" ;
                ciphers = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA, TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA" ;
                ciphers = "SkipCiphers" ;   // Default to JVM specific ciphers
            } 
            if (!ciphers.equalsIgnoreCase("SkipCiphers")) {
                connector.setProperty("ciphers", ciphers) ;
            }
            // An empty or missing SSLCertificateAlias leaves keyAlias unset, and Tomcat then picks
            // the key from the keystore itself.
            String certificateAlias = System.getProperty("SSLCertificateAlias", "") ;
            if (certificateAlias.length() > 0) {
            	connector.setProperty("keyAlias", certificateAlias) ;
            }	
            
            // Marks requests on this connector as https, so request.getScheme reports it.
            connector.setScheme("https") ; 
            
            // Index 0 is skipped because it is already the connector's default certificate. Each
            // further entry becomes an SSLHostConfig with one RSA certificate, selected by host
            // name.
            if (additionalSSLHostConfigs != null) {
	            // Process secondary SSL Host configurations 
	            for (int i=1; i < additionalSSLHostConfigs.size(); i++) {
	                TomcatSSLConfig additionalConfig = additionalSSLHostConfigs.get(i) ;
	                SSLHostConfig hostConfig = new SSLHostConfig() ;
	                SSLHostConfigCertificate cert = new SSLHostConfigCertificate(hostConfig, SSLHostConfigCertificate.Type.RSA) ;
	                
	                // An absolute certificate name is used as it is; a relative one is resolved
	                // against the SSL certificate folder.
	                File keystoreFile = new File(additionalConfig.getCertFileName()) ;
	                if (!keystoreFile.isAbsolute()) {
	                    keystoreFile = new File(this.config.getSSLCertFolderPath(), additionalConfig.getCertFileName()) ;
	                }
	                cert.setCertificateKeystoreFile(keystoreFile.getAbsolutePath());
	                cert.setCertificateKeystorePassword(additionalConfig.getCertPassword());
	                cert.setCertificateKeystoreType(additionalConfig.getCertType());
	                
	                // With no host name, the host config keeps Tomcat's default host name.
	                if (additionalConfig.getHostname() != null) {
	                    hostConfig.setHostName(additionalConfig.getHostname()) ;
	                }
	                
	                hostConfig.addCertificate(cert);
	                
	                connector.addSslHostConfig(hostConfig);
	            } // End of for loop through additional SSL configs
            } // End of if
        } // End of if secure
        // Timeout and header-count values are passed to Tomcat as raw strings, and only when the
        // properties exist.
        if (System.getProperty("web.server.connection.timeout") != null) {
            connector.setProperty("connectionTimeout", System.getProperty("web.server.connection.timeout")) ;
        }
        if (System.getProperty("web.server.max.header.count") != null) {
            connector.setProperty("maxHeaderCount", System.getProperty("web.server.max.header.count")) ;
        }
        
        return connector ;
    } // End of createConnector
    
    
    
    
    
    /**
     * Start Tomcat on the given ports and deploy the root web application.
     * @param listeningIP
     * @param port1
     * @param port2
     * @param sslPort
     * @throws CodedException if every configured port is busy or Tomcat fails to start
     */
    public void startTomcat(String listeningIP, int port1, int port2, int sslPort) throws CodedException {
    	// Each call builds a new server. The connectors and the context are configured on it
    	// first, and nothing is started until embedded.start near the end.
    	this.embedded = new SynTomcat8() ;
    	
    	// The Tomcat base (work) directory is changed only when temp.working.path.for.tc names an
    	// existing path; otherwise Tomcat's default is kept.
    	String tcTempPath = System.getProperty("temp.working.path.for.tc") ;
    	if (tcTempPath != null) {
    		if (new File(tcTempPath).exists()) {
    			this.embedded.setBaseDir(tcTempPath) ;
    		} else {
    			LoggingFW.log(40000, this, "Unable to set temp folder for Tomcat. Path does not exist - " + tcTempPath) ;
    		}
    	}
    	
        // Always on port listens on localhost only
        if (getAlwaysOnPort() > 0) {
            // The base connector is bound to localhost only, so it is reachable solely from this
            // machine, alongside any connectors added below.
            this.embedded.setPort(getAlwaysOnPort()) ;
            this.embedded.getConnector().setProperty("address", "localhost");
        }

        // When no port at all is requested, one random port is used as port one. A result of -1 is
        // still stored in the property, and the check below then marks port one as failed.
        if (port1 <= 0 && port2 <= 0 && sslPort <= 0) {
            port1 = getARandomPort() ;
            if (port1 == -1) {
                LoggingFW.log(40000, this, "Unable to get a free random port. Will not be able to launch web server.") ;
            } else {
                LoggingFW.log(20000, this, "Using random TCP/IP port " + port1) ;
            }
            System.setProperty("embedded.tc.random.port", "" + port1) ;
        }
        
        // Each failed or unused port sets its bit, so 7 (1|2|4) means nothing was started. For
        // example, port one busy, port two at 0 and the SSL port working gives 1|2 = 3, and
        // startup continues.
        int portStatus = 0 ;        // Bit flags of failed ports: 1 = port one, 2 = port two, 4 = SSL port
        // Listener on HTTP Port One
        if (port1 <= 1) {
            portStatus = portStatus | 1 ;
        } else {
            if (!startHttpConnector(listeningIP, port1, false)) {
                portStatus = portStatus | 1 ;
            } else {
                if (port1 == 80) {
                    System.setProperty("http.successfully.listening.on.port.80", "true");
                }
                // Records the latest HTTP port that started; a successful port two overwrites port
                // one's value.
                System.setProperty("embedded.tc.random.port", "" + port1) ;
            }
        }
    
        // Listener on HTTP Port Two
        if (port2 <= 0) {
            portStatus = portStatus | 2 ;
        } else {
            if (!startHttpConnector(listeningIP, port2, false)) {
                portStatus = portStatus | 2 ;
            } else {
                if (port2 == 80) {
                    System.setProperty("http.successfully.listening.on.port.80", "true");
                }
                System.setProperty("embedded.tc.random.port", "" + port2) ;
            }
        }
        // Secure port
        if (sslPort <= 0) {
            portStatus = portStatus | 4 ;
        } else {
            if (!startHttpConnector(listeningIP, sslPort, true)) {
                portStatus = portStatus | 4 ;
            } else {
                System.setProperty("embedded.tc.random.secure.port", "" + sslPort) ;
            }
        }

        // Only when all three bits are set does the method throw. The caller's message says it
        // will try again.
        if (portStatus == 7) {
            LoggingFW.log(30000, this, "Every configured HTTP port is busy.");
            throw new CodedException("Every configured HTTP is busy. Will attempt again. ") ;
        }
        
        // The root application is deployed from webapps/ROOT under the configured path, with the
        // default web.xml taken from conf/web.xml in the same path.
        File base = new File(this.path, "webapps/ROOT") ; 
        try {
            // Use the web.xml from the conf folder
            File webXml = new File(this.path, "conf/web.xml");
            this.embedded.setWebXmlPath(webXml.getAbsolutePath()) ;
            
            Context addedContext = null ;
            try {
            	// The empty context path makes this the root application; failing to add it aborts
            	// startup with a CodedException.
            	addedContext = this.embedded.addWebapp("", base.getAbsolutePath()) ;
            } catch (Exception ex) {
            	LoggingFW.log(40000, this, "Unable to add context: " + base.getAbsolutePath() + ". Exception: " + ex.getClass().getName() + ". Error: " + ex.getMessage()) ;
            	throw new CodedException("Unable to add context: " + base.getAbsolutePath(), ex) ;	// fatal
            } 
            
            
            // The parent class loader has to be set before embedded.start, because Tomcat builds
            // the web application's loader during startup.
            if (CustomTCClassLoader.getInstance().getTheLoader() != null) {
        		addedContext.setParentClassLoader(CustomTCClassLoader.getInstance().getTheLoader()) ;
        		LoggingFW.log(20000, this, "Setting custom class loader") ;
            }
            
            // Should cookies be available to JavaScript?
            if (System.getProperty("disable.httponly.cookies", "false").equals("true")) {
                addedContext.setUseHttpOnly(false) ;
            }
            
            // By default PUT, DELETE and OPTIONS are denied
            boolean disablePutDelete = System.getProperty("allow.put.delete.options.http", "false").equals("false") ;

            // However, HTTP methods are required for WebDAV servers to work.
            boolean allowWebDav = System.getProperty("allow.webdav.options.http", "false").equals("true") ;
            if (allowWebDav) { 
                // WebDAV needs these methods, so do not deny them
                disablePutDelete = false ;
            }
            
            
            if (disablePutDelete) {
            	Collection<HttpMethodConstraintElement> httpMethodConstraints = new ArrayList<HttpMethodConstraintElement>();
            	httpMethodConstraints.add(new HttpMethodConstraintElement("PUT",new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
            	httpMethodConstraints.add(new HttpMethodConstraintElement("DELETE",new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
            	httpMethodConstraints.add(new HttpMethodConstraintElement("OPTIONS",new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));

            	ServletSecurityElement secElement = new ServletSecurityElement(httpMethodConstraints);
            	SecurityConstraint[] constraints = SecurityConstraint.createConstraints(secElement, "/*");
    			for (int i=0; i < constraints.length; i++) {
    				addedContext.addConstraint(constraints[i]) ;
    			}
            }
            
            // Permit the WebDAV methods
            if (allowWebDav) {
            	Collection<HttpMethodConstraintElement> httpMethodConstraints = new ArrayList<HttpMethodConstraintElement>();

            	httpMethodConstraints.add(new HttpMethodConstraintElement("COPY",new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            	httpMethodConstraints.add(new HttpMethodConstraintElement("LOCK",new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            	httpMethodConstraints.add(new HttpMethodConstraintElement("MKCOL",new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            	httpMethodConstraints.add(new HttpMethodConstraintElement("MOVE",new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            	httpMethodConstraints.add(new HttpMethodConstraintElement("PROPFIND",new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            	httpMethodConstraints.add(new HttpMethodConstraintElement("PROPPATCH",new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            	httpMethodConstraints.add(new HttpMethodConstraintElement("UNLOCK",new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));

            	ServletSecurityElement secElement = new ServletSecurityElement(httpMethodConstraints);
            	SecurityConstraint[] constraints = SecurityConstraint.createConstraints(secElement, "/*");
    			for (int i=0; i < constraints.length; i++) {
    				addedContext.addConstraint(constraints[i]) ;
    			}
            } // End of if - if HTTP methods are allowed 

            
            // Custom pages for 404, 500, 403.
            ErrorPage errorPage = new ErrorPage() ;
            // Only the 404 page can be changed by a property; the 500 and 403 pages are fixed
            // paths inside the application.
            errorPage.setErrorCode(HttpServletResponse.SC_NOT_FOUND) ;
            errorPage.setLocation(System.getProperty("custom.page.for.404.error", "/PageNotFound.jsp")) ;
            addedContext.addErrorPage(errorPage) ;

            errorPage = new ErrorPage() ;
            errorPage.setErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR) ;
            errorPage.setLocation("/InternalServerError.jsp") ;
            addedContext.addErrorPage(errorPage) ;

            errorPage = new ErrorPage() ;
            errorPage.setErrorCode(HttpServletResponse.SC_FORBIDDEN) ;
            errorPage.setLocation("/ForbiddenAccess.jsp") ;
            addedContext.addErrorPage(errorPage) ;
            
            // Turn off the jar scanner's directory, file and class path scanning
            JarScanner jarScanner = addedContext.getJarScanner();
            // When allow.tc.to.scann.jar is true, which is the default, directory, file, bootstrap
            // and class path scanning are all turned off. Any other value leaves Tomcat's scanner
            // defaults in place.
            if (System.getProperty("allow.tc.to.scann.jar", "true").equalsIgnoreCase("true") && jarScanner instanceof StandardJarScanner) {
            	StandardJarScanner sScanner = (StandardJarScanner) jarScanner ;
            	sScanner.setScanAllDirectories(false) ;
            	sScanner.setScanAllFiles(false) ;
            	sScanner.setScanBootstrapClassPath(false) ;
            	sScanner.setScanClassPath(false) ;
            }

            if (addedContext instanceof StandardContext) {
                StandardContext sCon = (StandardContext) addedContext ;
                
                // The filter comes from the config and is registered and mapped only to the /app
                // URL pattern. A null filter is reported on the console and nothing is registered.
                boolean csrfEnabled = System.getProperty("enable.CSRF.prevention", "false").equalsIgnoreCase("true") ;
                if (csrfEnabled) {
                    Filter theFilter = this.config.createCsrfFilter() ;
            		FilterDef csrfFilterDef = new FilterDef();
            		System.out.println("CRSF is enabled...") ;
                	if (theFilter != null) {
                		csrfFilterDef.setFilter(theFilter);
                		csrfFilterDef.setDescription("Contoso CSRF prevention filter") ;
                		csrfFilterDef.setDisplayName("CSRF Filter") ;
                		csrfFilterDef.setFilterName("SynCSRFFilter") ;
                		csrfFilterDef.setFilterClass(theFilter.getClass().getName());
                		csrfFilterDef.addInitParameter("entryPoints", "/app") ;
                		sCon.addFilterDef(csrfFilterDef);
                		FilterMap filterMap = new FilterMap();
                		filterMap.setFilterName("SynCSRFFilter");
                		filterMap.addURLPattern("/app");
                		System.out.println("Filter map added") ;
                        sCon.addFilterMap(filterMap);
                	} else {
                		System.out.println("Filter is null") ;
                	}
                } // End of if - CSRF is enabled
            } // End of if
            
            // Sets a fixed context name and the request body encoding, which defaults to UTF-8.
            addedContext.setName("TheOneAndOnly") ;
            addedContext.setRequestCharacterEncoding(System.getProperty("http.request.char.encoding", "UTF-8")) ;
            
            // Publishes the context and this instance through TomcatObjects so that other code can
            // reach them after startup.
            TomcatObjects.getInstance().setTheContext(addedContext);
            TomcatObjects.getInstance().setTomcat(this) ;
                
            // The AJP connector is added only after the HTTP connectors and the context are in
            // place, and still before start.
            if (this.config.isAjpEnabled()) {
                startAJPConnector(this.config.getAjpPort()) ;
            }
            
            // Logging for HTTP access
            if (System.getProperty("velronia.enable.http.access.logging", "false").equals("true")) {
                // The log directory, relative to the working directory by default, is created when
                // it is missing. Files are named with the httpAccess prefix and the .log suffix,
                // and they use the combined pattern unless configured otherwise.
                String logsDirName = System.getProperty("velronia.http.log.filedir", "logs/") ;
    			File logsDir = new File(logsDirName) ;
    			if (!logsDir.exists()) {
    			    logsDir.mkdirs() ;
    			}		        	// Create necessary folders, if needed
                AccessLogValve accessLog = new AccessLogValve();
                accessLog.setDirectory(logsDir.getAbsolutePath());
                accessLog.setPattern(System.getProperty("velronia.http.log.pattern", "combined")) ;
                accessLog.setRenameOnRotate(true) ;
                accessLog.setSuffix(".log") ;
                accessLog.setPrefix("httpAccess") ;
                // The valve sits on the engine pipeline, so it logs requests for every host and
                // context.
                this.embedded.getEngine().getPipeline().addValve(accessLog);
            }
            
            
            
	        // Optional custom valve named in the configuration
	        if (this.config.getValveClassName() != null && this.config.getValveClassName().length() > 0) {
	            try {
	                // The valve class is loaded by name and created with its no-argument
	                // constructor; any failure is logged and startup continues without the valve.
	                Valve aValve = (Valve) Class.forName(this.config.getValveClassName()).newInstance() ;
	                this.embedded.getEngine().getPipeline().addValve(aValve) ;
	            } catch (Exception e) {
	                LoggingFW.log(40000, this, e.getMessage(), e) ;
	            }
	        } // End of if - if valve
	        
            Host theHost = this.embedded.getHost() ;
            if (theHost != null && theHost instanceof StandardHost) {
            	StandardHost sHost = (StandardHost) theHost ;
            	// Sets SynErrorReportValve as the host's error report valve class, used for error
            	// responses that no error page handles.
            	sHost.setErrorReportValveClass(SynErrorReportValve.class.getName());
            }
	            
            // Binds every connector and starts the context; a LifecycleException here is rethrown
            // below as a CodedException.
            this.embedded.start();
            // Applied after start; the value is in minutes. Values of 0 or less, including the
            // default -1, leave the timeout from web.xml unchanged.
            int sessionTimeout = Integer.parseInt(System.getProperty("velronia.http.session.timeout", "-1")) ;
            if (sessionTimeout > 0) {
                addedContext.setSessionTimeout(sessionTimeout);
                LoggingFW.log(20000, this, "Session timeout: " + addedContext.getSessionTimeout() + " minutes") ;
            }
            // Records that an SSL port was requested. This only tests that sslPort is positive,
            // not whether the secure connector actually started.
            if (sslPort > 0) {
                System.setProperty("https.server.is.using.ssl", "true") ;
            }
        } catch (LifecycleException e) {
            throw new CodedException(e.getMessage(), e) ;
        }
    } // End of startTomcat

    

    
    /**
     * Blocks until the embedded server shuts down.
     *
     */
    public void await() {
        // Blocks the calling thread until the server receives its shutdown command; it must be
        // called after startTomcat.
        this.embedded.getServer().await();
    } // End of await
    
    

    
    
    /**
     * Stops and then destroys the server, the order Tomcat's lifecycle requires. Any lifecycle
     * failure is wrapped in a CodedException.
     */
    public void stopTomcat() throws CodedException { 
        try {
            this.embedded.stop() ;
            this.embedded.destroy() ;
        } catch (LifecycleException e) {
            throw new CodedException(e.getMessage(), e) ;
        }
    } // End of stopTomcat

    
	

} // End of class
