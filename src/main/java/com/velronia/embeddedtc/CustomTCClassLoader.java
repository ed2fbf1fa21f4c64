package com.velronia.embeddedtc;

/**
 * Holds the class loader that is set as parent of the web application running in the embedded Tomcat container.
 *
 */
public class CustomTCClassLoader {
	
	private ClassLoader theLoader = null;
	/**
	 * Created lazily by getInstance, so every caller shares one instance for as long as this class
	 * stays loaded.
	 */
	private static CustomTCClassLoader singleton = null;
	
	private CustomTCClassLoader() {
		super();
	} // End of constructor
	
	/**
	 * Return an instance to this singleton
	 * @return the single instance
	 */
	public static CustomTCClassLoader getInstance() {
		if (singleton == null) {
			singleton = new CustomTCClassLoader();
		}
		return singleton;
	} // End of getInstance
	
	/**
	 * @return the theLoader
	 */
	public ClassLoader getTheLoader() {
		// Null until setTheLoader is called. startTomcat then keeps the webapp's default parent
		// loader.
		return theLoader;
	}

	/**
	 * @param theLoader the theLoader to set
	 */
	public void setTheLoader(ClassLoader theLoader) {
		this.theLoader = theLoader;
	}


} // End of class CustomTCClassLoader
