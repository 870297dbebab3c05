/*
 * Servlet front for the SSO customer portal: init builds one login and one logout handler from the
 * shared "properties" context attribute, and service routes each request by its last path segment,
 * passed through changeFileExtension with an empty extension. Logout requests skip the
 * authentication check, and every other request needs a remote user or is redirected to /login.
 */
package com.pelvora.pelvora4.wa.server.customer;

import com.pelvora.pelvora4.wa.server.PelvoraServlet;
import com.pelvora.pelvora4.wa.server.customer.rsl.SsoLoginHandler;
import com.pelvora.pelvora4.wa.server.customer.rsl.SsoLogoutHandler;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SsoLoginServlet class provides RSL Sso customer login portal part
 */
public class SsoLoginServlet extends PelvoraServlet {

	private static final long serialVersionUID = 1L;
	private SsoLoginHandler loginHandler;
	private SsoLogoutHandler logoutHandler;

	@Override
	public void init() throws ServletException {
		super.init();
		Properties p = (Properties) getServletContext().getAttribute("properties");
		loginHandler = new SsoLoginHandler(getRpcPath(), p);
		logoutHandler = new SsoLogoutHandler(getRpcPath(), p);
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Only the last segment of the URI is compared, so the directory part of the request path
		// does not affect routing.
		String path = changeFileExtension(extractLastPath(req.getRequestURI()), "");
		if ("logout".equals(path)) {
			logoutHandler.service(req, resp);
			return;
		}

		if (req.getRemoteUser() == null) {
			resp.sendRedirect("/login");
			return;
		}

		loginHandler.service(req, resp);
	}
	
}
