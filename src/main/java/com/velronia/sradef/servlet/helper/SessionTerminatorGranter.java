/*
 * Decides, per request, whether SessionTerminatorManager should invalidate that request's session.
 */
package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

public interface SessionTerminatorGranter
{
    public boolean terminateThisSession(HttpServletRequest request);
}
