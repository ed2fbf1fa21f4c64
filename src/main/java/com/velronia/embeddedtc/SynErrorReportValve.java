/*
 * Replaces Tomcat's default error page with a fixed HTML page whenever report receives a
 * throwable. An IllegalArgumentException is treated as a hack attempt: the remote address is added
 * to the blacklist and the request details are logged. Any other throwable is only logged. Any
 * failure inside report is caught and logged, so it never leaves the valve.
 */
package com.velronia.embeddedtc;

import blacklist.BlackListManager;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

public class SynErrorReportValve extends ErrorReportValve {
	 
	 @Override
	 /**
	  * Custom content is returned in place of default content when an unknown is encountered.
	  * Also, if this is a hack attempt, the remote IP is blocked.
	  */
	 protected void report(Request request, Response response, Throwable t) {
	    try {
	        // A null throwable returns before the response is touched, so Tomcat's own output is
	        // left as it is.
	        if( t == null ) return ;

	 	    response.setContentType("text/html") ;
		    response.setCharacterEncoding("utf-8") ;

		    StringBuffer sb = new StringBuffer() ;
			sb.append("<html><head><title>Oops</title><body>") ;
			sb.append("<h1>Oops</h1>") ;
			sb.append("<p>Well, that didn't go as we had expected.</p>") ;
			sb.append("<p>This error has been logged.</p>") ;
			sb.append("</body></html>") ;
		    
			Writer writer = response.getReporter() ;
			// If the reporter writer is null, no page is written, but the blacklisting and logging
			// below still run.
			if(writer != null) {
				writer.write(sb.toString()) ;
				response.finishResponse() ;
		    }
			
			// The second argument to add is passed as 6. The hack entry is logged at level 10000
			// on the HackerLog channel.
			if(t instanceof IllegalArgumentException) 
					{
				BlackListManager.getInstance().add(request.getRemoteAddr(), 6) ;
				String extraDetail = "" ;
				// The details are appended one by one inside one try. If a getter throws, the
				// details gathered so far are kept and the log call still runs.
				try {
					extraDetail += "Method: " + request.getMethod() ; 			
					extraDetail += ", Protocol: " + request.getProtocol() ; 			
					extraDetail += ", URI: " + request.getRequestURI() ; 			
				} catch (Throwable xt) {}
				LoggingFW.log(10000, "HackerLog", "Adding " + request.getRemoteAddr() +" to BlackList for hacking. Error: " + t.getMessage() + " - " + extraDetail) ;
			} else { 
		    	LoggingFW.log(40000, this, "Invalid HTTP request received from: " + request.getRemoteAddr() + ". Exception class: " + t.getClass().getName() + ". Error: " + t.getMessage()) ;
			}
	    } catch(Throwable thro) { 
	    	// This is the only place that guards against a null request.
	    	LoggingFW.log(40000, this, "HTTP request error. IP: " + (request == null ? "Unknown" : request.getRemoteAddr()) + ". Error: " + thro.getMessage()) ;
	    }
     }
	 
}
