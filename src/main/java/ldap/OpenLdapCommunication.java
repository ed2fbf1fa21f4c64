package ldap;

/**
 * Authenticates against OpenLDAP, whose users are inetOrgPerson entries named by uid.
 */
public class OpenLdapCommunication extends LdapCommunication {

	public OpenLdapCommunication() {
		// Only the filter is set here; the other attributes stay as LdapCommunication sets them.
		userFilter = "(&(objectClass=inetOrgPerson)(uid=$UID))";
	}
}
