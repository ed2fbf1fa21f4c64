/*
 * Holds the single-login state of one session for SingleLoginEnforcer: session ID, user name, IP
 * address, creation time, and the kickOut and duplicate flags.
 */
package com.velronia.sradef.servlet.helper;

public class SingleLoginHolder
{
    private long    creationTime;
    private String  sessionID;
    private String  userName;
    private String  ipAddress;
    private boolean kickOut   = false;
    private boolean duplicate = false;
    
    /**
     * creationTime is fixed here in epoch milliseconds. The user name and IP start as empty
     * strings rather than null, so the name comparison in searchHolderByUsername also works on
     * holders that have no name yet. sessionID stays null until it is set.
     */
    public SingleLoginHolder() 
    {
        creationTime = System.currentTimeMillis();
        userName = "";
        ipAddress = "";
    }
    
    public String getSessionID() 
    {
        return sessionID;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public boolean isDuplicate()
    {
        return duplicate;
    }

    public boolean isKickOut()
    {
        return kickOut;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public void setDuplicate(boolean duplicate)
    {
        this.duplicate = duplicate;
    }
    
    public void setKickOut(boolean kickOut)
    {
        this.kickOut = kickOut;
    }

    public String getUserName() 
    {
        return userName;
    }

    public long getCreationTime() 
    {
        return creationTime;
    }

}
