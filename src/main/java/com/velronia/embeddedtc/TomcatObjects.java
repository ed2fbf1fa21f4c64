package com.velronia.embeddedtc;

import org.apache.catalina.Context;

/**
 * When there is a requirement to use Tomcat objects, and we don't have a reference to them,
 * we use this singleton object.
 */

public class TomcatObjects {
	/**
	 * Created on the first getInstance call. Both fields stay null until their setters are called.
	 */
	private static TomcatObjects singleton = null ;
	private Context theContext ;
	private EmbeddedTomcat8 tomcat ;
	
	private TomcatObjects() { }

	public static TomcatObjects getInstance() {
		if(singleton == null) {
			singleton = new TomcatObjects() ;
		}
		return singleton ;
	}
	
	public Context getTheContext() { return theContext ; }
	public void setTheContext(Context theContext) {	this.theContext = theContext; }
	
	public EmbeddedTomcat8 getTomcat() { return tomcat ; }
	public void setTomcat(EmbeddedTomcat8 tomcat) {	this.tomcat = tomcat ; }
}
