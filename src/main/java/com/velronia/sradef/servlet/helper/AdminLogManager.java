package com.velronia.sradef.servlet.helper;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Keeps one AdminLogRecord per session id; records are created on first lookup and are never
 * removed here.
 */
public class AdminLogManager {
	private static AdminLogManager singleton = null;

	private Hashtable<String, AdminLogRecord> logRecords;
	
	public AdminLogManager()
	{
		logRecords = new Hashtable<>();
	}
	
	public static AdminLogManager getInstance()
	{
		if (singleton == null)
		{
			singleton = new AdminLogManager();
		}
		return singleton;
	}
	
	public Iterator<AdminLogRecord> getAllRecords()
	{
		return logRecords.values().iterator();
	}
	
	public AdminLogRecord getLogRecord(String sessionId)
	{
		// Never returns null. An unknown session id gets a fresh record, which stays stored under
		// that id.
		AdminLogRecord candidate = logRecords.get(sessionId);
		if (candidate == null)	{
			candidate = new AdminLogRecord(sessionId);
			logRecords.put(sessionId, candidate);
		}
		return candidate;
	}
}
