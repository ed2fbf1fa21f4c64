/*
 * Finds the client's config folder, loads client.properties files into the system properties,
 * writes and watches PID files, and chooses the JVM executable. A single instance is created on
 * the first getInstance call, and its constructor loads the properties files. Most methods call
 * getConfigFolderPath on every use, and that call may create folders. PID files registered by
 * updatePidFile are kept in a list. A background thread touches those files every 30 seconds, so
 * isPidFileStale, which calls a file stale after one minute without changes, sees them as fresh
 * while this process runs.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import util.FileUtils;
import util.OperatingSystem;
import util.PidFileLock;

/**
 * This class manages the environment specific information of the local client system. 
 * 
 */
public class ClientEnvironment {
	////////////////////////////////////////////////////////////////////////////////
	// Public Constants
	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Name of the Windows Service
	 */
	public static final String serviceName = System.getProperty( "control.panel.service.name", "BMService");

	/**
	 * Description of the Windows Service
	 */
	public static final String serviceDescription = System.getProperty( "control.panel.service.desc", "Backup Monitor Service");

	/**
	 * File name of the windows service. 
	 */
	public static final String serviceExecutable = System.getProperty( "control.panel.service.exe", "BMService.exe");
	
	/**
	 * Name of the real client jar file
	 */
	public static final String clientJarName =  System.getProperty( "syncrify.client.jar.name", "clientRT.jar");
	
	/**
	 * Name of the client jar template file.
	 */
	public static final String clientJarTemplate =  System.getProperty( "syncrify.client.jar.tmpl", "clientRT.tmpl");
	
	/**
	 * Name of the Loader jar file.
	 */
	public static final String loaderJarName =  System.getProperty( "loader.jar.name", "Loader.jar");

	////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////////////////////
	public static ClientEnvironment getInstance() {
		// The instance is made on the first call. Its constructor loads client.properties into the
		// system properties, so property reads done after this call see those values.
		if ( instance == null ) {
			instance = new ClientEnvironment();
		}
		return instance;
	}
	
	private static ClientEnvironment instance = null;
	/**
	 * Written by updatePidFile and read by the PID monitor thread. The shown code only adds to
	 * this list.
	 */
	private List<File> pidFiles = new ArrayList<File>();
	/**
	 * Guards startPidMonitor so that at most one monitor thread is started.
	 */
	private boolean monitorStarted = false;
	
	private ClientEnvironment() {
		loadClientProperties();
	}

	/**
	 * If the file already exists and PidFileLock.canLock reports false, the method returns false
	 * and leaves the file alone. Otherwise it writes the process id, locks the file and returns
	 * true. Any exception is logged and the method returns false.
	 */
	public boolean lockPidFile( String pidFileName ) {
		File pidFile = new File( getConfigFolderPath(), pidFileName );
		
		if ( pidFile.exists() ) {
			PidFileLock locker = new PidFileLock();
			if ( locker.canLock( pidFile ) == false ) {
				return false;
			}
		}

		try {
			// Opens in overwrite mode, so the file holds only this process id. updatePidFile, by
			// contrast, appends.
			FileOutputStream stream = new FileOutputStream( pidFile );
			stream.write( FileUtils.getProcessId().getBytes() );
			stream.flush();
			stream.close();
			new PidFileLock().lock( pidFile.toPath());
			
			// Removes the file when the JVM exits normally.
			pidFile.deleteOnExit();
			
			return true;
		}
		catch ( Exception e ) {
			LoggingFW.log( 40000, this, new StringBuilder( "Unable to lock " ).append( pidFile.getAbsolutePath() ).append(". Error: ").append( e.getMessage() ).toString() );
		}
		return false;
	}

	/**
	 * Returns false when the file exists and was modified within the last minute. Otherwise it
	 * appends the process id, registers the file for touching and returns true. It still returns
	 * true when the write fails, because the failure is only logged.
	 */
	public boolean updatePidFile( String pidFileName ) {
		File pidFile = new File( getConfigFolderPath(), pidFileName );
		
		if ( isPidFileStale( pidFile ) == false ) {
			return false;
		}
		
		try {
			String currentTime = new StringBuilder( String.valueOf( FileUtils.getProcessId() ) ).append( FileUtils.LINE_SEPARATOR ).toString();
			
			// The true argument opens the file in append mode, so each successful call adds one
			// line.
			FileOutputStream out = new FileOutputStream( pidFile, true );
			out.write( currentTime.getBytes() );
			out.flush();
			out.close();
		}
		catch ( Exception e ) {
			LoggingFW.log( 40000, this, new StringBuilder("Unable to lock ").append( pidFileName ).append(" file. ").append( e.getMessage() ).toString() );
		}
		
		pidFile.deleteOnExit();
		// Registering the file makes the monitor thread keep its modification time current, so
		// later staleness checks report it as live.
		pidFiles.add( pidFile );
		startPidMonitor();
		return true;
	}
	
	/**
	 * Copies the user-home data folder into /Users/Shared/SyncrifyData on a Mac. It first creates
	 * that folder if needed and opens its permissions. On any other OS it only logs and returns.
	 */
	public void shareDataOnMac() {
		if ( OperatingSystem.isMac() == false ) {
			String osName = System.getProperty("os.name").toLowerCase();	
			LoggingFW.log( 30000, this, new StringBuilder( "Trying to set shared path in a non-Windows OS. OS name = " ).append( osName ).toString() );
			return;
		}
		
		String sharedPath = "/Users/Shared";

		File userHome = new File(getUserDataFolder());
		File sharedPathFile = new File(new StringBuilder( sharedPath ).append( FileUtils.FILE_SEPARATOR ).append( "SyncrifyData" ).toString());
		
		if ( sharedPathFile.exists() == false ) {
			sharedPathFile.mkdirs();
		}
		
		// Passing false for ownerOnly grants read and write access to all users, where the file
		// system permits it.
		sharedPathFile.setReadable( true, false );
		sharedPathFile.setWritable( true, false );

		// A missing source folder is only logged. The copy below is still attempted.
		if ( !userHome.exists()) {
			LoggingFW.log( 20000, this, "Data folder not found in user's home directory." );
		}

		try {
			FileUtils.copyFolder( userHome, sharedPathFile, null, true, 3 );
		} catch ( IOException e ) {
			LoggingFW.log( 40000, this, new StringBuilder( "Unable to copy files from user's home directory to shared. " ).append( e.getMessage() ).toString() );
		}
	}

	/**
	 * Works like shareDataOnMac, but the target is %ALLUSERSPROFILE%\SyncrifyData. It detects
	 * Windows from os.name instead of OperatingSystem, and it does not change permissions on the
	 * target.
	 */
	public void shareDataOnWindows() {
		String osName = System.getProperty("os.name").toLowerCase();
		
		if (osName.indexOf( "windows") == -1 ) {
			LoggingFW.log( 30000, this, new StringBuilder( "Trying to set shared path in a non-Windows OS. OS name = " ).append( osName ).toString() );
			return;
		}

		String sharedPath = System.getenv("ALLUSERSPROFILE");

		// With no usable ALLUSERSPROFILE there is no target folder, so the method logs and stops
		// before touching any folder.
		if ( sharedPath == null || sharedPath.trim().length() == 0 ) {
			LoggingFW.log( 30000, this, "Unable to fetch the path for All User profile");
			return;
		}
		
		File userHome = new File(getUserDataFolder());
		File sharedPathFile = new File(new StringBuilder( sharedPath ).append( FileUtils.FILE_SEPARATOR ).append( "SyncrifyData" ).toString());
		
		if ( sharedPathFile.exists() == false ) {
			sharedPathFile.mkdirs();
		}

		if ( !userHome.exists()) {
			LoggingFW.log( 20000, this, "Data folder not found in user's home directory." );
		}
		
		try {
			FileUtils.copyFolder( userHome, sharedPathFile, null, true, 3 );
		} catch ( IOException e ) {
			LoggingFW.log( 40000, this, new StringBuilder( "Unable to copy files from user's home directory to shared. " ).append( e.getMessage() ).toString() );
		}
	}

	/**
	 * The result is <config folder>/reqLibs/<clientJarName>, for example .../reqLibs/clientRT.jar
	 * by default. Neither the folder nor the file is created here.
	 */
	public File getClientJarFile() {
		File reqLibFolder = new File( getConfigFolderPath(), "reqLibs");
		return new File( reqLibFolder, ClientEnvironment.clientJarName );
	}
        
    /**
     * The folder is chosen in this order: the syncrify.custom.home property; on Windows or Mac,
     * the shared SyncrifyData folder; then the user-home data folder. The returned string always
     * ends with the file separator. Example on Windows with no property and ALLUSERSPROFILE set to
     * C:\ProgramData: if C:\ProgramData\SyncrifyData is missing and the user-home folder is also
     * missing, the shared folder is created and returned. If the user-home folder exists, the
     * method falls through to it.
     */
    public String getConfigFolderPath() {   
    	String customHome = System.getProperty( "syncrify.custom.home", "" );
    	
		String userHomeDir = "";

        if (( customHome == null || customHome.length() == 0 ) && OperatingSystem.isWindows()) {    
			customHome = getWindowsSharedPath( false );
			
			// Use the shared folder unless a data folder already exists in the user's home
			File candidateDF = new File( customHome );
			if ( !candidateDF.exists() ) {
				File userHomeDF = new File( getUserDataFolder() );
				if ( !userHomeDF.exists() ) {
					candidateDF.mkdirs();
				}
				else {
					// Clearing customHome sends the flow on to the user-home fallback further
					// down.
					customHome = null;
				}
			}
        }
        
        if (( customHome == null || customHome.length() == 0 ) && OperatingSystem.isMac()) {  
			customHome = getMacSharedPath( false );
			
			// Use the shared folder unless a data folder already exists in the user's home
			File candidateDF = new File( customHome );
			if ( !candidateDF.exists() ) {
				File userHomeDF = new File( getUserDataFolder() );
				if ( !userHomeDF.exists() ) {
					candidateDF.mkdirs();
				}
				else {
					customHome = null;
				}
			}
        }
        
        // userHomeDir is set only on this path, so the block below can tell that the user-home
        // fallback was chosen.
        if (( customHome == null || customHome.length() == 0 )) {
			customHome = getUserDataFolder();
			userHomeDir = customHome;
		}
        
        String configFolderName = new StringBuilder( customHome ).append( FileUtils.FILE_SEPARATOR ).toString(); 
        File   configFolder = new File( configFolderName );
 
        // When the chosen folder does not exist and it is the user-home fallback, Windows and Mac
        // switch to the shared path instead. The resulting folder is then created.
        if ( !configFolder.exists()) {
            if ( OperatingSystem.isWindows() && customHome.equals( userHomeDir )) {
            	configFolder = new File( getWindowsSharedPath( false ));
            }
            if ( OperatingSystem.isMac() && customHome.equals( userHomeDir )) {
            	configFolder = new File( getMacSharedPath( false ));
            }
            
            configFolder.mkdirs();
            
			// The name is rebuilt from the folder that was actually created, and it keeps the
			// trailing separator.
			configFolderName = new StringBuilder( configFolder.getAbsolutePath() ).append( FileUtils.FILE_SEPARATOR ).toString();
        }
        
		return configFolderName;
    }
    
	private String getRequiredMacSharedPath() {
		return getMacSharedPath( true );
	}

	/**
	 * With mustExist set, returns null when the folder is absent. Otherwise it returns the path
	 * whether or not the folder exists, and never creates it.
	 */
	public String getMacSharedPath( boolean mustExist ) {
		String sharedPath = "/Users/Shared";
		
		File sharedPathFile = new File(new StringBuilder( sharedPath ).append( FileUtils.FILE_SEPARATOR ).append( "SyncrifyData" ).toString());
		if ( sharedPathFile.exists() == false && mustExist ) {
			return null;
		}

		return sharedPathFile.getAbsolutePath();
	}
	
	private String getRequiredWindowsSharedPath() {
		return getWindowsSharedPath( true );
	}
	
	/**
	 * Returns null, and logs, when ALLUSERSPROFILE is unset or blank. It also returns null when
	 * mustExist is set and the SyncrifyData folder is absent.
	 */
	public String getWindowsSharedPath( boolean mustExist ) {
		String sharedPath = System.getenv("ALLUSERSPROFILE");

		if ( sharedPath != null && sharedPath.trim().length() != 0 ) {
			File sharedPathFile = new File(new StringBuilder( sharedPath ).append( FileUtils.FILE_SEPARATOR ).append( "SyncrifyData" ).toString());
			if ( sharedPathFile.exists() == false && mustExist ) {
				return null;
			}
			
			return sharedPathFile.getAbsolutePath();
		}
		else {
			LoggingFW.log( 30000, this, "Unable to get Shared Path on Windows OS" );
		}
		return null;
	}

    /**
     * Data folder where patches stored
     */
    public File getPatchesFolder() {
        // The folder is not created here. Callers receive only the File.
        return new File( getConfigFolderPath(), "patches" );
    }
      
    /**
     * Gets the path of the JVM executable
     */
    public String getJvmPath() {
         return resolveJvmPath( null );
    }

    /**
     * The first match wins, in this order: the ClientConfig JVM path, the custom.jvm.path
     * property, a local ./jre, and then the OS fallback. When method is not null, a label naming
     * the rule used is appended to it. Example on Linux with no ./jre/bin/java and java.home set
     * to /opt/jdk: the result is /opt/jdk/bin/java, with the label "From java.home on Linux".
     */
    public String resolveJvmPath( StringBuffer method ) {
		if ( ClientConfig.getInstance().getJvmPath() != null ) {
			if ( method != null ) method.append( "From ClientConfig.xml" );
			return ClientConfig.getInstance().getJvmPath();
		}
    	
    	String jvmPath = System.getProperty("custom.jvm.path");
    	
    	if ( jvmPath == null ) {   
    		// First check for local JRE. Else search for Java in the envPath. 
    		if ( OperatingSystem.isWindows()) {
	    		// This is a relative path, resolved against the working directory, which is why
	    		// user.dir is logged below.
	    		File candidate = new File( "jre/bin/java.exe" );
	    		if ( candidate.exists()) {
	    			jvmPath = "jre/bin/java.exe";
	    			if ( method != null ) {
	    				method.append( "Local JRE on Windows" );
	    			}
	    		}
	    		else {
	    			// A bare executable name. Finding it is left to the program search path when
	    			// the process is launched.
	    			jvmPath = "java.exe";
	    			if ( method != null ) {
	    				method.append( "Shared JRE on Windows" );
	    			}
	    		}
    		}
    		else {
	    		File candidate = new File( "jre/bin/java" );
	    		if ( candidate.exists()) {
	    			jvmPath = "jre/bin/java";
	    			if ( method != null ) {
	    				method.append( "LocalJRE on Linux" );
	    			}
	    		}
	    		else {
	    			candidate = new File( System.getProperty( "java.home", "" ), "bin/java" );
	    			if ( candidate.exists() ) {
	    				jvmPath = candidate.getAbsolutePath();
	    				if ( method != null ) {
	    					method.append( "From java.home on Linux" );
	    				}
	    			}
	    			else {
	    				jvmPath = "java";
	    				if ( method != null ) {
	    					method.append( "Just Java" );
	    				}
	    			}
	    		}

    			// Only the fallback search logs the path it picked. A path taken from ClientConfig
    			// is returned without any log entry.
    			LoggingFW.log( 20000, this, new StringBuilder( "JVM path: " ).append( jvmPath ).append( ", UserDir: " ).append( System.getProperty( "user.dir" )).toString() );
    		}
    	}
    	else {
			LoggingFW.log( 20000, this, "Fetched JVM path from properties. " );
			if ( method != null ) {
				method.append( "From custom.jvm.path" );
			}
    	}
    	
    	return jvmPath;
    }
    
    /**
     * The path is user.home plus the separator plus SyncProfile.DATA_FOLDER_NAME. It is not
     * created here.
     */
    private String getUserDataFolder() {
		return new StringBuilder( System.getProperty( "user.home", "" )).append( FileUtils.FILE_SEPARATOR ).append( SyncProfile.DATA_FOLDER_NAME ).toString(); 
    }

	/**
	 * The value argument is the system property key. A missing property yields defaultValue, and
	 * FileUtils.parseInt also receives defaultValue as its fallback.
	 */
	public int getIntProperty( String value, int defaultValue ) {
		return FileUtils.parseInt( System.getProperty( value, Integer.toString( defaultValue )), defaultValue );
	}

	public File getStrictSslFile() {
		return new File( getConfigFolderPath(), "strictSSL.dat" );
	}
	
	/**
	 * Unlike getConfigFolderPath, this method creates nothing. It returns true for a non-empty
	 * custom home, or on Windows or Mac when the shared SyncrifyData folder exists. In every other
	 * case it returns false, even when a user-home data folder exists.
	 */
	public boolean hasDataFolder() {
		if ( System.getProperty( "syncrify.custom.home", "" ).length() > 0 ) {
			return true;
		}
		
        if ( OperatingSystem.isWindows()) {
        	if ( getRequiredWindowsSharedPath() != null ) {
        		return true;
        	}
        	return false;
        }

        if ( OperatingSystem.isMac()) {
        	if ( getRequiredMacSharedPath() != null ) {
        		return true;
        	}
        	return false;
        }
		
	    return false;
	}

	public boolean isPidFileStale( File pidFile ) { 
		if ( pidFile.exists() == false ) {
			return true;
		}
		
		// The file is stale when its last change is more than 60,000 ms old. Example: now =
		// 1,000,000 and lastModified = 930,000 gives 70,000 ms, so the file is stale. The monitor
		// touches files every 30 s, so a registered file stays well under this limit.
		if ( ( pidFile.lastModified() < System.currentTimeMillis() - 1 * 60 * 1000 )) {
			return true;
		}

		return false;
	}
	
	public boolean isClientPidStale( String clientPidFile ) {
		return isPidFileStale( new File( ClientEnvironment.getInstance().getConfigFolderPath(), clientPidFile ));
	}

	private void loadClientProperties() {
    	FileInputStream fis = null;

    	try {
    		// This path is resolved against the working directory. The config-folder copy is
    		// loaded second, so its values override duplicate keys. An exception in the first load
    		// skips the second.
    		File propFile = new File("client.properties");
    		if ( propFile.exists()) {
    			fis = new FileInputStream( propFile );
    			System.getProperties().load( fis );
    			fis.close();
    		}

    		// Because this runs inside the constructor, getConfigFolderPath reads system
    		// properties before the config-folder client.properties has been applied.
    		propFile = new File( getConfigFolderPath(), "client.properties");
    		if ( propFile.exists()) {
    			fis = new FileInputStream( propFile );
    			System.getProperties().load( fis );
    			fis.close();
    		}
    	}
    	catch ( FileNotFoundException ex ) {
    		System.err.println( new StringBuilder("Error: client.properties file could not be opened for reading. " ).append( ex.getMessage() ).toString());
    	}

    	catch (IOException eio ) {
    		System.err.println( "Error occurred while loading values from client.properties file." );
    	}
    }
	
	/**
	 * Grants read and write access to all users. A missing file is ignored, and the return values
	 * of the permission calls are not checked.
	 */
	public void makeFileAccessible( File candidate ) {
		if ( candidate.exists() ) {
			candidate.setReadable( true, false );
			candidate.setWritable( true, false );
		}
	}
	
	/**
	 * Starts the thread on the first call only. The thread loops without end: every 30 seconds it
	 * sets the modification time of each registered PID file to the current time.
	 */
	private void startPidMonitor() {
		if ( monitorStarted == true ) {
			return;
		}
		
		monitorStarted = true;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName( "PID-Monitor" );
	        	for ( ;; ) {
					FileUtils.sleep( 30 * 1000 );	// Half Minute;
					
					for ( int i = 0; i < pidFiles.size(); i ++ ) {
						pidFiles.get( i ).setLastModified( System.currentTimeMillis());
					}
				}
	        }
		};

		new Thread( task ).start();
	}
	
	public boolean hasDelayedLoggingFile() {
		// Only checks whether delayedLogging.txt exists in the config folder. Its content is not
		// read.
		return new File( getConfigFolderPath(), "delayedLogging.txt").exists();
	}
}
