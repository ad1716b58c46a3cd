/*
 * Tests AuthorizeUtil against live local hosts, not mocks. Each test builds its own instance,
 * configures it with initialAD and/or initialLDAP, and calls an authorize method with Spring mock
 * requests. It then checks both the boolean result and the session attribute userName. The request
 * and response fields start fresh for every test, because JUnit creates a new test instance per
 * method.
 */
package com.quaritra.web.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Runs against the hosts that stubs/start-hosts.sh starts on 127.0.0.1: Samba
 * with the user alice, and the LDAP server loaded from stubs/users.ldif.
 */
public class AuthorizeUtilTest {

	private static final String SAMBA_USER = "alice";
	private static final String SAMBA_PASSWORD = "alice-secret";
	private static final String LDAP_DN = "uid=bob,dc=example,dc=com";
	private static final String LDAP_PASSWORD = "bob-secret";

	private final MockHttpServletRequest request = new MockHttpServletRequest();
	private final MockHttpServletResponse response = new MockHttpServletResponse();

	/**
	 * Shared setup for the positive tests: AD gets an explicit domain and controller with no
	 * filter config, and LDAP uses port 10636 on the same loopback host.
	 */
	private static AuthorizeUtil hosts() throws Exception {
		AuthorizeUtil util = new AuthorizeUtil();
		util.initialAD("EXAMPLE", "127.0.0.1", null);
		util.initialLDAP("127.0.0.1", "10636");
		return util;
	}

	@Test
	public void adLogonStoresTheUserInTheSession() throws Exception {
		AuthorizeUtil util = hosts();
		assertTrue(util.authorizeByAd(request, response, SAMBA_USER, SAMBA_PASSWORD));
		// The expected value shows that the AD path stores the name as domain, backslash, user.
		assertEquals("EXAMPLE\\alice", request.getSession().getAttribute("userName"));

		// A new request is needed so that the session checked here is not the one the successful
		// logon above already filled.
		MockHttpServletRequest wrong = new MockHttpServletRequest();
		assertFalse(util.authorizeByAd(wrong, response, SAMBA_USER, "not-" + SAMBA_PASSWORD));
		assertNull(wrong.getSession().getAttribute("userName"));
		// no anonymous logon
		assertFalse(util.authorizeByAd(wrong, response, "", SAMBA_PASSWORD));
		assertNull(wrong.getSession().getAttribute("userName"));
	}

	@Test
	public void adSettingsComeFromTheFilterInitParameters() throws Exception {
		MockFilterConfig filterConfig = new MockFilterConfig();
		filterConfig.addInitParameter("jcifs.smb.client.domain", "EXAMPLE");
		filterConfig.addInitParameter("jcifs.http.domainController", "127.0.0.1");
		AuthorizeUtil util = new AuthorizeUtil();
		// Both explicit arguments are null, so the domain and controller can only come from the
		// jcifs init parameters added above.
		util.initialAD(null, null, filterConfig);
		assertTrue(util.authorizeByAd(request, response, SAMBA_USER, SAMBA_PASSWORD));
		assertEquals("EXAMPLE\\alice", request.getSession().getAttribute("userName"));
	}

	@Test
	public void ldapBindChecksThePassword() throws Exception {
		AuthorizeUtil util = hosts();
		assertTrue(util.authorizedByLdap(LDAP_DN, LDAP_PASSWORD));
		assertFalse(util.authorizedByLdap(LDAP_DN, "not-" + LDAP_PASSWORD));
		// A blank password must also fail, so a bind without a real credential never counts as a
		// success.
		assertFalse(util.authorizedByLdap(LDAP_DN, " "));
	}

	@Test
	public void authorizeTriesAdThenLdap() throws Exception {
		AuthorizeUtil util = hosts();
		assertTrue(util.authorize(request, response, SAMBA_USER, SAMBA_PASSWORD));
		assertEquals("EXAMPLE\\alice", request.getSession().getAttribute("userName"));

		MockHttpServletRequest byLdap = new MockHttpServletRequest();
		assertTrue(util.authorize(byLdap, response, LDAP_DN, LDAP_PASSWORD));
		// LDAP success leaves userName unset, which is how the test tells the two paths apart.
		assertNull(byLdap.getSession().getAttribute("userName"));

		// An unknown DN fails on both paths, and authorize reports this as false rather than
		// throwing.
		assertFalse(util.authorize(new MockHttpServletRequest(), response,
				"uid=nobody,dc=example,dc=com", LDAP_PASSWORD));
	}

	@Test
	public void callsBeforeInitializationTellWhichInitialMethodToCall() throws Exception {
		// The instance is deliberately left unconfigured, so that each path hits its missing-setup
		// check.
		AuthorizeUtil util = new AuthorizeUtil();
		try {
			util.authorizeByAd(request, response, SAMBA_USER, SAMBA_PASSWORD);
			fail("authorizeByAd ran before initialAD");
		} catch (NullPointerException e) {
			// The exception message is expected to name the initialisation method the caller
			// skipped.
			assertTrue(e.getMessage().contains("#initialAD()"));
		}
		try {
			util.authorizedByLdap(LDAP_DN, LDAP_PASSWORD);
			fail("authorizedByLdap ran before initialLDAP");
		} catch (NullPointerException e) {
			assertTrue(e.getMessage().contains("#initialLDAP()"));
		}
	}

	@Test(expected = IOException.class)
	public void authorizeThrowsWhenNoDomainControllerAnswers() throws Exception {
		AuthorizeUtil util = new AuthorizeUtil();
		util.initialAD("EXAMPLE", "127.0.0.2", null);
		util.initialLDAP("127.0.0.1", "10636");
		util.authorize(request, response, SAMBA_USER, SAMBA_PASSWORD);
	}
}
