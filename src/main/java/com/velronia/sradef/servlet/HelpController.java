package com.velronia.sradef.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpController extends HtmController {
    
    /**
     * We override this method because we do not need a HTM file extension. The URL is 
     * case insensitive.
     */
    protected String getHandledExtension(){
        // Page id is the part before ".hlp", e.g. "/Intro.hlp" gives "intro".
        return ".hlp";
    }
    
    /**
     * Fetches the Help page from the ROOT site.
     */
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response){
        // Set before delegating so the forwarded /app request carries it.
        request.setAttribute("fetchFromRootSite", "true");
        super.handleRequest(request, response);
    }

}
