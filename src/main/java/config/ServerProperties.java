package config;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.velronia.commons.util.logging.LoggingFW;

import app.server.AppException;
import xml.XmlConfigAdapter;

/**
 * The server's properties (ports, login, behaviour), read from config/AppConfig.xml: one element
 * per property under the root element, e.g. &lt;httpPort&gt;8080&lt;/httpPort&gt;. They can be
 * changed and saved back to the file.
 */
public class ServerProperties extends XmlConfigAdapter {
	public static final String FILE_NAME = "AppConfig.xml";
	private static ServerProperties singleton = null;
	private final File file;

	private ServerProperties() {
		file = new File(AppSettings.getInstance().getConfigDirectory(), FILE_NAME);
		if (file.exists()) {
			readConfigFile(file);
		} else {
			LoggingFW.log(30000, this, "Properties file not found: " + file.getAbsolutePath());
		}
		// Without a readable file the properties start empty under an AppConfig root, so setting
		// and saving still work, and save creates the file.
		if (document == null) {
			try {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				document.appendChild(document.createElement("AppConfig"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static synchronized ServerProperties getInstance() {
		if (singleton == null) {
			singleton = new ServerProperties();
		}
		return singleton;
	}

	private Element find(String key) {
		// Only direct children of the root count; with duplicates the first one wins.
		for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(key)) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The value of the property, or def when it is not set. */
	public synchronized String getString(String key, String def) {
		Element e = find(key);
		return e == null ? def : e.getTextContent().trim();
	}

	/** The value of the property, or "" when it is not set. */
	public String getValue(String key) {
		return getString(key, "");
	}

	public boolean getBoolean(String key) {
		return "true".equalsIgnoreCase(getString(key, "false"));
	}

	public int getInt(String key, int def) {
		try {
			// An unset value, or one that is not a number, gives def. The value is trimmed first,
			// so " 8080 " parses.
			return Integer.parseInt(getString(key, "" + def));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void setString(String key, String value) throws AppException {
		setString(key, value, (short) 0);
	}

	/** Sets the property (the type tells what the value holds; 4 is a boolean). */
	public synchronized void setString(String key, String value, short type) throws AppException {
		try {
			Element e = find(key);
			if (e == null) {
				// The key becomes the element name, so it must be a valid XML name; otherwise
				// createElement throws, and this is reported as AppException.
				e = document.createElement(key);
				document.getDocumentElement().appendChild(e);
			}
			// Replaces all content of the element; changes stay in memory until save.
			e.setTextContent(value);
		} catch (Exception ex) {
			throw new AppException("Unable to set " + key + ". " + ex.getMessage());
		}
	}

	/** Writes the properties back to the file. */
	public synchronized boolean save() {
		try {
			// Needed when the config folder does not exist yet.
			file.getParentFile().mkdirs();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// Rewrites the whole file; a failure is logged and reported as false, not thrown.
			t.transform(new DOMSource(document), new StreamResult(file));
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to save " + file + ". " + e.getMessage());
			return false;
		}
	}
}
