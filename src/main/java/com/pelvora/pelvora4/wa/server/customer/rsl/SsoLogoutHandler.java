/*
 * Logs the customer off and renders the logout page. service sends a logoff command to the remote
 * auth service for the session's customer. It then builds the page from a header for logged-out
 * users plus the shared content and footer, and finally clears the customer from the session.
 */
package com.pelvora.pelvora4.wa.server.customer.rsl;

import com.pelvora.pelvora4.wa.types.LoggedUser;

import gnu.cajo.invoke.Remote;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SsoLogoutHandler extends SsoAbstractHandler {
	
	private static final long serialVersionUID = 1L;

	public static final String LOGOUT_TEMPLATE = "customer_logout.html";
	/**
	 * Hides the parent's header name; it only takes effect through the loadTemplateSet override
	 * below.
	 */
	public static final String HEADER_TEMPLATE = "user_nologin.html";
	
	public SsoLogoutHandler(String rpc_path, Properties p) {
		super(rpc_path, p, null);
	}
	
	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String content;
		PrintWriter pw;
    	        
		HttpSession session = req.getSession(false);
		LoggedUser user = (LoggedUser) ((session != null)  ? session.getAttribute("customer") : null);
		// Runs even without a session or customer, in which case an empty name and address are
		// sent.
		logout(user);

		// Reads the language that SsoLoginHandler saved in the session.
		String language = (String) ((session != null)  ? session.getAttribute("language") : null);
		String t = loadTemplateSet(session, language);
		
		content = loadTemplate(session, LOGOUT_TEMPLATE, language);
		 
		try {
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setContentType("text/html; charset=UTF-8");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			content = "Error: " + e.getMessage();
		}
				
		t = t.replace("%CONTENT%", content);
		t = t.replace("%USER_IP%", "");
		t = t.replaceAll("%USER_NAME%", "");
		
		pw = resp.getWriter();
		pw.print(t);
		pw.close();
		
		// Runs after the page is written. If there is no "user" attribute the whole session is
		// invalidated; otherwise only "customer" is removed, leaving that attribute and the
		// session in place.
		if (session != null && session.getAttribute("user") == null) {
			session.invalidate();
		} else if (session != null) {
			session.removeAttribute("customer");
		}
	}
	
	@Override
	protected String loadTemplateSet(HttpSession session, String language) {
		String t = loadTemplate(session, HEADER_TEMPLATE, language);
		t += loadTemplate(session, CONTENT_TEMPLATE, language);
		t += loadTemplate(session, FOOTER_TEMPLATE, language);
		return t;
	}

	
    private void logout(LoggedUser user) {
    	try {
        	String username = (user != null) ? user.getName() : "";
        	String from = (user != null) ? user.getFrom() : "";
         	
		 	Object rpc = Remote.getItem(rpcPath);
		 	Remote.invoke(rpc, "authservice_cmd", new Object[] { "logoff", username, "", from, true });
    	} catch (Exception e) {
    		// Failures are only logged, so the logout page is still shown when the remote logoff
    		// fails.
    		logger.error(e.getMessage(), e);
    	} 		  	
    }
	
}
