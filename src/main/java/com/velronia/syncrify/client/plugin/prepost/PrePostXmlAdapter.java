/*
 * Converts PrePostSettings to and from XML child elements of the plugin's configuration node.
 * writeXml appends one element per setting, each after a padding node, and readXml reads the same
 * element names back into the settings.
 */
package com.velronia.syncrify.client.plugin.prepost;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xml.XmlConfigAdapter;

public class PrePostXmlAdapter extends XmlConfigAdapter {

	public void writeXml(Document document, Node rootNode, PrePostSettings params) {
		Element aNode;
		this.document = document;
		int padding = 6;
		
    	aNode = document.createElement("friendlyName");
    	aNode.appendChild(document.createTextNode(params.getFriendlyName()));
		rootNode.appendChild(extraPadding(padding));				
		rootNode.appendChild(aNode);
		
		aNode = document.createElement("enabled");
		aNode.appendChild(document.createTextNode("" + params.isEnabled()));
		rootNode.appendChild(extraPadding(padding));				
		rootNode.appendChild(aNode);

		aNode = document.createElement("logPath");
		aNode.appendChild(document.createTextNode(params.getLogPath()));
		rootNode.appendChild(extraPadding(padding));				
		rootNode.appendChild(aNode);
			
		aNode = document.createElement("scriptPath");
		aNode.appendChild(document.createTextNode(params.getScriptPath()));
		rootNode.appendChild(extraPadding(padding));				
		rootNode.appendChild(aNode);

		aNode = document.createElement("direction");
		// Direction is written as its integer index, which is what the getEmbeddedNodeValueInt
		// read expects.
		aNode.appendChild(document.createTextNode(params.getDirection() + ""));
		rootNode.appendChild(extraPadding(padding));				
		rootNode.appendChild(aNode);
		
		aNode = document.createElement("preScript");
		aNode.appendChild(document.createTextNode(params.isPreScript() + ""));
		rootNode.appendChild(extraPadding(padding));				
		rootNode.appendChild(aNode);
		
		rootNode.appendChild(extraPadding(padding-1));				
	}

	/**
	 * Fills the given settings object in place rather than returning a new one, which
	 * PrePostPlugin.loadConfig relies on.
	 */
	public void readXml(Document document, Node child, PrePostSettings params) {
		this.document = document;
		
		params.setFriendlyName(getEmbeddedNodeValue(child, "friendlyName"));		
		// A missing enabled or preScript element defaults to true, and only the exact text "true"
		// counts as true, so "TRUE" reads as false. A missing direction reads as 0.
		params.setEnabled(getEmbeddedNodeValue(child, "enabled", "true").equals("true"));
		params.setDirection(getEmbeddedNodeValueInt(child, "direction", 0));
		params.setLogPath(getEmbeddedNodeValue(child, "logPath"));
		params.setScriptPath(getEmbeddedNodeValue(child, "scriptPath"));
		params.setPreScript(getEmbeddedNodeValue(child, "preScript", "true").equals("true"));
	}

}
