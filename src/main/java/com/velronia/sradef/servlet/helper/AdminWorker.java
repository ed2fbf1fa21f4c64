package com.velronia.sradef.servlet.helper;

import config.AppSettings;
import N.PrePostSettings;
import config.ServerProperties;

import web.RequestHelper;

import H.DbConnectionPool;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.GenericError;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.ClientAddress;
import util.FileUtils;
import y.IpBlockList;
import util.HostUtil;

/**
 * This class acts as a front-end for all URLs and forwards request to appropriate handlers
 */
public class AdminWorker extends Worker
{
	public static final String REQ_VAR_CUSTOM_OPERATION = "change.2.custom.operation";
	private static final String LOG_STR = "SradefAdminWorker";
	private static final String OAUTH_LOG_STR = "OAuthManager";
	public static final String ORIGINAL_OPERATOR = "originalOperator";
	/**
	 * Sentinel for a user who has not logged in. Real levels are combined and tested as bit masks.
	 */
	public static final int AL_NOT_LOGGED_IN = -1;
	private static final String SESSION_TRACKER = "SessionRequestTracker";

	public enum TwoFactorAuthState {tfaDisabled, tfaAuthRequired, tfaPass, tfaFail};

	private int authorizationLevel;
	private String currentUserName;
	private TwoFactorAuthState tfaState = TwoFactorAuthState.tfaDisabled;

	//====================================================================================

	public AdminWorker(HttpServlet servlet)
	{
		super(servlet);
		authorizationLevel = AL_NOT_LOGGED_IN;
	}

	//====================================================================================

	@Override
	protected void dispatchToJSP(String fileName, HttpServletRequest request, HttpServletResponse response) {
		// ---------------------------------------------------
		// Check whether the user can edit the page or not, based on the user's authorization level.
		if (AppSettings.getInstance().isMultiTenant()) {
			// In multi-tenant mode, bit 0x10 enables editing on global requests and bit 2 enables
			// it on tenant requests.
			if (authorizationLevel > 0) {
				if (RequestHelper.getInstance().isGlobalRequest(request) && (this.authorizationLevel & 0x10) > 0) {
					request.setAttribute("enablePageEditing", "true");
				}
				if (!RequestHelper.getInstance().isGlobalRequest(request) && (this.authorizationLevel & 2) > 0) {
					request.setAttribute("enablePageEditing", "true");
				}
			}
		}
		else {
			if (AppSettings.getInstance().isPageEditingByAuth()) {
				// Every bit of the required mask must be present in the user's level. The mask
				// defaults to 1. With a mask of 3, level 7 passes and level 5 fails.
				int theAuthForPageEditing = FileUtils.parseInt(System.getProperty("the.auth.level.4.editing", "1"));
				
				if (this.authorizationLevel > 0 && (this.authorizationLevel & theAuthForPageEditing) == theAuthForPageEditing) {
					request.setAttribute("enablePageEditing", "true");
				}
			}
		}

		request.setAttribute("originalURI", request.getRequestURI());

		if (AppSettings.getInstance().isMultiTenant() ) {
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}

			// The tenant path is joined directly to the file name, so it needs its own trailing
			// slash. For example, "/t1/" with "/Login.jsp" gives "/t1/Login.jsp", and a blank path
			// gives "/Login.jsp".
			String path = RequestHelper.getInstance().getTenantPath(request);
			if (path.trim().length() == 0) {
				fileName = "/" + fileName;
			}
			else {
				fileName = path + fileName;
			}
			// Adds the leading slash when the tenant path lacks one, e.g. "t1/" becomes
			// "/t1/Login.jsp".
			if (!fileName.startsWith("/")) {
				fileName = "/" + fileName;
			}
		}

		super.dispatchToJSP(fileName, request, response);
	}


	/**
	 * Level 0 handlers are open to everyone, including users who are not logged in. Otherwise any
	 * shared bit grants access, so a handler needing 0x12 accepts a user with level 2.
	 */
	protected boolean doesUserHaveAccess(WorkerHandler handler) {

		// If the user is not logged in and the handler has some access level, it is clear
		// that user is not eligible to proceed. Just return false in that case.
		if (authorizationLevel == AL_NOT_LOGGED_IN && handler.getAuthorizationLevel() > 0) {
			return false;
		}

		// Get authorization level required for this handler and then check if the user's auth
		// level maps to that. Prior to that, check and see if the handler has any auth level
		// required or not
		int requiredLevel = handler.getAuthorizationLevel();
		if (requiredLevel == 0) {
			return true;
		}

		// Check if the user is logged in or not.
		if (authorizationLevel == AL_NOT_LOGGED_IN) {
			return false;
		}

		// The user is logged in and the handler requires a level: access is granted when
		// the two level bit masks share at least one bit.
		return (requiredLevel & authorizationLevel) > 0;
	}

	public int getAuthorizationLevel() {
		return this.authorizationLevel;
	}

	public String getCurrentOperation() {
		return operation;
	}
	
	public String getCurrentUserName() {
		return currentUserName;
	}

	/**
	 * Calls OAuthStarter.startOAuth(request, nextUrl) by reflection. Returns null when the class
	 * or method is missing, the call throws, or the result is not a String. Failures are only
	 * logged.
	 */
	private String getRedirectionUrlFromOAuth(HttpServletRequest request, String nextUrl) {
		String oAuthClassName = "com.velronia.sradef.servlet.helper.OAuthStarter";
		try {
			Class oAuthClass = Class.forName(oAuthClassName);	// Should not fail because the class is supposed to exist alone with this file
			Object obj = oAuthClass.newInstance();	// Create an instance of that class
			String methodName = "startOAuth";
			Class[] paramTypes = new Class[] {HttpServletRequest.class, String.class};
			Method mtd = obj.getClass().getMethod(methodName, paramTypes);
			Object retVal = mtd.invoke(obj, request, nextUrl);
			if (retVal instanceof String) {
				return (String) retVal;
			}
		}
		catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, "Unable to find OAuthStarter class. " + e.getMessage());
		}
		catch (IllegalAccessException ice) {
			LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to IllegalAccessException: " + ice.getMessage());
		}
		catch (InstantiationException ie) {
			LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to InstantiationException: " + ie.getMessage());
		}
		catch (NoSuchMethodException nme) {
			LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to NoSuchMethodException: " + nme.getMessage());
		}
		catch (InvocationTargetException ite) {
			if (ite.getCause() != null) {
				LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to InvocationTargetException. Original cause: " + ite.getCause().getMessage(), ite.getCause());
			}
			else {
				LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to InvocationTargetException: " + ite.getMessage(), ite.getCause());
			}
		}

		return null;
	}

	public TwoFactorAuthState getTfaState() {
		return tfaState;
	}

	public boolean isClientFromMobileDevice(HttpServletRequest request) {
		// MobileClientEnabled=0 overrides everything else, including forceMobile.
		if (ServerProperties.getInstance().getInt("MobileClientEnabled", 1) == 0) {
			return false;
		}

		// Check if the request has forceMobile parameter embedded in it.
		if (request.getParameter("forceMobile") != null && request.getParameter("forceMobile").equals("1")) {
			// Remembered in the session, so later requests stay mobile without the parameter.
			request.getSession().setAttribute("forceMobile", "true");
			return true;
		}
		if (request.getSession().getAttribute("forceMobile") != null && request.getSession().getAttribute("forceMobile").equals("true")) {
			return true;
		}

		// Now look at the user-agent header
		String userAgent = request.getHeader( "user-agent" );

		if (userAgent == null) {
			return false;
		}

		return isUserAgentForMobileDevice(userAgent);
	}

	private boolean isUserAgentForMobileDevice(String userAgent) {
		// Case-insensitive substring match, so any agent containing e.g. "android" counts as
		// mobile.
		userAgent = userAgent.toLowerCase();

		if (userAgent.indexOf("iphone") >= 0 || 						//Apple iPhone
				userAgent.indexOf("ipad") >= 0 || 					//Apple iPad
				userAgent.indexOf("ipod") >= 0 || 					//Apple iPod touch
				userAgent.indexOf("android") >= 0 ||					//Google Android
				userAgent.indexOf("playbook") >= 0 ||					//BlackBerry PlayBook
				userAgent.indexOf("blackberry") >= 0 ||				//Blackberry devices
				userAgent.indexOf("windows ce") >= 0 ||					//Windows CE
				userAgent.indexOf("windows phone") >= 0 ||				//Windows Phones
				userAgent.indexOf("iemobile") >= 0 ||					//Windows Mobile devices
				userAgent.indexOf("kindle") >= 0						//Amazon Kindle
		) {
			return true;
		}
		return false;
	}

	//====================================================================================

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response) {
		// The superclass runs first. The operation below is only derived if it is still empty
		// afterwards.
		super.processRequest(request, response);

		// processRequest is the main 'entry point' for the class. It has to decide whether
		// the worker itself should handle the request or if it should pass on to the
		// appropriate helpers.
		//
		// +--------+		+-------------------+ --> WorkerHandler
		// |  JSP	|	-->	|  List of workers	| --> WorkerHandler
		// +--------+		+-------------------+	...
		String controllerPath = AppSettings.getInstance().getControllerPath();

		if (LoggingFW.isDebugEnabled(SESSION_TRACKER)) {
			LoggingFW.log(10000, SESSION_TRACKER, request.getSession().getId() + " - " + ClientAddress.getAddress(request) + " - " + request.getQueryString());
		}

		// Restrict one login per userid
		if (request.getSession()!=null && SingleLoginEnforcer.getInstance().isKickedOut(request.getSession().getId())) {
			request.getSession().invalidate();
			// Send the user to home page
			try {response.sendRedirect("/");} catch (IOException ex) {/* Do nothing*/}
			return;
		}

		// Ok, no obvious check returned true, so carry on processing the request and determine
		// the operation
		if (this.operation == null || this.operation.length() == 0) {
			// A servlet path other than the controller becomes the operation without its leading
			// slash, e.g. "/report" gives "report". The controller itself falls back to
			// defaultOperation, and the custom-operation attribute overrides both.
			String servletPath = request.getServletPath();
			if (servletPath != null && !servletPath.equals("/" + controllerPath)) {
				this.operation = servletPath.substring(1);
			}
			else {
				this.operation = ServerProperties.getInstance().getString("defaultOperation", "0");
			}
			if (request.getAttribute(REQ_VAR_CUSTOM_OPERATION) != null) {
				this.operation = (String) request.getAttribute(REQ_VAR_CUSTOM_OPERATION);
			}

		}

		// Reject requests coming from blocked addresses
		if (WorkerFactory.getInstance().blockInvalidOperations()) {
			// A 403 is sent only when the factory enables blocking. The check uses the raw remote
			// address, not ClientAddress.
			if (IpBlockList.getInstance().isBlocked(request.getRemoteAddr())) {
				try {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
				catch (IOException ex) {
					LoggingFW.log(20000, this, "Unable to send a 403 to " + request.getRemoteAddr() + ". Error: " + ex.getMessage());
				}
				return;
			}
		}

		// Now we know that we need a 'Worker'. Get an instance of the Worker class from the
		// WorkerFactory and let it handle the request. BTW, the operation code that we found
		// above can be absolutely anything at this point. It could be an operation that is
		// not yet supported.
		WorkerHandler handler = WorkerFactory.getInstance().createHandler(this, operation, request, response);

		LoggingFW.log(10000, LOG_STR, handler.getAuthorizationLevel() + ", my level = " + this.authorizationLevel + ", handler class: " + handler.getClass().getName());
		// Check if the worker handler (the object that should do all 'work' for the 'operation') is
		// an instance of the GenericError.java. If yes, then it is an indication of some kind of
		// problem. Log the message.
		if (handler instanceof GenericError) {
			GenericError gError = (GenericError) handler;
			LoggingFW.log(10000, LOG_STR, "Worker error message: " + gError.getMessage());
		}

		// Order matters: the level check comes first, then the allowHigherLevelOperations
		// override. A qualifying OAuth code then revokes access even after the override, and a
		// logged-in user holding one gets the error page.
		boolean userHasAccessToThisResource = doesUserHaveAccess(handler);

		// If the attribute allowHigherLevelOperations is set, we will allow the user to do
		// the operation even if the current authorization level is lower.
		if (request.getAttribute("allowHigherLevelOperations") != null) {
			userHasAccessToThisResource = true;
		}

		if (isOAuthCodePresent(request) && userHasAccessToThisResource) {
			userHasAccessToThisResource = false;
		}

		if (userHasAccessToThisResource == false && authorizationLevel == AL_NOT_LOGGED_IN) {
			// Check for OAuth support and active status
			boolean processOAuth = (request.getParameter("skoa") == null);
			// If the system is tuned to support opening up the program for every user's attempt to 'bypass' SSO, then do that.
			boolean openSkipping = System.getProperty("allow.bypassing.sso.from.every.host", "false").equalsIgnoreCase("true");

			// skipSSO=1 only takes effect from a trusted host, or from any host when the system
			// property allows it.
			if (request.getParameter("skipSSO") != null && request.getParameter("skipSSO").equals("1") && (openSkipping || HostUtil.isTrustedHost(request.getRemoteAddr()))) {
				// In case the request is from a trusted host, no need to proceed further.
				LoggingFW.log(10000, OAUTH_LOG_STR, "Skipping OAuth");
				processOAuth = false;
			}

			if (processOAuth == true && PrePostSettings.getInstance().isOAuthEnabled()) {
				try {
					// Let's give OAuth a shot. In order for OAuth to work the user needs to send a code. That 'code'
					// MUST be sent in 'code' request parameter
					LoggingFW.log(10000, OAUTH_LOG_STR, "AdminWorker checking if redirection is needed");
					// A non-null URL ends the request with a redirect. Any failure is logged and
					// treated like no redirect.
					String redirectTo = getRedirectionUrlFromOAuth(request, "");
					if (redirectTo != null) {
						LoggingFW.log(10000, OAUTH_LOG_STR, "Redirecting to " + redirectTo);
						response.sendRedirect(redirectTo);
						return;
					}
				}
				catch (Throwable t) {
					LoggingFW.log(40000, this, "Unable to invoke OAuth due to " + t.getClass().getName() + ". Error: " + t.getMessage());
				}

				// Without sv_OAuthUser the user falls back to the password form. Otherwise the
				// handler is replaced by "login", which then runs with no further access check.
				if (request.getSession().getAttribute("sv_OAuthUser") == null) {
					LoggingFW.log(10000, OAUTH_LOG_STR, "User information not found in session. Will prompt for password.");
					LoggingFW.log(30000, this, "Wanted to authorize with an AUTH server but session variable not found.");

					// The request has now been redirected and is coming back but still has no credentials. Hmm, prompt for userid password.
					promptForLogin(request, response, controllerPath);
					return;
				}
				handler = WorkerFactory.getInstance().createHandler(this, "login", request, response);
			}
			else {
				// No, OAuth is not enabled. So, just ask the user for userid & pwd.
				promptForLogin(request, response, controllerPath);
				return;
			}
		}
		else if (!userHasAccessToThisResource && this.authorizationLevel > AL_NOT_LOGGED_IN) {
			displayError("You are not authorized to access this resource.", request, response);
			return;
		}

		Connection dbConn = null;
		try {
			// If data source is set as JDBC/ODBC, get a database connection from the database connection
			// pool and set it in the worker handler. 'Finally' below ensures that this connection is
			// 'released back'.
			if (AppSettings.getInstance().usesRdbms() && !ServerProperties.getInstance().getBoolean("blockRDBMSToHandlers")) {
				dbConn = DbConnectionPool.getInstance().getConnection();
			}
			handler.setDbConnection(dbConn);
		}
		catch (SQLException ex) {
			// The handler still runs, just without a connection.
			handler.setDbConnection(null);
			LoggingFW.log(30000, this, "Unable to get a database connection. " + ex.getMessage());
		}

		// Ok, we now know the user is authorized to perform the operation, so let the worker handler
		// form the response
		try {
			// Session termination is checked only when handle() completes normally. Exceptions are
			// logged and not rethrown.
			handler.handle();
			SessionTerminatorManager.getInstance().terminateSessionIfNecessary(request);
		}
		catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		finally {
			// Release the database connection
			if (handler.getDbConnection() != null) {
				DbConnectionPool.getInstance().releaseConnection(dbConn);
			}
		}
	}

	private boolean isOAuthCodePresent(HttpServletRequest request) {
		// Stays off unless the property is set to something other than "false". A code parameter
		// longer than 10 characters then counts as present.
		if (System.getProperty("look.for.oauth.code.in.every.request", "false").equalsIgnoreCase("false")) {
			return false;
		}
		String code = request.getParameter("code");
		if (code != null && code.length() > 10) {	// Trying to hack here, 10 is a random number
			return true;
		}
		return false;
	}

	/**
	 * Sometime there is a need to overwrite the current operation with a different operation. Just grab
	 * the new operation and use it
	 *
	 * @param newOperation New operation to run
	 * @param request The request variables
	 * @param response The response string
	 */
	public void processRequest(String newOperation, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("overwriteOperator", newOperation);
		// Same key as ORIGINAL_OPERATOR. Both attributes are set before the normal flow runs
		// again.
		request.setAttribute("originalOperator", operation);
		processRequest(request, response);
	}


	private void promptForLogin(HttpServletRequest request, HttpServletResponse response, String controllerPath) {
		// Gather address for the next link, the link where the user will go after the login
		String queryString = request.getRequestURI();
		if (request.getQueryString() != null) {
			queryString += "?" + request.getQueryString();
		}

		// The session keeps the full URI and query for use after login. The request attribute
		// instead links the controller to the current operation, e.g. "admin?operation=report".
		request.getSession().setAttribute("nextLink", queryString);
		request.setAttribute("nextLink", controllerPath + "?operation=" + operation);
		// Only the exact value "false" hides the forgot-password link.
		if (ServerProperties.getInstance().getString("allowUsersToRetrieveLostPwd", "true").equals("false")) {
			request.setAttribute("hidePwdForgot", "true");
		}
		if (isClientFromMobileDevice(request)) {
			dispatchToJSP("/ipLogin.jsp", request, response);
		}
		else {
			dispatchToJSP("/Login.jsp", request, response);
		}
	}


	//====================================================================================

	public void setAuthorizationLevel(int level) {
		this.authorizationLevel = level;
	}

	public void setCurrentUserName(String currentUserName) {
		this.currentUserName = currentUserName;
	}

	public void setTfaState(TwoFactorAuthState tfaState) {
		this.tfaState = tfaState;
	}
}
