/*
 * Maps a bare-metal plugin's configuration to and from child elements of an XML node.
 * writeSettings appends the six pre/post fields followed by the two drives. readSettings looks up
 * the same tag names through the inherited getEmbeddedNodeValue helpers. Both methods store the
 * document in the inherited field before using those helpers.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import xml.XmlConfigAdapter;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BareMetalXmlAdapter  extends XmlConfigAdapter {

	public void writeSettings(Document document, Node rootNode, BareMetalSettings bareMetalSettings, PrePostSettings params){

		this.document = document;

		// extraPadding(6) goes before every element and extraPadding(5) after the last, so
		// changing this value shifts both together.
		int padding = 6;

		// <friendlyName></friendlyName>
		Element aNode;
		aNode = document.createElement("friendlyName");
		aNode.appendChild(document.createTextNode(params.getFriendlyName()));
		rootNode.appendChild(extraPadding(padding));
		rootNode.appendChild(aNode);

		// <enabled></enabled>
		aNode = document.createElement("enabled");
		// Booleans and the direction number are written as their Java text, such as true or 0,
		// which is the form readSettings parses back.
		aNode.appendChild(document.createTextNode(params.isEnabled() + ""));
		rootNode.appendChild(extraPadding(padding));
		rootNode.appendChild(aNode);

		// <logPath></logPath>
		aNode = document.createElement("logPath");
		aNode.appendChild(document.createTextNode(params.getLogPath()));
		rootNode.appendChild(extraPadding(padding));
		rootNode.appendChild(aNode);

		// <direction></direction>
		aNode = document.createElement("direction");
		aNode.appendChild(document.createTextNode(params.getDirection() + ""));
		rootNode.appendChild(extraPadding(padding));
		rootNode.appendChild(aNode);

		// <preScript></preScript>
		aNode = document.createElement("preScript");
		aNode.appendChild(document.createTextNode(params.isPreScript() + ""));
		rootNode.appendChild(extraPadding(padding));
		rootNode.appendChild(aNode);

		// <scriptPath></scriptPath>
		aNode = document.createElement("scriptPath");
		aNode.appendChild(document.createTextNode(params.getScriptPath() + ""));
		rootNode.appendChild(extraPadding(padding));
		rootNode.appendChild(aNode);

		// <sourceDrive></sourceDrive>
		aNode = document.createElement("sourceDrive");
		aNode.appendChild(document.createTextNode(bareMetalSettings.getSourceDrive() + ""));
		rootNode.appendChild(extraPadding(padding));
		rootNode.appendChild(aNode);

		// <destinationDrive></destinationDrive>
		aNode = document.createElement("destinationDrive");
		aNode.appendChild(document.createTextNode(bareMetalSettings.getDestinationDrive() + ""));
		rootNode.appendChild(extraPadding(padding));
		rootNode.appendChild(aNode);

		rootNode.appendChild(extraPadding(padding - 1));
	}
	
	public void readSettings(Document document, Node child, BareMetalSettings bareMetalSettings, PrePostSettings params){
		this.document = document;

		params.setFriendlyName(getEmbeddedNodeValue(child, "friendlyName"));
		// A missing enabled or preScript tag defaults to true, but any text other than exactly
		// true, such as TRUE, reads as false.
		params.setEnabled(getEmbeddedNodeValue(child, "enabled", "true").equals("true"));
		// direction defaults to 0 when absent, which is the value for which
		// BareMetalPlugin.backupProfile runs the backup.
		params.setDirection(getEmbeddedNodeValueInt(child, "direction", 0));
		params.setLogPath(getEmbeddedNodeValue(child, "logPath"));
		params.setScriptPath(getEmbeddedNodeValue(child, "scriptPath"));
		params.setPreScript(getEmbeddedNodeValue(child, "preScript", "true").equals("true"));

		bareMetalSettings.setSourceDrive(getEmbeddedNodeValue(child, "sourceDrive"));
		bareMetalSettings.setDestinationDrive(getEmbeddedNodeValue(child, "destinationDrive"));
	}

}
