package com.velronia.syncrify.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.FileUtils;
import xml.XmlConfigAdapter;

/**
 * This helper class reads dynamic exclusion rules from an XML string.
 * The structure is as follows.
 * <br>
 * <pre>
 * <DynamicExclusions>
 * 	<Exclusions>
 * 		<Tlf>/</Tlf>
 * 		<AdditionalDepth>4</AdditionalDepth>
 * 		<SelFilter>*.txt</SelFilter>				
 * 	</Exclusions>
 * </DynamicExclusions>
 * </pre>
 */



public class ExclusionsXmlReader   extends XmlConfigAdapter {

	private List<ExclusionRule>exclusions;
	
	
	
	/**
	 * Parses immediately; unreadable XML leaves an empty rule list instead of throwing.
	 */
	public ExclusionsXmlReader(String str) {
		load(str);
	}
	
	public  List<ExclusionRule> getExclusions(){
		if ( exclusions == null )
			exclusions = new ArrayList<ExclusionRule >();
		return exclusions;
	}
	
	/**
	 * Loads the rules from the XML string, which must conform to the structure above.
	 */
	private void load(String str) {
		// Load rules into the list
		InputStream is =  FileUtils.toInputStream(str);
		
		exclusions = new ArrayList<ExclusionRule>();
		
		if ( readConfig(is) ) {
			// Each element child of DynamicExclusions is one rule
			Node holdersNodes = goDeepAndGetElementNode("DynamicExclusions", 4);
				
			if ( holdersNodes != null ) {
				NodeList children = holdersNodes.getChildNodes();
				for ( int i = 0; i < children.getLength(); i++ ) {
					Node candidate = children.item(i);
					// Whitespace text and comment nodes between rules are skipped. The element
					// name is not checked, so any child element becomes a rule.
					if ( candidate.getNodeType() == Node.ELEMENT_NODE ) {
						
						ExclusionRule oneHolder = new ExclusionRule();
						// A missing Tlf becomes "" and a missing AdditionalDepth becomes 1;
						// SelFilter gets no default here.
						oneHolder.setTopLevelFolder( this.getEmbeddedNodeValue(candidate, "Tlf", ""));
						oneHolder.setAdditionalDepth( this.getEmbeddedNodeValueInt(candidate, "AdditionalDepth", 1));
						oneHolder.setSelectionFilter( this.getEmbeddedNodeValue(candidate, "SelFilter"));
	
						exclusions.add(oneHolder);
					}
				}
			}
		}
		
		// Runs whether or not readConfig succeeded; a failure to close is ignored.
		try { is.close(); } catch(IOException e) {}
	}
		
}
