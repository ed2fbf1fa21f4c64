package com.velronia.sradef.servlet;

import config.ServerProperties;

import web.RequestHelper;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.AdminWorker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.ClientAddress;

/**
 * Looks up the AdminWorker stored in the calling session, creating a new one if
 * none exists, and lets that worker process the request.
 */

public class FrontController extends HttpServlet {
	
	/**
	 * Number of requests handled so far.
	 */
    private static int requestID = 0;
    /**
     * Counts only requests that got past the HTTPS and browser checks in handleRequest.
     */
    public static int getRequestID(){
        return requestID;
    }
	
    /**
     * Lock object: requests through this servlet take it one at a time while they count, log and
     * look up or create their session worker.
     */
    private String workerMutex = "workerMutex";
    
    private static final String LOG_STR="FrontController";

    private String buildHttpsUrl(HttpServletRequest request, HttpServletResponse response, URL url){
        
        // Build the HTTPS redirection URL
        String port = "";
        if (ServerProperties.getInstance().getInt("httpPortSSL", 0) != 443){
            port = ":" + ServerProperties.getInstance().getValue("httpPortSSL");
        }
        
        String queryStr = "";
        if(request.getQueryString()==null){
            queryStr = "";
        } else {
            queryStr = "?" + request.getQueryString(); 
        }
        
        // Falls back to the host of the incoming URL when no redirection host is configured.
        String hostName = ServerProperties.getInstance().getString("https.redirection.host", url.getHost()); 
        
        String answer = "https://" + hostName +  port + url.getPath() + queryStr;
        LoggingFW.log(10000, LOG_STR, "Redirecting HTTP to HTTPS: " + answer);
        return answer;
    }
    
    public void destroy() {        
        
    }
    
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        blacklist.BlackListManager.getInstance().add(ClientAddress.getAddress(request), 6);
        LoggingFW.log(10000, "HackerLog", "Adding " + ClientAddress.getAddress(request) + " to BlackList for hacking. Error: client sent a DELETE method even " +
        		"though it is not supported");
        
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(");
    }
	
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        blacklist.BlackListManager.getInstance().add(ClientAddress.getAddress(request), 6);
        LoggingFW.log(10000, "HackerLog", "Adding " + ClientAddress.getAddress(request) + " to BlackList for hacking. Error: client sent a PUT method even " +
        		"though it is not supported");
        
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(");
    }
	   
	public void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
	       
        blacklist.BlackListManager.getInstance().add(ClientAddress.getAddress(request), 6);
        LoggingFW.log(10000, "HackerLog", "Adding " + ClientAddress.getAddress(request) + " to BlackList for hacking. Error: client sent a OPTIONS method even " +
                "though it is not supported");
        
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(");
    }
    
    /**
     *  This method will call and send a redirection to client as necessary. This only calls for a redirection if an
     *  HTTPS port is available and HTTPS is forced.
     * 
     * @param request HTTP request object
     * @param response HTTP response object, only used to send a redirection if necessary.
     *
     * @return false if it is ok to let the servlet continue, true if the servlet should stop because a redirection was sent
     */
    protected boolean forceHttpsIfAvailable(HttpServletRequest request, HttpServletResponse response){
        URL url;
        
        try {
            url = new URL(request.getRequestURL().toString());
        } catch (MalformedURLException e) {
            LoggingFW.log(40000, LOG_STR, "Unable to parse URL from request. " + e.getMessage());
            return false;
        } 
        LoggingFW.log(10000, LOG_STR, "Protocol used: " + url.getProtocol());
        
        // Redirects only when the request is plain http, an SSL port above 0 is configured and
        // forceHTTPS is exactly "true".
        if ( (url.getProtocol().equalsIgnoreCase("http") && ServerProperties.getInstance().getInt("httpPortSSL", 0) > 0) 
                && ServerProperties.getInstance().getString("forceHTTPS", "false").equals("true")){

            String redirectedUrl = buildHttpsUrl(request, response, url);
            
            if (redirectedUrl != null){
                try {
                    response.sendRedirect(redirectedUrl);
                    return true;
                } catch (IOException e) {
                    LoggingFW.log(40000, this, "Unable to redirect for HTTPS. " + e.getMessage());
                }
            }
        }
        return false;
        
    }

	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) {
	    
	    // Both checks run before any session or worker is touched, so redirected or refused
	    // requests create no session and are not counted.
	    if (forceHttpsIfAvailable(request, response)){
	        return;
	    }
	    
	    if (isBrowserRestricted(request, response)){
	        return;
	    }	    
	    
		boolean shouldLog = false;
		AdminWorker worker;

		// *************** START SYNCH***********
		synchronized (workerMutex) {
		    requestID++;

            debugSessionAttribute(request);

            // Debug Data Passed
            debugRequestParams(request);

            // Check for worker
            worker = (AdminWorker) request.getSession().getAttribute(
                    "Worker");

			// A worker is created once per session and reused; the attribute is written back every
			// time, even when unchanged.
			if (worker == null) {
				// Control goes here if a worker DID NOT exist
				worker = new AdminWorker(this);
				LoggingFW.log(10000, "FrontController", "Creating new worker. Class: " + worker.getClass().getName());
				shouldLog = true;
			}
			// Set the worker for session (for new session or for finished session)
			request.getSession().setAttribute("Worker", worker);
		}
		// *************** END SYNCH ***********

		RequestHelper.getInstance().initialize(request);
		
		//Indicate that we came thru the front controller
		request.setAttribute("thruFC", "true");
				
		// Runs outside the lock, so requests from one session may reach the same worker at the
		// same time.
		worker.processRequest(request, response);
		
		// Debug a processed request
		if (shouldLog) {
			LoggingFW.log(10000, "FrontController", "Request processed by new worker");
		}		
	}
	
	private void debugRequestParams(HttpServletRequest request) {
		String ce = request.getCharacterEncoding();
		
		// Reading parameter names parses a form-encoded POST body here, before the worker runs,
		// even when debug logging is off; only the log line depends on the debug check.
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
		    String name = (String) e.nextElement();
		    String value = request.getParameter(name);
		 
			if (LoggingFW.isDebugEnabled("FrontController")){
				LoggingFW.log(10000, "FrontController", name + ":" + value + " - Char Encoding: " + (ce==null?"NULL":ce) );
			    
			}
		}
		
	}
	private void debugSessionAttribute(HttpServletRequest request) {
		// Session attribute names are listed only when debug logging is enabled for this servlet.
		if (!LoggingFW.isDebugEnabled(this)) {
			return;
		}
		Enumeration e = request.getSession().getAttributeNames();
		while (e.hasMoreElements()) {
			String oneName = (String) e.nextElement();
			LoggingFW.log(10000, "FrontController", "Session variable: " + oneName);
		}	
	}
	
	public void init() throws ServletException {		
		
	}

	/**
	 * Browsers may be denied access to the HTTP ports listed in the "disallow.browser.for.*" system
	 * properties, unless the user agent is allowed.
	 * @return true if it thinks the browser is restricted
	 */
	private boolean isBrowserRestricted(HttpServletRequest request, HttpServletResponse response) {
	    
	    // Flags are JVM system properties while ports come from ServerProperties; the -100 default
	    // keeps an unset port from matching any real request port.
	    int requestPort = request.getServerPort();
	    boolean browserIsRestricted = false;
	    
	    if(      
	            System.getProperty("disallow.browser.for.primary.http", "false").equals("true") 
	            && ServerProperties.getInstance().getInt("httpPort", -100) == requestPort
	            ){
	        browserIsRestricted = true;
	    }
	    
	    if(      
	            System.getProperty("disallow.browser.for.secondary.http", "false").equals("true") 
	            && ServerProperties.getInstance().getInt("httpPort2", -100) == requestPort
	            ){
	        browserIsRestricted = true;
	    }
	    
	    if(      
	            System.getProperty("disallow.browser.for.secure.http", "false").equals("true") 
	            && ServerProperties.getInstance().getInt("httpPortSSL", -100) == requestPort
	            ){
	        browserIsRestricted = true;
	    }
	    
	    // A whitelisted User-Agent lifts the restriction; a missing header never does.
	    if(browserIsRestricted){
	        String userAgent = request.getHeader("User-Agent");
	        if(userAgent != null && browser.BrowserWhitelist.getInstance().isAllowed(userAgent)){
	            return false;
	        }
	        
	        //Log the browser attempt
	        try {	            
                LoggingFW.log(30000, this, "Someone tried accessing HTTP port " + requestPort + " using a browser. Permission was denied. IP: " + ClientAddress.getAddress(request));
                // If sending the 403 fails, the method still returns true so processing stops.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access is forbidden");
            } catch (IOException e) {}
	    }
	    return browserIsRestricted;	    
	}

}
