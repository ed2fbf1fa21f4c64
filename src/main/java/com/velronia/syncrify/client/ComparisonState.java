package com.velronia.syncrify.client;

/**
 * Holds the status of a file during file comparison
 */
public class ComparisonState
{
	/**
	 * Both fields keep their defaults (status 0, file false) until the setters are called.
	 */
	private int status = 0;
	private boolean file;	
		
	public ComparisonState()
	{
		
	}	
	
	public int getStatus() 
	{
		return status;
	}

	public boolean isFile() 
	{
		return file;
	}

	public void setStatus(int compStatus) 
	{
		status = compStatus;
	}

	
	public void setFile(boolean isFile) 
	{
		file = isFile;
	}
	
	
}
