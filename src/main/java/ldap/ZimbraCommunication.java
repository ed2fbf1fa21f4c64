package ldap;

/**
 * Authenticates against the OpenLDAP directory of a Zimbra server, whose users are zimbraAccount
 * entries named by uid.
 */
public class ZimbraCommunication extends LdapCommunication {

	public ZimbraCommunication() {
		// Only the filter is set here; the other attributes stay as LdapCommunication sets them.
		userFilter = "(&(objectClass=zimbraAccount)(uid=$UID))";
	}
}
