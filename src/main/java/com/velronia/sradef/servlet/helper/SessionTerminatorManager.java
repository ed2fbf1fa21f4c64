package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Invalidates sessions when the installed grantor asks for it; with no grantor it never terminates
 * anything.
 */
public class SessionTerminatorManager
{
    private static SessionTerminatorManager singleton = null;
    private SessionTerminatorGranter         grantor  = null;
    
    private SessionTerminatorManager(){}
    
    public static SessionTerminatorManager getInstance()
    {
        if (singleton == null)
        {
            singleton = new SessionTerminatorManager();
        }
        
        return singleton;
    }
    
    public boolean terminateSessionIfNecessary(HttpServletRequest request)
    {
        // If there is no grantor, there is no session termination
        // decision.  We don't have a basis for terminating the session
        // So, simply return from the method in this case
        if(grantor == null)
        {
            return false;
        }
        
        // getSession(false) never creates a session, so a request without one returns false even
        // when the grantor says yes.
        HttpSession theSession = request.getSession(false);
        
        if(grantor.terminateThisSession(request))
        {
            if(theSession!=null)
            {
                theSession.invalidate();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Replaces any earlier grantor; passing null turns termination off.
     */
    public void setGrantor(SessionTerminatorGranter grantor)
    {
        this.grantor = grantor;
    }
}
