package web;

import javax.servlet.http.HttpServletRequest;

import config.AppSettings;

/**
 * Works out, per request, the host and the site folder that serve it. Site folders are
 * "sites/&lt;host&gt;/" and tenant folders "tenants/&lt;host&gt;/" in the web application.
 */
public class RequestHelper {
	private static RequestHelper singleton = null;

	public static synchronized RequestHelper getInstance() {
		if (singleton == null) {
			singleton = new RequestHelper();
		}
		return singleton;
	}

	/** The host name the client asked for, without the port, in lower case. */
	public static String getHost(HttpServletRequest request) {
		// getServerName carries no port, e.g. "Example.com" for a request to Example.com:8080.
		String host = request.getServerName();
		return host == null ? null : host.toLowerCase();
	}

	public void initialize(HttpServletRequest request) {
	}

	private String host(HttpServletRequest request) {
		// Any character other than a-z, 0-9, '.' and '-' becomes '_'. For example "a b.com"
		// becomes "a_b.com", so the host cannot add path segments.
		return getHost(request).replaceAll("[^a-z0-9.\\-]", "_");
	}

	public String getSitePath(HttpServletRequest request) {
		return "sites/" + host(request) + "/";
	}

	public String getResourcesPath(HttpServletRequest request) {
		return getSitePath(request) + "resources/";
	}

	public String getFilesPath(HttpServletRequest request) {
		return getSitePath(request) + "files/";
	}

	public boolean isGlobalRequest(HttpServletRequest request) {
		// Compares the cleaned host, so the global host setting must be given in that form.
		return host(request).equalsIgnoreCase(AppSettings.getInstance().getGlobalHost());
	}

	/** "" for a global request, else the tenant's folder. */
	public String getTenantPath(HttpServletRequest request) {
		// A global request gets no tenant prefix.
		return isGlobalRequest(request) ? "" : "tenants/" + host(request) + "/";
	}
}
