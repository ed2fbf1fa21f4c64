package com.velronia.commons.util.logging;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The logging facade of all components. A String source names the logger; any other object
 * logs under its class name. Levels are log4j's (10000 debug ... 50000 fatal).
 * log4j configures itself on first use from /log4j.properties on the classpath, or from
 * the system property "log4j.configuration".
 */
public final class LoggingFW
{
	/**
	 * Passed to log4j so that location info skips this facade and names the caller.
	 */
	private static final String FQCN = LoggingFW.class.getName();

	private LoggingFW()
	{
	}

	private static Logger getLogger(Object source)
	{
		if(source instanceof String) return Logger.getLogger((String) source);
		// A null source logs under the logger name "root".
		return Logger.getLogger(source == null ? "root" : source.getClass().getName());
	}

	public static void log(int level, Object source, String message)
	{
		log(level, source, message, null);
	}

	public static void log(int level, Object source, Object message, Throwable t)
	{
		try
		{
			// log4j maps a number that is not one of its levels to debug.
			getLogger(source).log(FQCN, Level.toLevel(level), message, t);
		} catch(RuntimeException e)
		{
			// A failure in logging is printed to stderr and never reaches the caller.
			System.err.println("Unable to log " + message + ": " + e);
		}
	}

	public static boolean isDebugEnabled(Object source)
	{
		return getLogger(source).isDebugEnabled();
	}

	/**
	 * Flushes and closes every appender. Called when the program exits.
	 */
	public static void terminate()
	{
		LogManager.shutdown();
	}
}
