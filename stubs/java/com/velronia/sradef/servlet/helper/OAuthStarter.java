package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Stand-in for the OAuth (single sign-on) starter, which is not part of this project. No identity
 * provider is configured, so it never redirects: AdminWorker then asks for the user name and password.
 */
public class OAuthStarter {
	public String startOAuth(HttpServletRequest request, String nextUrl) {
		LoggingFW.log(20000, this, "OAuth stand-in: no identity provider; falling back to the login page");
		return null;
	}
}
