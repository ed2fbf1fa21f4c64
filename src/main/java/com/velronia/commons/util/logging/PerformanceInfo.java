package com.velronia.commons.util.logging;

import java.io.Serializable;

/**
 * One set of start time, end time, type, etc. of a transaction. Its toString() is the comma
 * delimited record that PerformanceRecordAppender parses.
 */
public class PerformanceInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int type;
	private long size;
	private String identifier, transactionId, serverIdentifier, serverName, details, description;
	private long startTime, endTime;

	public PerformanceInfo(int type, long size)
	{
		this.type = type;
		this.size = size;
	}

	public void setIdentifier(String identifier) { this.identifier = identifier; }
	public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
	public void setServerIdentifier(String serverIdentifier) { this.serverIdentifier = serverIdentifier; }
	public void setServerName(String serverName) { this.serverName = serverName; }
	public void setDetails(String details) { this.details = details; }
	public void setDescription(String description) { this.description = description; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public void setEndTime(long endTime) { this.endTime = endTime; }

	/**
	 * @return the one line text that PerformanceLayout prints
	 */
	public String getSummary()
	{
		// The duration is end minus start. It is 0 when neither time was set.
		return identifier + " (" + transactionId + ") type " + type + ", " + size + " in " + (endTime - startTime)
			+ " ms on " + serverName + ": " + description;
	}

	public String toString()
	{
		// The empty fields after size and after serverIdentifier hold the column positions the
		// parser expects. Null values print as "null". Example: start 1000 and end 1250 give a
		// duration field of 250.
		return identifier + "," + startTime + "," + endTime + "," + (endTime - startTime) + "," + transactionId + ","
			+ type + "," + size + ",," + serverIdentifier + ",," + details;
	}
}
