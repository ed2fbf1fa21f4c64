package com.velronia.commons.util.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A SocketAppender that sends every event as if it had been logged by the RemoteLogger.
 * 
 * <p>This class, specifically the append() method, is a simple demonstration on how to control
 * the output associated with one particular logger.
 */
public class RemoteLoggerSocketAppender extends SocketAppender
{
	public RemoteLoggerSocketAppender()
	{
	}
	
	public RemoteLoggerSocketAppender(String remoteHost, int port)
	{
		super(remoteHost, port);
	}

	@Override
	public void append(LoggingEvent event)
	{
		Logger newLogger = new RemoteLogger();
		// The rebuilt event carries the RemoteLogger name, no throwable and a fresh timestamp, so
		// exception details of the incoming event are not sent.
		LoggingEvent modifiedEvent = new LoggingEvent(event.fqnOfCategoryClass, newLogger, event.getLevel(), event.getMessage(), null);
		super.append(modifiedEvent);
	}
}
