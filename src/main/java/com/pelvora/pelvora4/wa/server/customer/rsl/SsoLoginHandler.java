/*
 * Renders the SSO customer login page from the CAS assertion stored in the session. service reads
 * the reader number, language and full name from the assertion's attributes. When the session has
 * no customer yet, it logs the user in through the remote loginRsl call, then fills the header,
 * content and footer templates. Login failures travel as SsoLoginFailureException, whose reason
 * code selects the content template.
 */
package com.pelvora.pelvora4.wa.server.customer.rsl;

import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.Utils;
import com.pelvora.pelvora4.wa.types.LoggedUser;

import gnu.cajo.invoke.Remote;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.Assertion;

public class SsoLoginHandler extends SsoAbstractHandler {

	private static final long serialVersionUID = 1L;

	public static final String LOGGED_TEMPLATE = "customer_logged.html";
	public static final String DENIED_TEMPLATE = "customer_denied.html";
	public static final String NOTPRESENT_TEMPLATE = "customer_notpresent.html";
	public static final String TEMPPASS_TEMPLATE = "customer_temppass.html";
	public static final String LOGIN_WITH_ID_TEMPLATE = "customer_loginwithid.html";
	public static final String NOSECONDLOGIN_TEMPLATE = "customer_nosecondlogin.html";


	/**
	 * Session attribute key under which all three attribute helpers look for the CAS Assertion.
	 */
	public static final String CONST_CAS_ASSERTION = "_const_cas_assertion_";

	public SsoLoginHandler(String rpc_path, Properties p) {
		super(rpc_path, p, null);
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String content;
		PrintWriter pw;

		HttpSession session = req.getSession(false);
		LoggedUser user = (LoggedUser) ((session != null) ? session.getAttribute("customer") : null);

		StringBuilder userFullName = getFullName(session);
		String username = "";
		String language = getUserLanguage(session);
		String ticketnumber = getTicketNumber(session);

		content = "";
		// The template set is loaded before the login attempt, so every outcome, errors included,
		// renders inside the same page frame.
		String t = loadTemplateSet(session, language);

		try {
			if (ticketnumber == null) {
				// Without a reader number the page asks the user to log in with an ID, naming them
				// by the request's remote user.
				throw new SsoLoginFailureException("LOGIN_WITH_ID", req.getRemoteUser());
			}
			// A customer already in the session skips login and leaves the content empty.
			if (user == null) {
				logger.info("Connect to rsl [" + userFullName.toString() + "]");
				user = loginByTicket(req, ticketnumber, userFullName.toString());
				content = loadTemplate(session, LOGGED_TEMPLATE, language);
			}
		} catch (SsoLoginFailureException e) {
			if (e.getMessage().equals("NOTPRESENT")) {
				content = loadTemplate(session, NOTPRESENT_TEMPLATE, language);
			} else if (e.getMessage().equals("TEMPPASS")){
				content = loadTemplate(session, TEMPPASS_TEMPLATE, language);
			} else if (e.getMessage().equals("LOGIN_WITH_ID")){
				content = loadTemplate(session, LOGIN_WITH_ID_TEMPLATE, language);
			} else if (e.getMessage().equals("NOSECONDLOGIN")){
				content = loadTemplate(session, NOSECONDLOGIN_TEMPLATE, language);
			}else {
				content = loadTemplate(session, DENIED_TEMPLATE, language);
			}
			username = e.getUsername();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Other failures, such as a remote call error, put the exception text into the page
			// instead.
			content = "Error: " + e.getMessage();
		}
		// getSession() creates a session if there is none; the stored language is what the logout
		// handler reads back.
		req.getSession().setAttribute("language", language);

		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("text/html; charset=UTF-8");

		t = t.replace("%CONTENT%", content);
		t = t.replace("%USER_IP%", (user != null) ? user.getFrom() : "");
		// On a login failure user is still null, so the name carried by the exception is shown.
		t = t.replaceAll("%USER_NAME%", (user != null) ? user.getName() : username);
		t = t.replaceAll("%USER_FULLNAME%", userFullName.toString());

		pw = resp.getWriter();
		pw.print(t);
		pw.close();
	}
	
    /**
     * Returns the reader number from the CAS assertion, or null if absent.
     */
    private String getTicketNumber(HttpSession session) {    	
    	Assertion assertion = (Assertion) session.getAttribute(CONST_CAS_ASSERTION);
        if (assertion != null) {
        	// readerNumber is both the ticket sent to loginRsl and the value the LoggedUser is
        	// built from on success.
        	Map<String, Object> attrs = assertion.getPrincipal().getAttributes();
        	if (attrs.get("readerNumber") != null) return (String) attrs.get("readerNumber");
        }
		return null;
    	
    }

	protected String getUserLanguage(HttpSession session) {    	
    	Assertion assertion = (Assertion) session.getAttribute(CONST_CAS_ASSERTION);
        if (assertion != null) {
        	Map<String, Object> attrs = assertion.getPrincipal().getAttributes();
        	// The value is lowercased, so "RU" becomes "ru"; the result is null when the assertion
        	// or the attribute is absent.
        	if (attrs.get("language") != null) return ((String) attrs.get("language")).toLowerCase();
        }
		return null;
    	
    }

    protected StringBuilder getFullName(HttpSession session) {    	
    	StringBuilder userFullName = new StringBuilder();
    	Assertion assertion = (Assertion) session.getAttribute(CONST_CAS_ASSERTION);
        if (assertion != null) {
        	Map<String, Object> attrs = assertion.getPrincipal().getAttributes();
        	
        	for (String s : attrs.keySet()) {

        	}
        	
        	// Parts are joined as lastname, firstname, middlename with a space after each of the
        	// first two, so lastname "A" and firstname "B" alone give "A B "; with no assertion
        	// the builder stays empty.
        	if (attrs.get("lastname") != null) userFullName.append(attrs.get("lastname")).append(" ");
        	if (attrs.get("firstname") != null) userFullName.append(attrs.get("firstname")).append(" ");
        	if (attrs.get("middlename") != null) userFullName.append(attrs.get("middlename"));
        	
        	
        	return userFullName;
        }
		return userFullName;
    	
    }
    
    @SuppressWarnings("unchecked")
	public LoggedUser loginByTicket(HttpServletRequest req, String ticketnumber, String fullName) throws Exception {	
        String from = Utils.safeGetRemoteAddr(req);
        
        if ("127.0.0.1".equals(from)) {
        	from = req.getHeader("X-Real-IP");
        }
		
		Object rpc = Remote.getItem(rpcPath);
		obj4_unidata result = (obj4_unidata) Remote.invoke(rpc, "loginRsl", new Object[] { ticketnumber, from, fullName });

		// Only a mod_name of "authservice_session" means success; the new user is stored as
		// "customer", which later requests check in order to skip login.
		if (result.getMod_name().equals("authservice_session")) {
			LoggedUser user = new LoggedUser(ticketnumber);
			user.setFrom(from);
			req.getSession().setAttribute("customer", user);
			return user;
		} 
		// Otherwise mod_name becomes the reason code and attribute_name the username shown on the
		// page.
		throw new SsoLoginFailureException(result.getMod_name(), result.getAttribute_name());
		
	}
	
}
