package com.velronia.embeddedtc;

import org.apache.catalina.LifecycleListener;
import org.apache.catalina.startup.Tomcat;

/**
 * The embedded Tomcat whose web applications take their servlets, mappings and welcome files from
 * a web.xml of ours (like conf/web.xml of a standalone Tomcat) instead of Tomcat's built-in defaults.
 */
public class SynTomcat8 extends Tomcat {
	private String webXmlPath = null;

	public void setWebXmlPath(String absPath) {
		this.webXmlPath = absPath;
	}

	@Override
	public String noDefaultWebXmlPath() {
		// Handed to Tomcat in place of its own value; null until setWebXmlPath is called.
		return webXmlPath;
	}

	@Override
	public LifecycleListener getDefaultWebXmlListener() {
		// A listener that does nothing, so none of Tomcat's built-in servlets, mappings or welcome
		// files are added.
		return event -> { };
	}
}
