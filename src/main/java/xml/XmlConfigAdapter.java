package xml;

import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Node;

/**
 * Base class of the classes that read (and write) an XML configuration file through DOM.
 */
public class XmlConfigAdapter extends XmlParser {

	/**
	 * Returns false and leaves document null when the file cannot be read or parsed.
	 */
	protected boolean readConfigFile(File file) {
		return parse(file);
	}

	protected boolean readConfig(InputStream is) {
		return parse(is);
	}

	/**
	 * A text node holding a line break and the given number of tabs, to indent written XML.
	 */
	protected Node extraPadding(int indent) {
		// extraPadding(2) gives "\n\t\t"; 0 gives just the line break. Needs a parsed document.
		StringBuilder sb = new StringBuilder("\n");
		for (int i = 0; i < indent; i++) {
			sb.append('\t');
		}
		return document.createTextNode(sb.toString());
	}
}
