/*
 * Holds one AD and one LDAP authorizer and checks credentials against AD first, trying LDAP only
 * when AD returns false. initialAD and initialLDAP must run before the matching checks, or those
 * checks throw NullPointerException. Checked exceptions are printed and rethrown unchanged, and
 * the blank-string helpers are shared with both authorizers.
 */
package com.quaritra.web.auth;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class AuthorizeUtil {
	
	private ADAuthorizor adAuthorizor;
	private LDAPAuthorizor ldapAuthorizor;
	
	public void initialAD(String defaultDomain, String domainController, FilterConfig filterConfig) throws ServletException{
		adAuthorizor = new ADAuthorizor(defaultDomain, domainController, filterConfig);
	}
	
	public void initialLDAP(String serverHost, String serverPort){
		ldapAuthorizor = new LDAPAuthorizor(serverHost, serverPort);
	}
	
	/**
	 * An exception from the AD check propagates and skips LDAP. The fallback is reached only on a
	 * plain false, and it then needs initialLDAP to have been called.
	 */
	public boolean authorize(ServletRequest request,
			ServletResponse response,String username,
			String password) throws NamingException,
			IOException, ServletException{
		try{
			if(this.authorizeByAd(request, response, username, password)){
				return true;
			}
			return this.authorizedByLdap(username, password);
			
		}catch(IOException e){
			e.printStackTrace();
			throw e;
		}catch(ServletException e){
			e.printStackTrace();
			throw e;
		}catch(NamingException e){
			e.printStackTrace();
			throw e;
		}
	}
	
	public boolean authorizeByAd(ServletRequest request,
			ServletResponse response,String username,
			String password) throws IOException, ServletException {
		if (adAuthorizor == null) {
			throw new NullPointerException(
					"AdAuthorizor is not initialized, please call #initialAD() first!");
		}
		
		try {
			return adAuthorizor.authorize(request, response, username, password);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (ServletException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public boolean authorizedByLdap(String username, String password) throws NamingException{
		if (ldapAuthorizor == null) {
			throw new NullPointerException(
					"LdapAuthorizor is not initialized, please call #initialLDAP() first!");
		}
		try {
			return this.ldapAuthorizor.authorize(username, password);
		}catch (NamingException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * null, "" and "   " count as blank, while " a " does not, because whitespace is trimmed
	 * before the length check.
	 */
	static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
	
	static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
