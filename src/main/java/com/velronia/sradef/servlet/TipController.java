package com.velronia.sradef.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TipController extends HtmController {
    
    /**
     * We override this method because we do not need a HTM file extension. The URL is 
     * case insensitive.
     */
    protected String getHandledExtension(){
        // Page id is the part before ".tip", e.g. "/Daily.tip" gives "daily".
        return ".tip";
    }
    
    /**
     * Marks the request as a tip page.
     */
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response){
        // Set before delegating so it travels with the forward to /app.
        request.setAttribute("tipPage", "true");
        
        super.handleRequest(request, response);
    }

}
