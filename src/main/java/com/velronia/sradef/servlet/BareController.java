package com.velronia.sradef.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This controller returns pages with no header and footer.
 * The rest of the URL is treated as if it was used with ".htm".
 *
 */
public class BareController extends HtmController {
    
    /**
     * We override this method because we do not need a HTM file extension. The URL is 
     * case insensitive.
     */
    protected String getHandledExtension(){
        // Matched against the lower-cased servlet path, so "/About.BARE" yields page id "about".
        return ".bare";
    }
    
    /**
     * No header or footer should be displayed.
     */
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response){
        // Set before delegating, because the parent forwards to /app and the attribute has to be
        // on the request by then.
        request.setAttribute("hideHeaderFooter", "true");
        super.handleRequest(request, response);
    }

}
