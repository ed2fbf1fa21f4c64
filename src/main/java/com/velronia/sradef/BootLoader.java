/*
 * Boots the application. main links folders, loads system properties, runs startup tasks, patches
 * the database, starts the embedded Tomcat with retries, adds a shutdown hook and then blocks on
 * the server. justTc is a shorter path that skips InitHelper.initialize and the database patch.
 * State is shared through the static singleton and the instance fields tomcat and tcConfig. Each
 * start attempt replaces tomcat, so stopTomcat, restartTomcat and await act on the latest
 * instance. Settings come from ServerProperties, AppSettings and system properties.
 */
package com.velronia.sradef;

import filesystem.SymlinkCreator;

import config.AppSettings;
import config.ServerProperties;

import startup.StartupLogger;

import lifecycle.CleanupHelper;
import lifecycle.DatabasePatcher;
import lifecycle.InitHelper;
import lifecycle.SslConfigurer;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.embeddedtc.EmbeddedTomcat8;
import com.velronia.embeddedtc.TomcatConfig;
import com.velronia.embeddedtc.TomcatSSLConfig;
import com.velronia.sradef.servlet.helper.WorkerFactory;

import tasks.ShutdownTasks;

import mapping.HiddenOperation;

import csrf.CsrfFilterImpl;

import multihost.MultiHostSync;

import app.server.CodedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import util.ClientSetup;
import util.FileUtils;
import util.HostUtil;
import util.SystemPropertyLoader;

public class BootLoader {
	/**
	 * Created lazily by getInstance with the initializing constructor. justTc replaces it with an
	 * instance whose constructor does nothing.
	 */
	private static BootLoader singleton = null ;
	private static final String LOG_STR = "com.velronia.sradef.BootLoader" ;
	/**
	 * Null until the first start attempt. It holds the instance from the latest attempt, even when
	 * that attempt failed.
	 */
	private EmbeddedTomcat8 tomcat ;

	/** 
	 * Links the lib folder and the logs folder inside the application bundle
	 * when they do not exist yet. The logs are kept in /Users/Shared/SynaMan/logs.
	 */
	private static void configureMacIfNecessary() {
		// Without the sradef.data.path and synp.app.root definitions there is nothing to configure
		if(System.getProperty("sradef.data.path") == null || System.getProperty("synp.app.root") == null) {
			return ;
		}

		// sradef.data.path only has to be present; its value is not used here.
		File appRoot = new File(System.getProperty("synp.app.root")) ;
		
		File javaDir           = new File(appRoot, "Contents/Java") ;
	    File libDir         = new File(appRoot, "Contents/Resources/lib") ;
	    File localLog       = new File(appRoot, "Contents/Resources/logs") ;
	    File sharedLog      = new File("/Users/Shared/SynaMan/logs") ;
	    
	    // Each link is made only when its target is missing, so reruns leave existing folders and
	    // links alone. A failed link is only printed to standard output.
	    if(!libDir.exists()) { 
	    	if(!SymlinkCreator.getInstance().linkFile(javaDir, libDir)) {
	    		System.out.println("Unable to create symbolic links for " + libDir) ;
	    	}
	    }

	    // Make sure the shared log folder exists.
		if(!sharedLog.exists()) sharedLog.mkdirs() ;
	    // The shared log folder is created first, so the link points at an existing directory. The
	    // mkdirs result is not checked.
	    if(!localLog.exists()) {
		    if(!SymlinkCreator.getInstance().linkFile(sharedLog, localLog)) {
	    		System.out.println("Unable to create symbolic links for " + localLog) ;
	    	}
	    }
	}

	
	public static BootLoader getInstance() {
		if(singleton == null) singleton = new BootLoader() ;
		return singleton ;
	}
	
	/**
	 * This method can be called by anyone wishing to start only the Tomcat server.
	 */
	public static void justTc(String args[]) {
		// WorkerFactory is created before the startup tasks run, because addHiddenHandlers
		// registers with it at the end of callStartups.
		singleton = new BootLoader(true) ;
        WorkerFactory.getInstance() ;
        singleton.callStartups() ;
		boolean result = singleton.startTomcat() ;
		if(!result) { 
			// Only the exact value "true" (the default) ends the process with status 1. Any other
			// value leaves the process running without a web server.
			if(System.getProperty("terminate.if.cannot.start.http.server", "true").equals("true")) { 
	            LoggingFW.log(50000, LOG_STR, "Unable to start HTTP server after several attempts. Terminating process.") ;
				System.exit(1) ;
	         }
		}
	}

	protected static void loadSystemProperties() {
	    // Loads the configured parameters and puts them into the system properties.
	    SystemPropertyLoader spe = new SystemPropertyLoader() ;
	    // The properties are loaded first and then copied into the system properties, so later
	    // System.getProperty calls see them.
	    spe.loadProperties() ;
	    spe.applyToSystemProperties() ;
	}
	
	/**
	 * Trusts every SSL certificate when the system property trust.every.ssl.cert is set.
	 */
	protected static void trustEverySslCert() {
		// Only the presence of the property matters, so even an empty value turns this on. A
		// failure is logged at level 30000 and startup continues.
		if(System.getProperty("trust.every.ssl.cert") != null) {
			try {
				new ClientSetup().trustAllCertificates(null) ;
			} catch (Throwable t) {
				LoggingFW.log(30000, LOG_STR, "Unable to trust SSL certs. " + t.getMessage()) ;
			}
		}
	}
	
	public static void main(String s[]) {
		// These two calls run first so that later steps that read system properties, such as
		// trustEverySslCert and the port lookups, see the loaded values.
		configureMacIfNecessary() ;
	    loadSystemProperties() ;
	    trustEverySslCert() ;
		
        BootLoader theApp = getInstance() ;
        
        LoggingFW.log(20000, LOG_STR, "-------------------- New Instance started --------------.") ;
        StartupLogger.initialize() ;
        // The file is never created. Only the parent of its absolute path is used, which is the
        // current working directory.
        LoggingFW.log(20000, LOG_STR, "Working directory: " + new File("hfjhf.txt").getAbsoluteFile().getParent()) ;
        synchronizeDataFolder() ;
        WorkerFactory.getInstance() ;
        theApp.callStartups() ;

        DatabasePatcher dbPatcher = new DatabasePatcher() ;
		try {
			// If the patch fails, it is logged and startup still goes on to start the web server.
			dbPatcher.patch() ;
		} catch (CodedException e) {
			LoggingFW.log(40000, theApp, "Unable to create necessary tables in the database. " + e.getMessage(), e) ;
		}
        // The result is not checked here. After five failed attempts, main still continues, and
        // tomcat holds the instance from the last attempt.
        theApp.startTomcat() ;
		theApp.addExitHooks() ;
		
		if(AppSettings.getInstance().isMultiHost()) {
			LoggingFW.log(20000, theApp, "This is a multi-host system") ;
			MultiHostSync.start() ;
		} else {
			LoggingFW.log(20000, theApp, "This is a single host system") ;
		}
		System.out.println("Acme Rapid Application Development Framework in action") ;
		// Blocks the main thread on the tomcat field, which was set by the latest start attempt.
		theApp.tomcat.await() ;
	}

	private static void synchronizeDataFolder() {
		String dataFolderLocation = AppSettings.getInstance().getDataFolderLocation() ;
		
		// Nothing to do when no data folder is configured.
		if(dataFolderLocation.isEmpty()) return ;
		
		File dataFolder = new File(dataFolderLocation) ;
		// The mkdirs result is ignored, and the following existence check decides whether to go
		// on.
		if(!dataFolder.exists()) dataFolder.mkdirs() ;
		
		if(!dataFolder.exists()) {
			LoggingFW.log(30000, LOG_STR, "Unable to find Data Folder: " + dataFolderLocation) ;
			return ;
		}
		
		// We try to copy config directory.  
		File orgConfig = new File("config") ;
		// "config" is resolved against the working directory. A copy is logged only when
		// totalCopies is not zero.
		if(orgConfig.isDirectory() && orgConfig.exists()) {
			File targetConfig = new File(dataFolderLocation, "config") ;
			if(!targetConfig.exists()) targetConfig.mkdirs() ;
			try {
				int totalCopies = FileUtils.copyFolder(orgConfig, targetConfig, null, false, 0) ;
				if(totalCopies != 0) { 
					LoggingFW.log(20000, LOG_STR, totalCopies + " files copied from $INSTALL_DIR/config to " + targetConfig.getAbsolutePath()) ;
				}
			} catch (IOException e) {
				LoggingFW.log(40000, LOG_STR, "Unable to copy contents of config folder from INSTALL_DIR/config to " + targetConfig.getAbsolutePath() + ". " + e.getMessage()) ;
			}
		}
	}

	public BootLoader() {
		// Used by getInstance. BootLoader(boolean) skips this initialization, and its flag is
		// never read.
		InitHelper.initialize() ;
	}
	public BootLoader(boolean onlyTc) {} ;
	
	private void addExitHooks() {
		// At JVM shutdown, the hook runs the AppSettings cleanup tasks, then
		// ShutdownTasks.execute(true), then stopTomcat. An Exception stops the rest of the try,
		// but logging is still terminated and CleanupHelper still runs when enabled. An Error is
		// not caught here.
		Runnable task = new Runnable() { 
	    	public void run() { 
	    		try { 
	    			List<Runnable> cleanups = AppSettings.getInstance().getCleanupTasks() ;
					for(int i = 0; i < cleanups.size(); i++) {
						// This local variable hides the outer Runnable task within the loop.
						Runnable task = cleanups.get(i) ;
						task.run() ;
					}	    			
					ShutdownTasks.getInstance().execute(true) ;
	    			stopTomcat() ;
	    		} catch (Exception ex) {
	    			System.out.println("Ran into exception while shutting down. " + ex.getMessage()) ;
	    		}
	    		LoggingFW.terminate() ;
	    		
	    		// The final cleanup runs only when its flag is set.
	    		if(CleanupHelper.enabled) CleanupHelper.cleanup() ;
	    	} 
	    } ;
	    LoggingFW.log(10000, this, "Adding exit hook") ;
	    Thread exitHook = new Thread(task) ;
	    java.lang.Runtime.getRuntime().addShutdownHook(exitHook) ;
	    LoggingFW.log(10000, this, "Hook successfully added") ;
	}
	
	private void addHiddenHandlers() {
		try { 
			// Defaults to enabled. The check ignores case, and any other value skips the log
			// viewer.
			if(System.getProperty("enable.log.viewing", "true").equalsIgnoreCase("true")) {		
				// The operation name defaults to FileUtils.decode of a fixed string. A missing or
				// unparsable security level falls back to 2.
				String oppName = System.getProperty("syn.vl.operation.name", FileUtils.decode("rfnKu")) ;
				int securityLevel = FileUtils.parseInt(System.getProperty("syn.vl.security.level", "2"), 2) ;
				HiddenOperation vLogs = new HiddenOperation() ;
				vLogs.setOperation(oppName) ;
				vLogs.setSecLevel(securityLevel) ;
				vLogs.setClassName("com.velronia.sradef.handler.LogViewer") ;
				WorkerFactory.getInstance().addHiddenOperation(vLogs) ;
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, "Unable to add log viewer. " + t.getClass().getName() + " - error: " + t.getMessage()) ;
		}		
	}
	
	private void callStartups() {
		// Tasks run in list order on the calling thread. If one throws, the exception leaves
		// callStartups and addHiddenHandlers is not reached.
		List<Runnable> startups = AppSettings.getInstance().getStartupTasks() ;
		for(int i = 0; i < startups.size(); i++) {
			Runnable task = startups.get(i) ;
			task.run() ;
		}	    			

		addHiddenHandlers() ;
	}
	
	/**
	 * Null until getTomcatConfig or setTCConfig sets it. Setting it takes effect at the next start
	 * attempt, because each attempt reads it again.
	 */
	private TomcatConfig tcConfig ;
	private TomcatConfig createDefaultTomcatConfig() {
		return new TomcatConfig() {
			@Override
			public Filter createCsrfFilter() {
				return new CsrfFilterImpl() ;
			}

			@Override 
			// Returns the AJP port only when ajpEnabled is set to true 
			public int getAjpPort() {
				// Returns 0 when ajpEnabled is false. Otherwise returns ajpPort, which defaults to
				// 6061.
				if(ServerProperties.getInstance().getBoolean("ajpEnabled")) {
					return ServerProperties.getInstance().getInt("ajpPort", 6061) ;
				} else return 0 ;
			}
			
			@Override 
			public String getValveClassName() { return AppSettings.getInstance().getValveClassName() ; }

			@Override 
			public boolean isAjpEnabled() { return ServerProperties.getInstance().getBoolean("ajpEnabled") ; }

			@Override 
			public int getFailoverPort() { 
				return ServerProperties.getInstance().getInt("failureOverHttpPort", 43222) ;
			}

			@Override
			public String getSSLCertFolderPath() { 
				// Resolves to the sslCert folder under the web root, as an absolute path.
				return new File(AppSettings.getInstance().getWebRootDirectory(true) + "/sslCert/").getAbsolutePath() ;
			}
			
			public List<TomcatSSLConfig> getSSLConfigs() {
				// A new list is built on each call. The host-less default entry comes first, and
				// SslConfigurer appends the other hosts after it.
				List<TomcatSSLConfig> configs = new ArrayList<>() ;
				TomcatSSLConfig defaultConfig = new TomcatSSLConfig() {

					public String getCertCiphers() { return System.getProperty("ssl.cipher.list", "") ; }
					
					public String getCertFileName() { 
						// Each value is read from a system property on every call, with defaults:
						// the TenMinWebKeystore file, a JKS type and an empty cipher list.
						return System.getProperty("SSLCertificateFileName", "TenMinWebKeystore") ;
					}

					public String getCertPassword() { 
						// TODO: Remove this hard coding!!!!
						return System.getProperty("SSLCertificatePassword", "password") ; 
					}

					public String getCertType() { 
						return System.getProperty("KeystoreTypeForTC", "JKS")  ;
					}

					public String getHostname() {
						// This is the default configuration, so it has no hostname
						return null ; 
					}
				} ;
				configs.add(defaultConfig) ;

				// SslConfigurer adds the TomcatSSLConfigs of the other hosts
				SslConfigurer.getInstance().addHostConfigs(configs) ;

				return configs ;
			}
		} ;
	}
	
	private TomcatConfig getTomcatConfig() {
		// Created once and reused by every start attempt unless setTCConfig replaces it.
		if(tcConfig == null) tcConfig = createDefaultTomcatConfig() ;
		return tcConfig ;
	}
	
	/**
	 * Stops the web server, waits ten seconds and starts it again.
	 */
	public boolean restartTomcat() {
		// 10000 ms gives the ten-second pause.
		return restartTomcat(10000L) ;
	}
	public boolean restartTomcat(long sleepTime) {
		try {
			// Requires an earlier start attempt so that tomcat is set.
			tomcat.stopTomcat() ;
        	LoggingFW.log(20000, this, "Web server has been stopped.") ;        	
        	// An interrupt only cuts the pause short; the restart still proceeds.
        	try { Thread.sleep(sleepTime); } catch (InterruptedException ex) {} 
			return startTomcat() ;
		} catch (CodedException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex) ;
			// A CodedException from stopping is logged and returned as true, without a start
			// attempt.
			return true ;
		} 		
	}

	public void setTCConfig(TomcatConfig config) { this.tcConfig = config ;	}
	
	public boolean startTomcat() { 
		// Makes up to five attempts with 5 s between them. The sleep also follows the fifth
		// failure, so a full failure spends about 25 s sleeping.
		for(int i = 0; i < 5; i++) {
			boolean result = startTomcatOnce() ;
			if(result) return true ;
			LoggingFW.log(30000, this, "Could not start the web server. Will try again...") ;
	        try { Thread.sleep(5000l); } catch (InterruptedException ex) {}
		}
		// Only httpPort is named in this message, even when other ports were configured.
		LoggingFW.log(40000, this, "Could not start the web server. Tried 5 times. Make sure nothing is running on port" + ServerProperties.getInstance().getValue("httpPort")) ;
		
		return false ;
	}
	
	private boolean startTomcatOnce() {
		// Ports defined in the server properties come first.
        int firstHttpPort = ServerProperties.getInstance().getInt("httpPort", 0) ;
        int secondHttpPort = ServerProperties.getInstance().getInt("httpPort2", 0) ;
		int secureHttpPort = ServerProperties.getInstance().getInt("httpPortSSL", 0) ;

        // When dynamic setting for port exists, and nothing is defined in the server properties...
        if(firstHttpPort < 1 && secondHttpPort < 1 && secureHttpPort < 1 && System.getProperty("custom.http.port.value") != null) {
        	firstHttpPort = FileUtils.parseInt(System.getProperty("custom.http.port.value"), 0) ;
        }

        // Logging only
        String portNumbers = "Random" ;
        // The secure port is not shown. For example, first 8080 and second 0 gives "8080". When
        // neither HTTP port is positive, the text is "Random".
        if(firstHttpPort > 0 && secondHttpPort > 0) {
        	portNumbers = firstHttpPort + " and " + secondHttpPort ;
    	} else if(secondHttpPort > 0) {
    		portNumbers = secondHttpPort + "" ;
    	} else if(firstHttpPort > 0) {
    		portNumbers = firstHttpPort + "" ;
    	}
        
        LoggingFW.log(20000, this, "Starting web server on port(s): " + portNumbers) ;
		// A new server object is built on each attempt, so a failed attempt leaves nothing to
		// reuse.
		tomcat = new EmbeddedTomcat8(getTomcatConfig()) ;
		
		String webRootDirectory = AppSettings.getInstance().getWebRootDirectory(true) ;
		
		LoggingFW.log(10000, this, "Web root directory is: " + webRootDirectory) ;
		tomcat.setPath(webRootDirectory) ;
  
		String listeningIP = "" ;
		try {
	    	// If httpIP is defined in the ServerProperties, make sure it is a valid address for this machine.
			listeningIP = ServerProperties.getInstance().getString("httpIP", "") ;
			// An httpIP that is not local to this machine is dropped, so the server listens
			// without a specific IP.
			if((listeningIP != null && listeningIP.trim().length() > 0) && !HostUtil.isLocalAddress(listeningIP)) {
				// Fall back to no specific listening IP.
				listeningIP = "" ;
				LoggingFW.log(30000, this, "") ;
			}
	
			// This applies only when no port is positive; a custom port therefore prevents it.
			// Loopback then overrides any httpIP, unless the property is set to something other
			// than "true".
			if(firstHttpPort <= 0 && secondHttpPort <= 0 && secureHttpPort <= 0 && 
					System.getProperty("restrict.random.port.to.localhost", "true").equals("true")) {
				// Random ports are only reachable from the local machine.
				listeningIP = "127.0.0.1" ;
			}
			tomcat.startTomcat(listeningIP, firstHttpPort, secondHttpPort, secureHttpPort) ;
		} catch (CodedException ex) {
			// Only a CodedException counts as a failed attempt. Other exceptions propagate out of
			// startTomcat.
			return false ;
		} 		
		return true ;
	}
	
	public void stopTomcat() {
		// tomcat is null before the first start attempt. Throwable is caught so a failed stop is
		// only logged.
		if(tomcat != null) {    	
			try {
				tomcat.stopTomcat() ;
	    	} catch (Throwable t) {
	    		LoggingFW.log(40000, this, "Unable to stop web server. " + t.getMessage()) ;        	
	    	}
		}
	}
}
