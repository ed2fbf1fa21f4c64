package com.velronia.sradef.servlet;

import config.AppSettings;

import blacklist.BlackListManager;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResource;
import org.apache.catalina.servlets.DefaultServlet;

import tracking.RequestTracker;

import util.ClientAddress;
import util.FileUtils;

import web.RequestHelper;

/**
 * Extends the container's static file servlet to map site folders, apply per-folder redirects and
 * refuse DELETE, PUT and OPTIONS.
 */
public class DefaultServletForSradef extends DefaultServlet {
	
	/**
	 * Looked up directly inside a site's "dnload" or "resources" folder; its trimmed UTF-8 text is
	 * the redirect target.
	 */
	public static final String REDIR_FILE_NAME = "10MinRedirector.redir";

	/**
	 * Blacklists clients that send delete requests
	 */
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        
        // The client is blacklisted and logged before the 501 is sent, so the listing stands even
        // if sending the error fails.
        BlackListManager.getInstance().add(ClientAddress.getAddress(request), 6);
        LoggingFW.log(10000, "HackerLog", "Adding " + ClientAddress.getAddress(request) + " to BlackList for hacking. Error: client sent a DELETE method even " +
        		"though it is not supported");
        
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(");
    }
    
    /**
	 * Blacklists clients that send put requests
	 */
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
         
        // Same handling as doDelete.
        BlackListManager.getInstance().add(ClientAddress.getAddress(request), 6);
        LoggingFW.log(10000, "HackerLog", "Adding " + ClientAddress.getAddress(request) + " to BlackList for hacking. Error: client sent a PUT method even " +
        		"though it is not supported");
        
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(");
    }
    
    /**
	 * Blacklists clients that send options requests
	 */
    public void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
         
        // Same handling as doDelete.
        BlackListManager.getInstance().add(ClientAddress.getAddress(request), 6);
        LoggingFW.log(10000, "HackerLog", "Adding " + ClientAddress.getAddress(request) + " to BlackList for hacking. Error: client sent an OPTIONS method even " +
                "though it is not supported");
        
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(");
    }
	
	/**
	 * When the setting is enabled, requests for the "resources" and "files" folders
	 * and for robots.txt are mapped to the folders of the accessed site.
	 * 	
	 *  @return	The relative path, preceded with the site specific path where the
	 *  request goes for one of the resources above.
	 */
	protected String getRelativePath(HttpServletRequest request, boolean isInclude){
	    // With isolation off the container's path is returned unchanged.
	    if (AppSettings.getInstance().isSiteIsolationEnabled()){
	        //Hide site structure from users
	        String ret = super.getRelativePath(request, isInclude);
	        
	        // No slash is inserted after the site name, so "/resources/img/a.png" with a resources
	        // path "s1/" becomes "/s1/img/a.png"; the helper's path must end in a slash.
	        if (ret.startsWith("/resources/")){
	        	//Request for accessing site specific "resources" folder
	        	ret = ret.substring("/resources/".length());	
    			String siteName = RequestHelper.getInstance().getResourcesPath(request);
    			ret = new StringBuilder("/").append(siteName).append(ret).toString();
    			
	        } else if (ret.startsWith("/files/")){
	        	//Request for accessing site specific "files" folder
	        	ret = ret.substring("/files/".length());	
    			String siteName = RequestHelper.getInstance().getFilesPath(request);
    			ret = new StringBuilder("/").append(siteName).append(ret).toString();
	        	
	        } else if(ret.toLowerCase().endsWith("robots.txt")){
	            String site = RequestHelper.getInstance().getSitePath(request);				
				ret = new StringBuilder("/").append(site).append("robots.txt").toString();		
				
			}
	        
	        return ret;					
	        
	    } else {
			return super.getRelativePath(request, isInclude);
		} 		
	}
	
	@Override
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String inputEncoding)
			throws IOException, ServletException {
		
		/* 
		 * Intercept a request to "admin" and redirect it to the CMS operation of the controller.
		 */
		String path = request.getServletPath().toLowerCase();
		// Only the exact path "/admin", in any case, is redirected; "/admin/x" is served as a
		// file.
		if(path!=null && path.equals("/admin")){
			response.sendRedirect("/app?operation=cms");
			return;
		}
		
		// Tracking comes before the redirect check, so redirected requests are tracked but
		// "/admin" ones are not.
		RequestTracker.getInstance().track(request); //Tracks user request
		
		String redirUrl = performRedirectionIfNecessary(request); //Decides whether -- per the redirection spec of the site -- we should let the request continue
		if(redirUrl != null){
			response.sendRedirect(redirUrl);
			return;
		}
		
		// getSession() creates a session if none exists. Any non-null value switches caching off;
		// the value itself is never read.
		String noCache = (String)request.getSession().getAttribute("NoCachePlease");
		if ( noCache!=null){
			response.setHeader("Cache-Control","no-cache, must-revalidate");
			LoggingFW.log(10000, this, "Sending request for no-cache for " + request.getRequestURI());
		}
		
		super.serveResource(request, response, content, inputEncoding);
		
	}
	
	/**
	 * If a requested file in a site's "dnload" or "resources" folder does not exist and that
	 * folder contains a redirection file, the client is sent to the URL found in that file.
	 * @return The redirection URL, or null if the request should continue
	 */
	protected String performRedirectionIfNecessary(HttpServletRequest request){
		// Uses the site-mapped path, so with isolation on the folder checks see the rewritten
		// path.
		String path = getRelativePath(request, true);
		
		try{			
			String[] comp = FileUtils.splitPath(path);
			
			// Index 2 is the folder and indices 3 onward form the file path, so fewer than four
			// parts means no redirection.
			if(comp!=null && comp.length>=4){
				
				WebResource res = resources.getResource(path);
				if(res.exists()){
					//The requested file exists - do not bother redirecting
					return null;
				}
				
				//0 is blank
				//comp[1] is the domain name
				String site = comp[2];					
				
				if(site.equals("dnload") || site.equals("resources")){
					//Requested file was not found - check if a redirect file exists
					
					String redirFileName = new StringBuilder("/").append(comp[0]).append("/").append(comp[1]).append("/").append(comp[2]).append("/").append(REDIR_FILE_NAME).toString();
					
					WebResource redir = resources.getResource(redirFileName);
					if(redir.exists()){
						
						//The redirection file exists. Determine the redirection URL and replace "##FilePath##" tag
						byte[] bytes = redir.getContent();
						
						String redirUrl = new String(bytes, StandardCharsets.UTF_8).trim();
						
						// comp has: 0 ITSELF, 1 SiteName, 2 dnload/resources, 3 File Path
						StringBuffer filePath = new StringBuffer();
						// E.g. parts "a" and "b.zip" from index 3 join to "a/b.zip", which
						// replaces every "##FilePath##" in the target.
						for(int i=3; i< comp.length; i++){
							if(filePath.length()>0){
								filePath.append("/");
							}
							filePath.append(comp[i]);
						}
						
						return redirUrl.replace("##FilePath##", filePath.toString());						
					}
				}
			}
		} catch (Throwable t){
			LoggingFW.log(40000, this, "Unable to redirect resources to a foreign site: " + t.getMessage());
		}
		return null;
		
	}

}
