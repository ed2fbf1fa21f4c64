package com.velronia.sradef.handler;

import javax.servlet.http.HttpSession;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.SingleLoginEnforcer;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import config.AppSettings;
import config.ServerProperties;
import ldap.LdapAuthenticator;
import ldap.LdapCommunicationFactory;
import ldap.LdapUser;
import util.ClientAddress;

/**
 * The login operation: checks the user name (uid) and password (pwd) posted by the login page
 * against the LDAP server of the properties (ldapServer, ldapBaseDN, ldapDomain, ldapType), or takes the user an OAuth
 * sign-in left in the session. The user gets the level ldapAuthLevel and goes on to the page first
 * asked for.
 */
public class Login extends WorkerHandler {

	@Override
	public boolean handle() throws Exception {
		HttpSession session = request.getSession();
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("pwd");
		Object oAuthUser = session.getAttribute("sv_OAuthUser");

		// An OAuth user left in the session logs in without a password, but only when no uid was
		// posted.
		if (uid == null && oAuthUser != null) {
			return logIn(session, oAuthUser.toString());
		}
		// A blank user name or an empty password is rejected here and never sent to LDAP.
		if (uid == null || uid.trim().isEmpty() || pwd == null || pwd.isEmpty()) {
			return showLogin("Please enter your user name and password.");
		}

		ServerProperties props = ServerProperties.getInstance();
		// ldapType must name a ServerType constant (default ltGeneric). Any other value makes
		// valueOf throw.
		LdapAuthenticator auth = LdapCommunicationFactory.getInstance().createCommunication(LdapCommunicationFactory.ServerType.valueOf(props.getString("ldapType", "ltGeneric")));
		String domain = props.getValue("ldapDomain");
		// The uid is trimmed and the password is not. An empty ldapDomain is passed as null.
		LdapUser user = auth.authenticate(uid.trim(), pwd, domain.isEmpty() ? null : domain, props.getValue("ldapServer"), props.getValue("ldapBaseDN"));
		if (user == null) {
			LoggingFW.log(30000, this, "Failed login for " + uid + " from " + ClientAddress.getAddress(request));
			return showLogin("Invalid user name or password.");
		}
		return logIn(session, user.getUserId());
	}

	private boolean logIn(HttpSession session, String userName) throws Exception {
		worker.setCurrentUserName(userName);
		worker.setAuthorizationLevel(ServerProperties.getInstance().getInt("ldapAuthLevel", 1));
		// The session is registered before the user name and address are recorded against its id.
		SingleLoginEnforcer.getInstance().registerSession(session);
		SingleLoginEnforcer.getInstance().setUserName(session.getId(), userName, ClientAddress.getAddress(request));
		LoggingFW.log(20000, this, userName + " logged in from " + ClientAddress.getAddress(request));

		// The saved target is used once and then removed. Without one, the user goes to the
		// controller path.
		Object next = session.getAttribute("nextLink");
		session.removeAttribute("nextLink");
		response.sendRedirect(next != null ? next.toString() : "/" + AppSettings.getInstance().getControllerPath());
		return true;
	}

	private boolean showLogin(String error) {
		request.setAttribute("loginError", error);
		dispatchToJsp("/Login.jsp");
		return false;
	}
}
