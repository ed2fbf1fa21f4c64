package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * All input submitted to the server is filtered for HTML tags (
 * to avoid XSS attack ) by this class
 */
public class FilteredHttpRequest extends HttpServletRequestWrapper
{
	/**
	 * Parameter reads get < and > encoded as &lt; and &gt;, except for names exempted in
	 * noNeedToModify.
	 */
	public FilteredHttpRequest(HttpServletRequest request)
	{
		super(request);
	}


	//-----------------------------------------------------------------------


	@Override
	public String getParameter(String paramName)
	{
		String value = super.getParameter(paramName);

		// Exempt names return the raw value, null included.
		if (noNeedToModify(paramName)) {
			return value;
		}

		return sanitize(value);
	}


	@Override
	public String[] getParameterValues(String paramName)
	{
		String values[] = super.getParameterValues(paramName);

		// An absent parameter returns null without further work.
		if (values == null || noNeedToModify(paramName)) {
			return values;
		}

		for (int index = 0; index < values.length; ++ index)
		{
			values[ index ] = sanitize(values[ index ]);
		}
		return values;
	}
	

	//======================================================================================

	
	private boolean noNeedToModify(String paramName) {
		// Password-like parameters and a few others are passed through untouched
		if (
				paramName.equalsIgnoreCase("pwd") || 
				paramName.equalsIgnoreCase("password") || 
				paramName.equalsIgnoreCase("existingPwd") || 
				paramName.equalsIgnoreCase("newPwd") || 
				paramName.equalsIgnoreCase("newPwd2") || 
				paramName.equalsIgnoreCase("extPwd") || 
				paramName.equalsIgnoreCase("newPwd") || 
				paramName.equalsIgnoreCase("newPwdC") || 
				paramName.equalsIgnoreCase("dbPWD") |
				paramName.equalsIgnoreCase("encpass") |
				paramName.equalsIgnoreCase("adminPassword") |
				paramName.equalsIgnoreCase("smtpPassword") |
				paramName.equalsIgnoreCase("password1") |
				paramName.equalsIgnoreCase("password2") |
				paramName.equalsIgnoreCase("pwd1") |
				paramName.equalsIgnoreCase("pwd2") |
				paramName.equals("actualBodyText") |
				paramName.startsWith("nfr_")
				
			) {
			// Names are compared case-insensitively, except actualBodyText and the nfr_ prefix,
			// which are case-sensitive.
			return true;
		}
		return false;
	}
	
	
	public boolean sanitationRequired(String input)	{
		if (input == null) {
			return false;
		}

		// Only '<' triggers encoding. A value with '>' alone, such as "a>b", is returned
		// unchanged.
		int start = input.indexOf('<');
		if (start == -1) {
			return false;
		}

		return true;
	}

	public String sanitize(String input)
	{
		if (input == null)
		{
			return null;
		}

		if (sanitationRequired(input) == false) {
			return input;
		}

		// Example: "<b>x</b>" becomes "&lt;b&gt;x&lt;/b&gt;". Ampersands and quotes are left as
		// they are.
		StringBuffer result = new StringBuffer(input.length() + 20);

		char[] inputChars = input.toCharArray();
		for (int i = 0; i < inputChars.length; i++)
		{
			switch (inputChars[ i ])
			{
				case '<':
				result.append("&lt;");
				break;

				case '>':
				result.append("&gt;");
				break;

				default:
				result.append(inputChars[ i ]);
				break;
			} // END switch
		}
		// Every encoded value is logged together with its original text.
		LoggingFW.log(30000, this,
				"HTML tags have been encoded to prevent XSS attack. Original: " + input + ", Modified: " + result.toString());
		return result.toString();
	}

}
