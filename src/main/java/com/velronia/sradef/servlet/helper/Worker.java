package com.velronia.sradef.servlet.helper;

import config.AppSettings;
import config.ServerProperties;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A base class for workers that participate in request/response processing.
 */
public class Worker {
    protected HttpServlet servlet;

    protected String operation;

    protected String xmlMsgDTDPath;
    protected String errorMsgFile;
    
    protected OperationFilter operationFilter = null;
    
    /**
     * Read once when the class loads: the number of days times 86400, so 30 gives 2592000; a
     * non-numeric value makes class initialization fail.
     */
    protected static final int hstsMaxAgeInSeconds=86400 * Integer.parseInt(System.getProperty("num.days.for.hsts.header", "1"));

    /**
     * The constructor need to be passed a reference to the servlet object.
     */
    public Worker(HttpServlet servlet) {
        this.servlet = servlet;
        // Null when the servlet has no DtdPath init parameter.
        this.xmlMsgDTDPath = servlet.getInitParameter("DtdPath");
        this.errorMsgFile = "/GenericError.jsp";
        
        // A configured filter class must have a public no-argument constructor and implement
        // OperationFilter; any failure is logged and leaves the filter null, so the request
        // parameter is used instead.
        String oppFilterClassName = AppSettings.getInstance().getOperationFilterClassName(); 
        if( (oppFilterClassName!=null) && (oppFilterClassName.trim().length()>0) )
        {
            try
            {
                operationFilter = 
                   (OperationFilter) Class.forName(oppFilterClassName).newInstance();
            } catch (Exception ex)
            {
                LoggingFW.log(40000,
                              this,
                              "Unable to load operation filter class. " + ex.getMessage(),
                              ex);
                operationFilter = null;
            }
        }
    }

    /**
     * Clean-up hook; does nothing in this base class.
     */
    public void destroy() {
    }

    /**
     * Dispatch to the 'fileName' JSP page.
     * 
     * @param fileName
     *            Name of the JSP file to use as the template. It must start
     *            with a "/", e.g. "/index.jsp"
     * @param request
     *            The current request object in the service method.
     * @param response
     *            The current response object in the service method.
     */
    protected void dispatchToJSP(String fileName, HttpServletRequest request, HttpServletResponse response) {

        if (request == null || response == null) {
            LoggingFW.log(40000, this, "Inside dispatchToJSP: Either request or response is null");
            return;
        }
        if (servlet == null) {
            LoggingFW.log(40000, this, "Inside dispatchToJSP: servlet object is null");
            return;
        }

        try {
            LoggingFW.log(10000, this, "Dispatching to " + fileName);

            RequestDispatcher reqDisp = servlet.getServletConfig().getServletContext().getRequestDispatcher(fileName);
            if (reqDisp == null) {
                LoggingFW.log(10000, this, "Inside dispatchToJSP: RequestDispatcher is null. Check if the "
                        + "file name begin with a slash in the calling function.");
                return;
            }

            // The property value is passed whole to setContentType and only when no content type
            // is set yet, so the text/xml set by displayXMLMessage is kept.
            String defaultCharset = ServerProperties.getInstance().getString("default.charset.for.html", "");
            if( (defaultCharset.length()>0) && ( response.getContentType() == null))
            {    
                response.setContentType(defaultCharset);
            }

            
            // Headers must be added before forward, because the forwarded page may commit the
            // response.
            addCustomResponseHeaders(request, response);
            
            reqDisp.forward(request, response);
        } catch (IOException io) {
            LoggingFW.log(40000,
                          this,
                          "Inside dispatchToJSP. File name = " + fileName + ". Message = " + io.getMessage(),
                          io);
        } catch (ServletException se) {
            LoggingFW.log(40000,
                          this,
                          "Inside dispatchToJSP. File name = " + fileName + ". Message = " + se.getMessage(),
                          se);
        }
    }
    
    /**
     * This will add custom response headers for secure applications
     */
    protected void addCustomResponseHeaders(HttpServletRequest request, HttpServletResponse response)
    {
        // Each header below is on unless its system property holds something other than "true";
        // the content security policy is the only one that is off by default. HSTS is sent only on
        // secure requests.
        if( request.isSecure() )
        {
            if(System.getProperty("use.strict.transport.security.4https", "true").equals("true"))
            {
                response.setHeader("Strict-Transport-Security", "max-age=" + hstsMaxAgeInSeconds);
            }
        }
   
        // Inline and eval scripts are allowed along with the listed hosts; adding a host for
        // scripts means editing both default-src and script-src.
        if(System.getProperty("use.content.security.policy.self", "false").equals("true"))
        {
            // !!!!! NOTE !!!!!
            // The "self" reference below may need to change the client web site
            // domain is in use.
            // The policy will be that "self", Google Fonts, and Google Gstatic
            // all resources will be allowed
            // !!!!! NOTE !!!!!
            response.setHeader("Content-Security-Policy", "default-src 'self' 'unsafe-inline' 'unsafe-eval' " +
                                                                        "https://fonts.gstatic.com " +
                                                                        "https://www.gstatic.com ;" +
                                                                        "script-src 'self' 'unsafe-inline' 'unsafe-eval' " +
                                                                        "http://www.google.com  https://www.gstatic.com; " +
                                                                        "object-src 'none';" +
                                                                        "base-uri 'self';" +
                                                                        "img-src 'self' 'unsafe-inline' data:");
        }
        
        if(System.getProperty("use.x-frame.options", "true").equals("true"))
        {
            response.setHeader("x-frame-options", "SAMEORIGIN");
        }
        
        if(System.getProperty("use.x-xss.protection", "true").equals("true"))
        {
            // X-XSS-Protection
            response.setHeader("X-XSS-Protection", "1; mode=block");
        }
        
        if(System.getProperty("use.x-content.type.options", "true").equals("true"))
        {
            // X-Content-Type-Options
            response.setHeader("X-Content-Type-Options", "nosniff");
        }
        
        if(System.getProperty("use.referrer-policy", "true").equals("true"))
        {
            // Referrer-Policy
            // "no-referrer" which allows requests without referrer fields.
            response.setHeader("Referrer-Policy", "no-referrer");
            
            /* 
                no-referrer-when-downgrade (default) - For requests from insecure origins to insecure destinations the referrer field is set to be the original referrer.
                no-referrer — Never sets a referrer.
                same-origin — Reverts to no referrer to third party requests.
                origin — Sets the referrer to be the origin (at the scheme/host/port level), so no path or query string.
                strict-origin — Like origin but sends a non-secure value to non-secure destinations.
                origin-when-cross-origin — Origin info is provided to cross origins only, for less confidential information to non-secure destinations.
                strict-origin-when-cross-origin — Like origin when cross origin but reverts to no referrer when both scheme and host of the destination differ from that of the origin. Otherwise origin is sent.
                origin-when-cross-origin-and-strict-on-scheme - Origin info is provided to third party destination if the scheme is the same as the source one. Otherwise no referrer is set.
             */
        }
        
        // Pins go out only over HTTPS, and only when a keystore yielded a value.
        if(request.isSecure() && (System.getProperty("use.http.public.key.pins", "true").equals("true")) )
        {
            addHPKPHeader(response);
        }
        
        // Now add the admin added headers
        CustomResponseHeaders.getInstance().applyHeaders(response);
    }
    
    private void addHPKPHeader(HttpServletResponse response)
    {
        // Computed once per JVM; a null or empty result sends no header.
        String _hpkpCertHashesString = HttpPublicKeyPinningHash.getInstance().getKey();
        if(_hpkpCertHashesString!=null && _hpkpCertHashesString.length() > 0)
        {
            response.setHeader( "Public-Key-Pins", _hpkpCertHashesString);
        }
    }

    /**
     * Display an error with 'msg' to the user.
     */
    protected void displayError(String msg, HttpServletRequest request, HttpServletResponse response) {
        // The error page reads the message from the errorMsg request attribute.
        request.setAttribute("errorMsg", msg);
        dispatchToJSP(errorMsgFile, request, response);
    }
    
    /**
     * Display raw html
     */
    protected void displayRawHtml(String html, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        // The encoding must be set before getWriter; once the writer exists, a later change has no
        // effect.
        response.setCharacterEncoding("utf-8");
        try {
            PrintWriter out = response.getWriter();
            out.println(html);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Display json
     */
    protected void displayJson(String msg, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");
        try {
            PrintWriter out = response.getWriter();
            out.println(msg);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Display plain text message.
     */
    protected void displayPlainText(String msg, HttpServletRequest request, HttpServletResponse response) {
        // No character encoding is set here, so the container default applies.
        response.setContentType("text/plain");
        try {
            PrintWriter out = response.getWriter();
            out.println(msg);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Display an xml message. This method uses the 'XMLMessage.jsp' page for
     * creating the response. The message is passed to the page as the
     * 'MsgString' request attribute.
     * 
     * @param msgString
     *            XML string representing message. It does not need to be a
     *            properly formed xml message.
     * @param request
     *            Current request object in the servlet service method.
     * @param response
     *            Current response object in the servlet service method.
     */
    protected void displayXMLMessage(String msgString, HttpServletRequest request, HttpServletResponse response) 
    {
        displayXMLMessage(msgString, request, response, null);
    }

    protected void displayXMLMessage(String msgString, HttpServletRequest request, HttpServletResponse response, String charset) 
    {
        request.setAttribute("MsgString", msgString);
        // A blank charset sends plain text/xml with no charset parameter.
        if(charset==null || charset.trim().length()==0)
        {
            response.setContentType("text/xml");
        }
        else
        {
            response.setContentType("text/xml;charset="+charset);
        }
        dispatchToJSP("/XMLMessage.jsp", request, response);
    }

    /**
     * Copy all request parameters as the attributes in the same request.
     */
    protected void forwardParams(HttpServletRequest request) {

        Enumeration<String> elements = request.getParameterNames();

        while (elements.hasMoreElements()) {
            String name = elements.nextElement();
            // For a repeated parameter only its first value becomes the attribute.
            request.setAttribute(name, request.getParameter(name));
        }
    }

    /**
     * Get the current query string, after removing the specified query. This
     * method is useful when we want to change the value of a query parameter in
     * the query string. We can remove the current parameter using this method
     * and append the query string with new parameter.
     * 
     * @param except
     *            The parameter to be remove from the query string.
     * @param request
     *            Current request object.
     * @return A new query string without the "except" parameter.
     */
    protected String getQueryString(String except, HttpServletRequest request) {
        // Modify 'except' to contain =
        except = except + "=";

        // The request must carry a query string.
        String queryStr = request.getQueryString();
        // Example with except "page": "a=1&page=2&b=3" gives "a=1&b=3", "page=2&b=3" gives "b=3",
        // and "a=1&page=2" gives "a=1".
        int startPos = queryStr.indexOf(except);
        int endPos = queryStr.indexOf("&", startPos);

        // 'except' not found in the current query string. So there is nothing
        // to do
        if (startPos == -1)
            return queryStr;

        // 'except' is the last parameter. Return everything before it
        if (endPos == -1)
            return startPos == 0 ? "" : queryStr.substring(0, startPos - 1);

        // 'except' is the leading parameter. Return the part after the first '&'
        if (startPos == 0)
            return queryStr.substring(endPos + 1, queryStr.length());

        // Return the query string after removing the except parameter.
        return queryStr.substring(0, startPos - 1) + queryStr.substring(endPos, queryStr.length());
    }

    /**
     * Only resolves and logs the operation; nothing is written to the response.
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response) {

        // Using an operation filter if one is available, or else get the operation
        // from the HTTP request directly
        if(this.operationFilter!=null)
        {
            // The filter fully replaces the operation parameter, and a null it returns is kept.
            operation=this.operationFilter.filter(request);
        }
        else
        {
            operation = request.getParameter("operation");
        }
        
        // Print a list of the parameters in the debug logs
        Enumeration<String> pNames = request.getParameterNames();
        while (pNames.hasMoreElements()) {
            String oneName = pNames.nextElement();
            String oneVal = request.getParameter(oneName);
            LoggingFW.log(10000, this, oneName + ": " + oneVal);
        }

        // Check for overwriteOperator
        String overwriteOperator = (String) request.getAttribute("overwriteOperator");
        // An overwriteOperator request attribute, set earlier on the server side, wins over both
        // the filter and the parameter.
        if (overwriteOperator != null) {
            operation = overwriteOperator;
        }
        LoggingFW.log(10000, this, "New request received. Operation = " + operation);
    }

    /**
     * Returns false for a missing, empty or whitespace-only value.
     */
    protected boolean validateField(String fieldName, HttpServletRequest request) {
        String fieldValue = request.getParameter(fieldName);
        if (fieldValue == null || fieldValue.trim().length() == 0)
            return false;
        return true;
    }
}
