/*
 * Connects AuthorizeUtil to a servlet container as a login filter. init passes four init
 * parameters to initialAD and initialLDAP, and hands over the FilterConfig too, so AD settings can
 * also come from jcifs parameters. doFilter checks the username and password request parameters
 * and answers with either a text line or a 401 error. The request is never passed down the chain.
 * main runs the filter in embedded Jetty with sessions enabled.
 */
package com.quaritra.web.auth.example;

import java.io.IOException;
import java.util.EnumSet;

import javax.naming.NamingException;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.quaritra.web.auth.AuthorizeUtil;

/**
 * An example caller: a login filter that checks the request's username and
 * password with AuthorizeUtil. Its main serves it on localhost:8080/login,
 * set up for the hosts of stubs/.
 */
public class LoginExample implements Filter {

	/**
	 * A single instance is shared by all requests; init must configure it before any doFilter
	 * call.
	 */
	private final AuthorizeUtil authorizeUtil = new AuthorizeUtil();

	public void init(FilterConfig filterConfig) throws ServletException {
		authorizeUtil.initialAD(filterConfig.getInitParameter("defaultDomain"),
				filterConfig.getInitParameter("domainController"), filterConfig);
		authorizeUtil.initialLDAP(filterConfig.getInitParameter("ldapHost"),
				filterConfig.getInitParameter("ldapPort"));
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String username = request.getParameter("username");
		HttpServletResponse resp = (HttpServletResponse) response;
		try {
			// Missing parameters arrive as null and are passed straight to authorize.
			if (authorizeUtil.authorize(request, response, username, request.getParameter("password"))) {
				resp.getWriter().println("authorized " + username + ", session userName "
						+ ((HttpServletRequest) request).getSession().getAttribute("userName"));
			} else {
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		} catch (NamingException e) {
			// The checked NamingException is wrapped because doFilter may only throw IOException
			// or ServletException.
			throw new ServletException(e);
		}
	}

	public void destroy() {
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(8080);
		// The SESSIONS option gives requests an HttpSession, which the AD path needs for writing
		// userName.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		FilterHolder filter = context.addFilter(LoginExample.class, "/login",
				EnumSet.of(DispatcherType.REQUEST));
		// These keys must match the getInitParameter names read in init, or the settings arrive as
		// null.
		filter.setInitParameter("defaultDomain", "EXAMPLE");
		filter.setInitParameter("domainController", "127.0.0.1");
		filter.setInitParameter("ldapHost", "127.0.0.1");
		filter.setInitParameter("ldapPort", "10636");
		server.setHandler(context);
		server.start();
		server.join();
	}
}
