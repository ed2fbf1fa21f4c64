package com.velronia.sradef.servlet;

import tracking.RequestTracker;

import web.RequestHelper;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Turns "<page>.htm" URLs into a pageId attribute and forwards them to /app; subclasses change the
 * extension and add attributes before delegating.
 */
public class HtmController extends HttpServlet {

	public void destroy() {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handleRequest(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handleRequest(request, response);
	}

	
	/**
	 * Extract the page_id from the URL. It is the part that appears before the
	 * default extension.
	 * @param request
	 * @return The page_id as found from the URL
	 */
	protected String extractPageId(HttpServletRequest request){
	    String ret = request.getServletPath().toLowerCase();
		
	    //Remove the leading slash
	    if (ret.startsWith("/")){
	        ret = ret.substring(1);
	    }
	    
	    // indexOf takes the first match, so "/a.htm.htm" gives "a"; a path without the extension
	    // gives an empty page id.
	    int loc = ret.indexOf(getHandledExtension());
	    if(loc==-1){
	    	return "";
	    }
	    ret = ret.substring(0, loc);
	    
	    //Treat index.htm as home
		if(ret.equals("index")){
			ret = "home";
		}		
		return ret;		
	}
	
	
	protected String getHandledExtension(){
		return ".htm";		
	}
	
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) {
		if(redirectToHTTPS(request, response)){
			return;
		}
		
		RequestDispatcher rd = request.getRequestDispatcher("/app");
		// Tracking follows the HTTPS check, so requests redirected to HTTPS are not tracked here.
		RequestTracker.getInstance().track(request);

		try {
			RequestHelper.getInstance().initialize(request);

			String pageId = extractPageId(request);
			request.setAttribute("pageId", pageId);
			// The custom operation is set only when the JVM property is exactly "true".
			if(System.getProperty("change.operator.2.viewpage", "false").equals("true")){
				request.setAttribute("change.2.custom.operation", "viewPage");				
			}			
			
			rd.forward(request, response);
						
		} catch (ServletException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (IOException e) {
		    LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
	}

	/**
	 * If the request comes over an HTTP connection and if the requested site is configured
	 * for "Force SSL" then redirect to the HTTPS site.
	 * @param request
	 * @return	true if a redirect was sent and no further processing is required. False if no 
	 * redirection was sent and processing should continue.
	 */
	protected boolean redirectToHTTPS(HttpServletRequest request, HttpServletResponse response) {
		String host = RequestHelper.getHost(request);		
		
		if(host!=null){
			// Called before each lookup so the host list follows the file as far as
			// readIfNecessary reloads it.
			SslHostFile.getInstance().refresh();
			
			if(!request.isSecure() && SslHostFile.getInstance().containsValue(host)){
				//This site is configured for SSL. However, someone is trying to access it with an HTTP connection.
				String original = request.getRequestURL().toString();
				
				String buffer = "";
				if(original.toLowerCase().startsWith("http://") && original.toLowerCase().endsWith(".htm")){
					original = "https://" +  original.substring("http://".length());
					buffer = original;
					if(request.getQueryString()!=null){
						buffer += "?" + request.getQueryString();
					}					

					// Sends 302 with the Location header set directly; no body is written.
					response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
					response.setHeader("Location", buffer);
					return true;
				}		
			}
		}
		return false;		
	}
}
