/*
 * Base for the SSO portal handlers. Pages are built from templates under themes/rsl/ with no theme
 * name. loadTemplateSet joins the header, content and footer templates in that order for the given
 * session and language, and subclasses fill in the placeholders.
 */
package com.pelvora.pelvora4.wa.server.customer.rsl;

import com.pelvora.pelvora4.wa.server.AbstractSQLEngine;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;

import java.util.Properties;

import javax.servlet.http.HttpSession;

public abstract class SsoAbstractHandler extends BaseUserHandler {

	private static final long serialVersionUID = 1L;
	
	public static final String HEADER_TEMPLATE = "user_header.html";
	public static final String CONTENT_TEMPLATE = "user_content.html";
	public static final String FOOTER_TEMPLATE = "user_footer.html";
	
	public SsoAbstractHandler(String rpc_path, Properties p, AbstractSQLEngine db) {
		super(rpc_path, p, db);
	}
	
	@Override
	public String getThemeName() {
		return null;
	}

	@Override
	public String getRoot() {
		return "themes/rsl/";
	}

	/**
	 * The template names come from this class's constants, so a subclass that hides
	 * HEADER_TEMPLATE must override this method to use its own.
	 */
	protected String loadTemplateSet(HttpSession session, String language) {
		String t = loadTemplate(session, HEADER_TEMPLATE, language);
		t += loadTemplate(session, CONTENT_TEMPLATE, language);
		t += loadTemplate(session, FOOTER_TEMPLATE, language);
		return t;
	}


}
