/*
 * Authenticates a user against an LDAP directory through JNDI. It binds with the given
 * credentials, searches below the base DN with the configured filter, and turns the matching
 * entry's attributes into an LdapUser. authenticate drives the flow: createInitialContext builds
 * the bind name with buildUserDn, normalizeBaseDn gives the search root, and buildFilter escapes
 * the uid into the filter. The attribute-name fields are shared by DN building, filtering and
 * attribute mapping, so configureAttributes must run before authenticate. Any NamingException,
 * including a failed bind, ends in a null result.
 */
package ldap;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import util.FileUtils;

public class LdapCommunication implements LdapAuthenticator{
    // Attribute names used to find the user in the directory; rdnAttribute
    // forms the bind DN together with the base DN.
    protected String uidAttribute = "uid"
                   , mailAttribute = "mail"
                   , passwordAttribute = "userPassword"
                   , givenNameAttribute = "givenName"
                   , displayNameAttribute = "displayName"
                   , userFilter = "(objectclass=inetorgperson)"
                   , rdnAttribute = "uid"
                   ;
    
	/**
	 * Picks one of three bind-name forms, and a non-empty domain wins. With domain "sales", uid
	 * "u1" gives "u1@sales". With only base "dc=x,dc=y" and rdnAttribute "uid", it gives
	 * "uid=u1,dc=x,dc=y". With neither, it gives just "uid=u1".
	 */
	private String buildUserDn(String uid, String domain, String baseDN) {
	    String retVal;
		if (domain != null && domain.length() > 0) {
			retVal = uid + "@" + domain;
		} else if (baseDN != null && !baseDN.isEmpty()){
		    // The system property allows leaving the base DN out of the bind DN.
		    if (System.getProperty("ignore.baseDN.for.userDN", "false").equalsIgnoreCase("true")) {
		        retVal = this.rdnAttribute + "=" + uid;        
		    } else {        		    	
		        retVal = this.rdnAttribute + "=" + uid + "," + baseDN;        
		    }            
		}else {
		    retVal = this.rdnAttribute + "=" + uid;        
		}		
		return retVal;
	}
	/**
	 * The bind happens while InitialLdapContext is constructed, so wrong credentials show up here
	 * as a NamingException.
	 */
	@SuppressWarnings("unchecked")
	private DirContext createInitialContext(String server, String uid, String domain, String password, String baseDN) throws NamingException {
		boolean gullible;
		Properties properties = new Properties();
		
		if (server.endsWith(":636")) {
			server = "ldaps://" + server;

			// Certificate checks are skipped only when ldap.gullible is set to true.
			gullible = System.getProperty("ldap.gullible", "false").equals("true") ? true : false;            
			// System.setProperty changes the whole JVM, so host name checking also stays off for
			// later connections made in this process.
			if(gullible) {
				properties.put("java.naming.ldap.factory.socket", TrustAllSocketFactory.class.getName());
				// Host name checking is switched off together with the certificate checks.
				System.setProperty ("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
			}            
		} else {
		    server = "ldap://" + server;
		}
    	// Computed even for an anonymous bind, but only put into the environment when uid is set.
    	String userDN = this.buildUserDn(uid, domain, baseDN);
		properties.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");		
		properties.put(Context.PROVIDER_URL, server);
		if(uid != null) {		    
			properties.put(Context.SECURITY_PRINCIPAL, userDN);
			properties.put(Context.SECURITY_AUTHENTICATION, "simple");
		} else { // for anonymous search
			properties.put(Context.SECURITY_AUTHENTICATION, "none");
			properties.put(Context.REFERRAL, "follow");
		}
        // AuthenticationException is a NamingException, so authenticate catches it and returns
        // null like any failed bind.
        if(password != null && !password.isEmpty()) {
            properties.put(Context.SECURITY_CREDENTIALS, password);
        } else if(uid != null) { // a bind without a password would be taken as anonymous
            throw new AuthenticationException("No password given for user: " + uid);
        }
        
        LoggingFW.log(10000, "LdapCommunication", "About to fetch initial context for user: " + uid);
        // The credentials key is left out of the logged environment unless show.pwd.4.ldap is
        // true, which replaces the skip set with null.
        if(LoggingFW.isDebugEnabled("LdapCommunication")) { // only write properties to log file on debugging
            Set skipOnEnvironmentDisplay = new HashSet();
            skipOnEnvironmentDisplay.add("java.naming.security.credentials");
            if (System.getProperty("show.pwd.4.ldap", "false").equals("true")) {
            	skipOnEnvironmentDisplay = null;
            }
            LoggingFW.log(10000, "LdapCommunication", "Environment for Authentication: \r\n" + FileUtils.formatProperties(properties, skipOnEnvironmentDisplay));
        }
        
        DirContext retVal = new InitialLdapContext(properties, null);        
        LoggingFW.log(10000, "LdapCommunication", "Initial context created: " + retVal.toString());
        return retVal;
	}	
	/**
	 * Null or empty becomes the empty name, which JNDI resolves to the context at the provider
	 * URL, so the search starts there.
	 */
	protected String normalizeBaseDn(String baseDN) {
	    String retVal;
	    if(baseDN == null || baseDN.isEmpty()) {
	        retVal = "";
	    } else {
	        retVal = baseDN;  
	    }		
        return retVal;
	}		
    /**
     * The first parameter is an attribute name, not a user id. For example,
     * configureAttributes("cn", "", null) matches results on cn, builds bind DNs like
     * "cn=u1,dc=x,dc=y" and restores the inetorgperson filter.
     */
    public void configureAttributes(String uid, String rdn, String filter) {
        this.uidAttribute = uid;
        
        if(rdn == null || rdn.isEmpty()) {
            this.rdnAttribute = uid;
        } else {
            this.rdnAttribute = rdn;  
        }    
        if(filter == null || filter.isEmpty()) {
            this.userFilter = "(objectclass=inetorgperson)";
        } else {
            this.userFilter = filter;  
        }    
        
    }
    /**
     * Puts the escaped uid in place of $UID, and the escaped uid plus "@" plus domain in place of
     * $EMAIL. With filter "(uid=$UID)" and uid "u1", the result is "(uid=u1)". The default filter
     * has no placeholder, so it matches every inetorgperson entry, and authenticate's uid check
     * picks the user. A null domain is joined as the text "null".
     */
    protected String buildFilter(String uid, String domain) {
        String modifiedFilter;
        
        if(userFilter == null) {
            return "";
        }
        
        String safeUid = escapeFilterValue(uid);
        modifiedFilter = FileUtils.replace(userFilter, "$UID", safeUid);
        modifiedFilter = FileUtils.replace(modifiedFilter, "$EMAIL", safeUid + "@" + domain);
        
        return modifiedFilter;
        
    }

    // Escapes characters that have a special meaning in LDAP search filters.
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Each special character becomes a backslash and two hex digits, so "a*(b" becomes
        // "a\2a\28b".
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
	
	/**
	 * 
	 * @param uid authentication user id
	 * @param password authentication password
	 * @param domain AD domain. If not empty, the login is performed as uid@domain. Otherwise, attempt to logon using a DN
	 * @param server IP address or HostName
	 * @param baseDN base DN used for the search and the bind DN
	 * @return the matching user, or null if none was found
	 */
	public LdapUser authenticate(String uid, String password, String domain, String server, String baseDN) {
		
		// Returns the first search entry whose uid attribute equals the requested uid, ignoring
		// case. A failed bind, a failed search or no match all return null.
		LoggingFW.log(10000,"LdapCommunication", "---------------  About to perform LDAP Auth. User: " + uid
			+ ", domain: " + domain
			+ ", host: " + server
			+ ", DN: " + baseDN
		);
		
		String searchString = normalizeBaseDn(baseDN);            
		
		try {
			
            DirContext context = createInitialContext(server, uid, domain, password, baseDN);
            
            SearchControls searchCtrls = new SearchControls();
            // Subtree scope covers the base entry and every level below it, so users in nested
            // units are found.
            searchCtrls.setSearchScope( SearchControls.SUBTREE_SCOPE );
    
            String filter = "(objectClass=*)";
            filter = "(" + this.uidAttribute + "=" + uid + ")";
            
            filter = buildFilter(uid, domain);
            
            LoggingFW.log(10000,"LdapCommunication", "About to search:  " + searchString + ", filter: " + filter);
            NamingEnumeration<SearchResult> values = context.search( searchString, filter, searchCtrls );
            while (values.hasMoreElements()) { // for each entry in the search
                
                SearchResult result = values.next();
    
                Attributes attribs = result.getAttributes();
                // A fresh LdapUser is made for each entry, so its email starts null and that
                // entry's first mail value becomes the primary address.
                LdapUser aNewUser = new LdapUser();
                
                if (attribs == null ) {
                    continue;
                }
                
                boolean foundTheDesiredUser = false;
                
                for ( NamingEnumeration ae = attribs.getAll(); ae.hasMoreElements(); ) {
                    Attribute attr = (Attribute) ae.next();
                    String attributeID = attr.getID();
                    
                    Object firstAttrValueObj = attr.get(0);
                    if (firstAttrValueObj == null) {
                        continue; // don't want to get a NullPointerException
                    }
                    
                    // --- Only string attributes are of interest
                    String firstAttrValue = "";
                    // An attribute whose first value is not a String, such as binary data, is
                    // skipped with all its values.
                    if (firstAttrValueObj instanceof String) {
                        firstAttrValue = (String) firstAttrValueObj;
                    } else {
                        continue;
                    }
    
                    if(attributeID.equalsIgnoreCase(this.mailAttribute)) {	
                        for ( NamingEnumeration vals = attr.getAll(); vals.hasMoreElements(); ) {
                            String email = vals.nextElement().toString();
    
                            // The first address becomes the email, the others are kept as proxy addresses.
                            if(aNewUser.email == null) {
                                aNewUser.email = email;
                            } else {
                            	aNewUser.addProxyAddress(email);
                            }                    
                        }
                    } else if(attributeID.equalsIgnoreCase(this.uidAttribute)) {
                        aNewUser.setUserId(firstAttrValue.toString());
                        // Compares with the unescaped uid passed in. A null uid never matches, so
                        // an anonymous call returns null.
                        if(aNewUser.getUserId().equalsIgnoreCase(uid)) {
                            foundTheDesiredUser = true;
                        }
                    } else if(attributeID.equalsIgnoreCase(this.displayNameAttribute)) {
                            aNewUser.setDisplayName(firstAttrValue.toString());
                    } else if(attributeID.equalsIgnoreCase(this.givenNameAttribute)) {  	
                        // The DN is recorded only while handling the givenName attribute, so an
                        // entry without it leaves the DN unset.
                        aNewUser.setDn(result.getNameInNamespace());
                    }
                  
                }           
                // --- Did we find our desired user? 
                if(foundTheDesiredUser) {
                    LoggingFW.log(10000,"LdapCommunication", "User found: " + aNewUser.userId + ", email: " + aNewUser.email);
                    context.close();
                    return aNewUser;
                }
            }
            context.close();
			
		} catch (NamingException e) {           
            LoggingFW.log(10000,"LdapCommunication", "Unable to validate user with LDAP. " + e.getMessage());
			LoggingFW.log(40000,this, "Unable to validate user with LDAP. " + e.getMessage());
		}
		
		LoggingFW.log(10000,"LdapCommunication", "No matching user found. UID: " + uid + ", baseDN: " + baseDN);
		return null;
	}
	
}
