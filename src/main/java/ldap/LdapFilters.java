/*
 * Holds preset LDAP search filter strings as private fields, for groups, persons, organizational
 * units and several person object-class combinations.
 */
package ldap;

public class LdapFilters {	    
	private String 
	      groupFilter = "(&(objectCategory=Group)(objectClass=group))"
	    , personFilter = "(&(objectCategory=Person)(objectClass=User))"
	    , ouFilter = "(ou=*)"
	    , organizationalPersonFilter = "(&(objectClass=Person)(objectClass=organizationalPerson))"
	    , customRecipientFilter = "(&(objectClass=Person)(objectClass=custom-recipient))"
	    , groupOfNamesFilter = "(&(objectClass=Person)(objectClass=groupOfNames))"
	    ;
}
