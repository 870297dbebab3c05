/*
 * Sends every request to /webadmin without rendering anything, while giving the base handler the
 * theme name "webadmin" and a null root; the constructor only passes its arguments up.
 */
package com.pelvora.pelvora4.wa.server.customer;

import com.pelvora.pelvora4.wa.server.AbstractSQLEngine;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectUserHandler extends BaseUserHandler {  

	private static final long	serialVersionUID	= 1L;
	
	private static final String THEME_NAME = "webadmin";

	public RedirectUserHandler(String rpc_path, Properties p, AbstractSQLEngine db) {
		super(rpc_path, p, db);
	}

	
	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Redirect only: no session, template or database state is read or changed here.
		resp.sendRedirect("/webadmin");
	}

	@Override
	public String getThemeName() {
		return THEME_NAME;
	}

	@Override
	public String getRoot() {
		return null;
	}
	
}
