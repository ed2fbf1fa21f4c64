/*
 * Reuses LdapCommunication unchanged; the factory returns it for the ltApacheDS type.
 */
package ldap;

public class ApacheDsCommunication extends LdapCommunication {
}
