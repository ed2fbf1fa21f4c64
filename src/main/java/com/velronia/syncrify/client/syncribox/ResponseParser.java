package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;

import org.w3c.dom.Node;

import xml.XmlParser;

/**
 * This class parses response coming from SyncriBox Server. 
 * The response structure looks like this:
 *  
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt; <br>
 * &lt;response code="1"&gt;
 * 		&lt;message&gt;response message&lt;/message&gt;
 * 		&lt;payload&gt;...; &lt;/payload&gt;
 * &lt;/response&gt;
 * </pre>
 * 
 * <p>
 * The response consists of a response <b>code</b> and
 * <b>message</b>. 
 * <br>
 */
public class ResponseParser extends XmlParser {

	/**
	 * Kept only so that the raw response can be included in log messages.
	 */
	private String xmlSource;
	
	/**
	 * Constructs a new <code>ResponseParser</code> for the given response
	 * 
	 * @param xmlString
	 *            XML representation of the structure
	 */
	public ResponseParser(String xmlString) {
		super(xmlString, "UTF-8");
		xmlSource = xmlString;
	}

	/**
	 * Returns the <b>payload</b> of the response. Every SyncriBox response
	 * consists of a <b>response code</b>, a <b>response message</b> and an
	 * optional <b>payload</b>. The <code>getResponsePayload</code> method
	 * returns the <b>payload</b> of a response.
	 * 
	 * @return Returns the response payload, if the payload is not present in the response
	 *         an empty string is returned.
	 */
	public String getResponsePayload() {
			
		// Each getter checks validity first, so a malformed response yields a fallback value here
		// instead of an exception.
		if ( !isValid() ) {
			return "";
		}
		
		Node responseNode = goDeepAndGetElementNode( "response", 2);
		
		try {
			return getEmbeddedNodeValue(responseNode, "payload");
			
		} catch (Exception e) {
			LoggingFW.log(40000, this,  "Unable to find response message in server response. "  + xmlSource );
			return "";
		}
	}
	
	/**
	 * Returns the integer "code" attribute of the response element. Returns -3 both for invalid
	 * XML and for a non-numeric code, so callers cannot tell the two apart.
	 */
	public int getResponseCode() {
		
		
		if ( !isValid() ) {
			return -3;
		}
		
		Node responseNode = goDeepAndGetElementNode( "response", 2);
		StringBuffer codeValue = new StringBuffer();
		
		getAttributeValue(responseNode, "code", codeValue);
		
		try {
			// If nothing was written into codeValue, parsing the empty string throws and -3 is
			// returned.
			return Integer.parseInt(codeValue.toString());
			
		} catch (Exception e) {
			LoggingFW.log(40000, this,  "Response code is not in expected format: [" + codeValue.toString() + "]");
			return -3;
		}
	}
	
	/**
	 * Returns the text of the message element. Returns an empty string when the XML is invalid or
	 * the element cannot be read.
	 */
	public String getResponseMessage() {
		
		if ( !isValid() ) {
			return "";
		}
		
		Node responseNode = goDeepAndGetElementNode( "response", 2);
		
		try {
			return getEmbeddedNodeValue(responseNode, "message");
			
		} catch (Exception e) {
			LoggingFW.log(40000, this,  "Unable to find response message in server response. "  + xmlSource );
			return "";
		}
	}
	
	
}
