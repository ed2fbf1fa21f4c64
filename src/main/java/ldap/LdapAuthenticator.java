package ldap;

/**
 * Common contract for every server-specific variant that LdapCommunicationFactory returns.
 */
public interface LdapAuthenticator {
	
	/**
	 * Performs authentication and returns an LdapUser object 
	 * @param uid
	 * @param password
	 * @param domain
	 * @param server
	 * @return null if authentication fails, an LdapUser object if it succeeds
	 */
    public LdapUser authenticate(String uid, String password, String domain, String server, String baseDN);

}
