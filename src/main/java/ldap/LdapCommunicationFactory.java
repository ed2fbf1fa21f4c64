/*
 * Hands out LdapAuthenticator implementations by server type through one lazily created shared
 * instance, reached only through getInstance.
 */
package ldap;

public class LdapCommunicationFactory {
	public enum ServerType{ltExchange, ltZimbra, ltApacheDS, ltOpenLdap, ltGeneric};
	
	private static LdapCommunicationFactory instance = null;

	private LdapCommunicationFactory() {};

	public static LdapCommunicationFactory getInstance() {
		if(instance == null) {			
			instance = new LdapCommunicationFactory();
		}
		return instance;
	}
	
	/**
	 * A null type gets ExchangeCommunication. ltGeneric gets the base LdapCommunication with its
	 * inetorgperson defaults.
	 */
	public LdapAuthenticator createCommunication(ServerType theType) {
		
		if(theType == null || theType == ServerType.ltExchange) {
			return new ExchangeCommunication();
		} else if(theType == ServerType.ltZimbra) {
			return new ZimbraCommunication();
		} else if(theType == ServerType.ltApacheDS) {
	         return new ApacheDsCommunication();
		} else if(theType == ServerType.ltOpenLdap) {
			return new OpenLdapCommunication();
		} else if(theType == ServerType.ltGeneric) {
			return new LdapCommunication();
		}
		
		// --- Return Exchange by Default
		return new ExchangeCommunication();
	}
	
}
