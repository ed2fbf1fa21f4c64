/*
 * Enforces one active session per user name. When the enforcement flag is on, each new session
 * gets a SingleLoginHolder, stored in a map keyed by session ID. setUserName attaches a user to
 * that holder and marks any other holder with the same name as kicked out, and isKickedOut then
 * reports true for that other session. unregisterSession removes the holder. The flag is stored in
 * ServerProperties under the singleLE key and is read again on every check.
 */
package com.velronia.sradef.servlet.helper;

import config.ServerProperties;

import app.server.AppException;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class SingleLoginEnforcer
{
    public static final String SINGLE_LOGIN_ENFORCER = "singleLE";

    private static SingleLoginEnforcer singleton = null;
    
    // Will contain SingleLoginHolder objects keyed with session ID
    private Map<String, SingleLoginHolder> sessions = new Hashtable<String, SingleLoginHolder>(20);
    
    public static SingleLoginEnforcer getInstance()
    {
        if (singleton == null)
        {
            singleton = new SingleLoginEnforcer();
        }
        
        return singleton;
    }
    
    private SingleLoginEnforcer(){}
    
    public boolean isEnforced()
    {
        return ServerProperties.getInstance().getBoolean(SINGLE_LOGIN_ENFORCER);
    }
    
    /**
     * A session ID that is unknown or already unregistered counts as not kicked out.
     */
    public boolean isKickedOut(String sessionId)
    {
        SingleLoginHolder candidate = sessions.get(sessionId);
        if(candidate==null)
        {
            return false;
        }
        return candidate.isKickOut();
    }
    
    /**
     * When enforcement is off, this returns null and stores nothing. Registering the same session
     * ID again replaces the earlier holder.
     */
    public SingleLoginHolder registerSession(HttpSession aSession) 
    {
        if(isEnforced() == false)
        {
            return null;
        }
        
        SingleLoginHolder aHolder = new SingleLoginHolder();
        aHolder.setSessionID(aSession.getId());
        
        // Register this new session with the enforcer
        sessions.put(aHolder.getSessionID(), aHolder);
        
        return aHolder;
    }
    
    /**
     * Returns the first holder whose name equals userName, in the Hashtable's iteration order,
     * which is not defined; returns null if none matches. Holders not yet named have an empty
     * name.
     */
    public SingleLoginHolder searchHolderByUsername(String userName)
    {
        SingleLoginHolder aHolder;
        Iterator<SingleLoginHolder> existingSessions = sessions.values().iterator();
        while(existingSessions.hasNext())
        {
            aHolder = existingSessions.next();
            if( aHolder.getUserName().equals(userName) )
            {
                return aHolder;
            }
        }
        return null;
    }
    
    public void setEnforced(boolean enforced)
    {
        // Save the enforced flag in the server properties
        try
        {
            ServerProperties.getInstance().setString(SINGLE_LOGIN_ENFORCER,
                                                     "" + enforced, 
                                                     (short) 4);
        }
        catch (AppException e)
        {
            LoggingFW.log(40000, 
                          this, 
                          "Unable to save value for single-login enforcer. " +
                          "Error: " + e.getMessage());
        }
    }
    
    /**
     * Call this after registerSession for the session; otherwise aHolder is null and the name is
     * not stored, although another holder with that name is still marked. Example: session A holds
     * bob and session B calls with bob, so A is marked kicked out and B becomes bob. If the match
     * is this same session, nothing changes.
     */
    public void setUserName(String sessionId, String userName, String ipAddress) 
    {
        SingleLoginHolder aHolder = sessions.get(sessionId);
        
        SingleLoginHolder previousUser = searchHolderByUsername(userName);
        if( (previousUser!=null) && (aHolder!=null) &&
            (previousUser.getSessionID().equals(aHolder.getSessionID())) )
        {
            LoggingFW.log(40000, 
                          this, 
                          "Setting name for an existing user. Contact support.");
            return;
        }
        
        // If another user is found, just make it to "kick out"
        if(previousUser!=null)
        {
            previousUser.setKickOut(true);
        }
        
        // Now set the new user as the currently logged in user
        if(aHolder!=null)
        {
            aHolder.setUserName(userName);
            aHolder.setIpAddress(ipAddress);
        }
    }
    
    public void unregisterSession(HttpSession aSession)
    { 
        // While enforcement is off nothing is removed, so holders registered while it was on stay
        // in the map.
        if(isEnforced() == false)
        {
            return;
        }
        
        SingleLoginHolder aHolder = sessions.get(aSession.getId());
        if(aHolder!=null)
        {
            sessions.remove(aHolder.getSessionID());
        }
    }
}
