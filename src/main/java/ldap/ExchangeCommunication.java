package ldap;

/**
 * Authenticates against Active Directory (Exchange): users are found by sAMAccountName or by
 * their user principal name, and bind as uid@domain (or cn=uid,baseDN without a domain).
 */
public class ExchangeCommunication extends LdapCommunication {

	public ExchangeCommunication() {
		uidAttribute = "sAMAccountName";
		rdnAttribute = "cn";
		mailAttribute = "mail";
		// Only Person entries of class User match, found by sAMAccountName or by
		// userPrincipalName.
		userFilter = "(&(objectCategory=Person)(objectClass=User)(|(sAMAccountName=$UID)(userPrincipalName=$EMAIL)))";
	}
}
