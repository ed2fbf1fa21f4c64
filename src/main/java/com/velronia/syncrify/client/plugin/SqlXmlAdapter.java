package com.velronia.syncrify.client.plugin;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import util.CommandTokenizer;
import util.FileUtils;
import xml.XmlConfigAdapter;

/**
 * Writes and reads the settings of a database plugin under its node of the profile.
 */
public class SqlXmlAdapter extends XmlConfigAdapter {

	/**
	 * Writes one child element per setting. readXml looks each one up by the same name, so a
	 * renamed element is not read back from profiles already saved.
	 */
	public void writeXml(Document document, Node rootNode, SqlConnectionInfo info) {
		this.document = document;
		addValue(rootNode, "friendlyName", info.getFriendlyName());
		addValue(rootNode, "enabled", "" + info.isEnabled());
		addValue(rootNode, "host", info.getHost());
		addValue(rootNode, "port", "" + info.getPort());
		addValue(rootNode, "userName", info.getUserName());
		addValue(rootNode, "password", info.getPassword());
		// Database names are joined into one string, e.g. [sales, hr] is written as "sales,hr".
		// readXml splits it on the same comma.
		addValue(rootNode, "databases", FileUtils.join(info.getDatabaseNames(), ","));
		addValue(rootNode, "stagingFolder", info.getStagingFolder());
		rootNode.appendChild(extraPadding(5));
	}

	private void addValue(Node rootNode, String name, String value) {
		Element aNode = document.createElement(name);
		// A null setting is written as an empty element rather than left out.
		aNode.appendChild(document.createTextNode(value == null ? "" : value));
		rootNode.appendChild(extraPadding(6));
		rootNode.appendChild(aNode);
	}

	public void readXml(Document document, Node child, SqlConnectionInfo info) {
		this.document = document;
		info.setFriendlyName(getEmbeddedNodeValue(child, "friendlyName"));
		// A missing enabled element counts as enabled. Any value other than "true" disables the
		// plugin.
		info.setEnabled(getEmbeddedNodeValue(child, "enabled", "true").equals("true"));
		// For host, port and staging folder, the values already in info are passed as the
		// fallback.
		info.setHost(getEmbeddedNodeValue(child, "host", info.getHost()));
		info.setPort(getEmbeddedNodeValueInt(child, "port", info.getPort()));
		info.setUserName(getEmbeddedNodeValue(child, "userName"));
		info.setPassword(getEmbeddedNodeValue(child, "password"));
		List<String> names = new ArrayList<String>();
		for (String name : new CommandTokenizer(getEmbeddedNodeValue(child, "databases"), ",").getTokens(true)) {
			// Empty tokens are skipped, e.g. those produced by "a,,b".
			if (name.length() > 0) {
				names.add(name);
			}
		}
		info.setDatabaseNames(names);
		info.setStagingFolder(getEmbeddedNodeValue(child, "stagingFolder", info.getStagingFolder()));
	}
}
