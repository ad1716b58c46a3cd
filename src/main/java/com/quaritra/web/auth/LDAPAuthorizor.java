package com.quaritra.web.auth;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPAuthorizor {

	/**
	 * LDAP IP
	 */
	private static String SERVER_HOST = "10.55.201.80";
	/**
	 * LDAP port
	 */
	private static String SERVER_PORT = "636";

	/**
	 * The same table is reused by every authorize call. This is why authorize is synchronized.
	 */
	private Hashtable<String, String> env = new Hashtable<String, String>();

	public LDAPAuthorizor(String serverHost, String serverPort) {
		this.initial(serverHost, serverPort);
	}

	private void initial(String serverHost, String serverPort) {
		if (AuthorizeUtil.isNotBlank(serverHost)) {
			SERVER_HOST = serverHost;
		}
		if (AuthorizeUtil.isNotBlank(serverPort)) {
			SERVER_PORT = serverPort;
		}
		// LDAP context factory
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		// LDAP server URL
		env.put(Context.PROVIDER_URL, "ldaps://"
				+ SERVER_HOST + ":" + SERVER_PORT);
		// Simple bind sends the password itself, so the connection uses ldaps.
		env.put(Context.SECURITY_AUTHENTICATION, "simple");

	}

	/**
	 * Checks the credentials with a simple bind against the LDAP server.
	 * 
	 * @param username
	 * @param password
	 * @return true if the bind succeeded, false on failed authentication or a blank password
	 * @throws NamingException
	 */
	public synchronized boolean authorize(String username, String password)
			throws NamingException {
		// A null username makes Hashtable.put throw NullPointerException before any bind.
		DirContext ctx = null;
		try {
			// bind principal
			env.put(Context.SECURITY_PRINCIPAL, username);
			// bind password
			env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
			// a blank password is rejected rather than attempting an anonymous bind

			if (AuthorizeUtil.isBlank(env
					.get(Context.SECURITY_CREDENTIALS))) {
				return false;
			} else {
				ctx = new InitialDirContext(env);
			}

		} catch (NamingException e) {
			e.printStackTrace();
			// Wrong credentials give false. Other naming errors, such as an unreachable server,
			// are rethrown.
			if (e instanceof AuthenticationException) {
				return false;
			} else {
				throw e;
			}
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}
		// Reached only when the bind succeeded.
		return true;
	}
}
