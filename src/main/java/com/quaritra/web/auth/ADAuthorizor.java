/*
 * Checks a user name and password by opening an SMB logon to a domain controller through jCIFS,
 * and on success records the user in the HTTP session. Construction sets jCIFS Config properties
 * through static calls, so they apply JVM-wide, then resolves the domain and controller. authorize
 * delegates to negotiate, which builds NTLM credentials, logs on and stores them under
 * "NtlmHttpAuth"; authorize then stores the authenticated name under "userName".
 */
package com.quaritra.web.auth;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.Config;
import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbSession;
import jcifs.util.Hexdump;
import jcifs.util.LogStream;

/**
 * Authenticates a user name and password against an Active Directory domain
 * controller through an SMB logon, and stores the authenticated user in the
 * HTTP session.
 */
public class ADAuthorizor {

	/**
	 * Shared by every instance; Config.store writes the effective properties here when the log
	 * level is above 2.
	 */
	private static LogStream log = LogStream.getInstance();

	/**
	 * Fallbacks, kept only when both the constructor argument and the matching jCIFS property are
	 * blank.
	 */
	private String defaultDomain = "10.189.128.250";
	private String domainController = "10.212.136.36";

	public ADAuthorizor(String defaultDomain, String domainController) throws ServletException {
		this.initial(defaultDomain, domainController);
	}

	public ADAuthorizor(String defaultDomain, String domainController, FilterConfig filterConfig)
			throws ServletException {
		this.initial(defaultDomain, domainController, filterConfig);
	}

	private void initial(String defaultDomain, String domainController) throws ServletException {
		this.initial(defaultDomain, domainController, null);
	}

	private void initial(String defaultDomain, String domainController, FilterConfig filterConfig)
			throws ServletException {

		// The fixed defaults are set before the filter parameters, so an init parameter of the
		// same name overrides them.
		Config.setProperty("jcifs.smb.client.soTimeout", "1800000");
		Config.setProperty("jcifs.netbios.cachePolicy", "1200");
		Config.setProperty("jcifs.smb.lmCompatibility", "3");
		Config.setProperty("jcifs.smb.client.useExtendedSecurity", "true");

		/*
		 * Apply jCIFS filter parameters as properties
		 */
		if (filterConfig != null) {
			// Only init parameters whose names start with "jcifs." are copied into Config; all
			// others are ignored.
			Enumeration e = filterConfig.getInitParameterNames();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				if (name.startsWith("jcifs.")) {
					Config.setProperty(name, filterConfig.getInitParameter(name));
				}
			}
		}

		// Resolution order, for example: an argument of "CORP" wins; an argument of "  " falls
		// back to jcifs.smb.client.domain; if that is blank too, the field keeps its initial
		// value.
		if (AuthorizeUtil.isNotBlank(defaultDomain)) {
			this.defaultDomain = defaultDomain;
		} else if (AuthorizeUtil.isNotBlank(Config
				.getProperty("jcifs.smb.client.domain"))) {
			this.defaultDomain = Config
					.getProperty("jcifs.smb.client.domain");
		}
		if (AuthorizeUtil.isNotBlank(domainController)) {
			this.domainController = domainController;
		} else if (AuthorizeUtil.isNotBlank(Config
				.getProperty("jcifs.http.domainController"))) {
			this.domainController = Config
					.getProperty("jcifs.http.domainController");
		}

		if (this.domainController == null) {
			this.domainController = this.defaultDomain;
		}

		int level;
		// -1 marks an absent property, so the global log level changes only when
		// jcifs.util.loglevel is set.
		if ((level = Config.getInt("jcifs.util.loglevel", -1)) != -1) {
			LogStream.setLevel(level);
		}
		if (LogStream.level > 2) {
			try {
				// A failure to write the property dump is ignored, so logging problems never stop
				// construction.
				Config.store(log, "JCIFS PROPERTIES");
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Casts the request and response to their HTTP types. It returns false when negotiate yields
	 * null, which happens for a blank user or a rejected logon. Otherwise it stores the
	 * credential's name in the session, creating one if needed.
	 */
	public boolean authorize(ServletRequest request, ServletResponse response, String username,
                             String password) throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		NtlmPasswordAuthentication ntlm;
		if ((ntlm = this.negotiate(req, resp, false, username, password)) == null) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>ntlm=" + ntlm);
			return false;
		}

		String userName = ntlm.getName();
		HttpSession session = req.getSession();
		session.setAttribute("userName", userName);
		return true;
	}

	/**
	 * Returns null for a blank user or an SmbAuthException. Any other exception from address
	 * lookup or logon propagates to the caller.
	 */
	private NtlmPasswordAuthentication negotiate(HttpServletRequest req,
                                                 HttpServletResponse resp, boolean skipAuthentication, String user, String password)
            throws IOException, ServletException {
		// a blank user name would log on anonymously
		if (AuthorizeUtil.isBlank(user)) {
			return null;
		}
		NtlmPasswordAuthentication ntlm = new NtlmPasswordAuthentication(
				defaultDomain, user, password);
		// The controller address is resolved on every call, so a lookup failure surfaces as an
		// exception from authorize.
		UniAddress dc = UniAddress.getByName(this.domainController, true);
		try {
			SmbSession.logon(dc, ntlm);

			if (LogStream.level > 2) {
				System.out.println("NtlmHttpFilter: " + ntlm
						+ " successfully authenticated against " + dc);
			}
		} catch (SmbAuthException sae) {
			if (LogStream.level > 1) {
				System.out.println("NtlmHttpFilter: " + ntlm.getName() + ": 0x"
						+ Hexdump.toHexString(sae.getNtStatus(), 8) + ": "
						+ sae);
			}
			// On NT_STATUS_ACCESS_VIOLATION, any previously stored credentials are removed.
			// getSession(false) is used so no session is created just to clear them.
			if (sae.getNtStatus() == SmbException.NT_STATUS_ACCESS_VIOLATION) {
				HttpSession ssn = req.getSession(false);
				if (ssn != null) {
					ssn.removeAttribute("NtlmHttpAuth");
				}
			}
			return null;
		}
		// Credentials are stored only after a successful logon, creating a session if none exists.
		req.getSession().setAttribute("NtlmHttpAuth", ntlm);
		return ntlm;
	}

}
