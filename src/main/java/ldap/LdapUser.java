/*
 * Carries the directory attributes that authenticate copies from one search entry: user id,
 * display name, DN, one email and a set of further proxy addresses. The fields are
 * package-visible, and LdapCommunication reads email and userId directly. getPrimaryEmail prefers
 * email and otherwise falls back to a proxy address.
 */
package ldap;

import java.util.HashSet;
import java.util.Vector;

import common.StringUtil;

public class LdapUser {
	
	String email, displayName, userId;
	Vector<String> groups = new Vector<String>();
	Vector<String> members = new Vector<String>();
	String dn;
	
	/**
	 * Duplicate addresses collapse, and HashSet order is unspecified, so the proxy that
	 * getPrimaryEmail falls back to is not predictable.
	 */
	HashSet<String> proxyAddresses = new HashSet<String>();
	
	public LdapUser() {};
	
	public void addMember(String member) {
		members.add(member);
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getPrimaryEmail() {
		if(StringUtil.isNotEmpty(email)) {
			return email;
		}
		Object [] pAdd = getProxyAddresses();
		// Falls back to the first proxy address that passes the check.
		for (Object oneProxy : pAdd) {
			if(null==oneProxy) {
				continue;
			}
			if(StringUtil.isNotEmpty(oneProxy.toString())) {
				return oneProxy.toString();
			}
		}
		
		return null;
	}
	public String getEmail()
	{
		return email;
	}
	public Object [] getProxyAddresses()
	{
		return proxyAddresses.toArray();
	}
	public String getUserId() {
		return userId;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setDn(String dn) {
		this.dn = dn;
	}
	
	public void setEmail(String mail) {
		this.email = mail;
	}
	
	public void addProxyAddress(String proxyAddress)
	{
		proxyAddresses.add(proxyAddress);
	}
	public void setUserId(String userID) {
		this.userId = userID;
	}
	
	public String toString()
	{
		return userId;
	}

}
