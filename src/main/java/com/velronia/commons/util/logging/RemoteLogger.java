package com.velronia.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * A logger named "RemoteLogger", used by RemoteLoggerSocketAppender.
 */
public class RemoteLogger extends Logger
{
	/**
	 * Create a new logger named RemoteLogger
	 */
	public RemoteLogger()
	{
		// Built directly rather than through LogManager, so it is not registered in the logger
		// hierarchy.
		super("RemoteLogger");
	}
}
