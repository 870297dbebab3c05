/*
 * Servlet front end for an authentication service reached by cajo remote invocation at the path
 * read in init. A GET carrying service-based follows a plain-text protocol: the ip parameter must
 * equal the caller's address, the service must report ON or LOGGED, and only logon or logoff
 * actions are forwarded. Any other GET renders the authserver_open.html template, first hiding
 * every section and then showing the ones that fit the service's answer or the logon result.
 * Remote failures are printed, and the code falls back to OFF for status queries and FAIL for
 * commands.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.wa.server.customer.Utils;
import com.pelvora.pelvora4.wa.types.LoggedUser;

import gnu.cajo.invoke.Remote;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class AuthServer extends PelvoraServlet {
	public static final String HTML_TEMPLATE_OPEN = "authserver_open.html";
	public static final String INTERNAL_ERROR_STRING = "<head><title>Authserver internal error</title></head><body>Internal error</body>";
	
	private static final long serialVersionUID = -8479429926681923519L;
	static Logger logger = Logger.getLogger(AuthServer.class);
	
	private String rpc_path;
	private boolean is_self_register = false;
	private boolean is_ui_reference = false;
	
	public void init() throws ServletException {
		super.init();
		// inits log4j
		PropertyConfigurator.configure(getServletContext().getRealPath("/WEB-INF/log4j.properties"));
		logger.info("AuthServer init[]");
		// These three settings are read once here and reused by every request.
		rpc_path = getRpcPath();
		is_self_register = permitSelfRegister();
		is_ui_reference = permitUiReference();
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// password value is masked before logging
		String query = req.getQueryString() == null ? null
				: req.getQueryString().replaceAll("(^|&)password=[^&]*", "$1password=***");
		String message = Utils.safeGetRemoteAddr(req) + "," + req.getRemoteUser() + ","
				+ query;
		logger.info(message);
		String username = req.getParameter("username");
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("text/html; charset=UTF-8");
		PrintWriter pw = resp.getWriter();
		if (req.getQueryString() != null && req.getParameter("service-based") != null) {
			String action = req.getParameter("action");
			String remote_ip1 = req.getParameter("ip");
			String remote_ip2 = Utils.safeGetRemoteAddr(req);
			// IP address SPOOF prevent logic 
			if (!remote_ip1.equals(remote_ip2)) {
				pw.println("FAIL IP_SPOOF");
			} else {
				String check = checkIfAuthEnabled(remote_ip1);
				if (!check.equals("ON") && !check.startsWith("LOGGED")) {
					pw.println("FAIL " + check);
				} else {
					if (action.equals("logon") || action.equals("logoff")) {
						// Service calls send an empty password with is_service set to true; any
						// result other than OK is reported only as FAIL XX.
						String logon_result = tryAuthenticateCmd(action,username,"",remote_ip1,true);
						if (logon_result.equals("OK"))
							pw.println("OK");
						else
							pw.println("FAIL XX");
					} else {
						pw.println("FAIL ACTION");
					}
				} 	
			}
		} else {
			String t = loadTemplate(HTML_TEMPLATE_OPEN);
			// from = ip address
			String from = Utils.safeGetRemoteAddr(req); 
			t = t.replace("%USER_IP%", from);
			t = disable_all_sections(t);

			// page
			if (username == null) {
				// With no username the page follows the service status: ON shows the logon form,
				// SOURCE a wrong-source notice, OFF a disabled notice, and LOGGED followed by a
				// name shows the logout section, taking the name from the second word. Any other
				// answer leaves every section hidden.
				String is_enabled = checkIfAuthEnabled(from);
				if (is_enabled.equals("ON")) { 
					t = enable_section(t, "form");
					t = enable_section(t, "data");
					if (is_self_register) {
						t = enable_section(t, "self_register");
					}
				} 
				else if (is_enabled.equals("SOURCE")) {
					t = enable_section(t, "wrong_source");
					t = enable_section(t, "data");
				} 
				else if (is_enabled.equals("OFF")) {
					t = enable_section(t, "authserver_disabled");
				} else if (is_enabled.startsWith("LOGGED")) {
					String[] r = is_enabled.split(" ");
					t = t.replace("%USER_NAME%", r[1]);
					t = enable_section(t, "logout");
					if (is_ui_reference) {
						t = enable_section(t, "ui_reference");
					}
				}
			// query page
			} else {
				if (req.getParameter("logoff") == null) {
					String logon_result = tryAuthenticateCmd("logon",username,req.getParameter("password"),from,false);
					if (logon_result.equals("OK")) {
						t = t.replace("%USER_NAME%", escapeHtml(username));
						t = enable_section(t, "logon_ok");
						if (is_ui_reference) {
							t = enable_section(t, "ui_reference");
							// After a successful logon with UI reference enabled, a LoggedUser is
							// stored under "customer" in the existing session or a new one.
							LoggedUser user = new LoggedUser(username);
							user.setFrom(from);
							user.setTheme("red");
							req.getSession().setAttribute("customer", user);
						}
					} else {
						// A BLOCKED answer may carry a redirect URL as its second word; without
						// one, the placeholder is replaced with an empty string.
						if (logon_result.startsWith("BLOCKED")) {
							String[] b = logon_result.split(" ");
							String redirect_url = "";
							if (b.length > 1 && b[1] != null)
								redirect_url = b[1];
							t = t.replace("%USER_NAME%", escapeHtml(username));
							t = enable_section(t, "blocked");
							t = t.replaceAll("%REDIRECT_URL%", redirect_url);
						} else {
							t = enable_section(t, "form");
							t = enable_section(t, "invalid");
							t = enable_section(t, "data");
							if (is_self_register) {
								t = enable_section(t, "self_register");
							}
						}
					}
				} else {
					tryAuthenticateCmd("logoff",username,"",from,false);
					t = enable_section(t, "logoff_ok");
					// The HTTP session is ended after the logoff command, whatever the service
					// answered.
					req.getSession().invalidate();
				}
			}
			pw.print(t);
		}
		resp.flushBuffer();
	}

	private String checkIfAuthEnabled(String remoteAddr) {
		String res = "OFF"; // by default
		try {
			Object rpc = Remote.getItem(rpc_path);
			res = (String)Remote.invoke(rpc, "authservice_getinfo", remoteAddr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Finds the element whose name starts with visual_ plus the section name, then the hidden
	 * style after it, and changes " none;" to "block;" so the section is displayed. If either
	 * marker is missing, the template is returned unchanged.
	 */
	private String enable_section(String t, String section) {
		int j = t.indexOf("name=\"visual_" + section);
		if (j == -1)
			return t;
		int k1 = t.indexOf("style=\"display:  none; \"", j);
		if (k1 == -1)
			return t;
		int k2 = t.indexOf("\">", k1);
		String s = t.substring(k1, k2);
		s = s.replaceFirst(" none;", "block;");
		t = new String(t.substring(0, k1 - 1) + s + t.substring(k2));
		return t;
	}

	/**
	 * Escapes the five HTML-special characters so the username a user submitted shows as text in
	 * the page.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String disable_all_sections(String t) {
		// Rewrites every visible section into exactly the hidden form that enable_section searches
		// for, double space included, so the two strings must be changed together.
		return t.replaceAll("style=\"display: block;\"", "style=\"display:  none; \"");
	}

	private String tryAuthenticateCmd(String cmd, String user,
			String password, String ipaddr, boolean is_service) {
		String res = "FAIL";
		try {
			Object rpc = Remote.getItem(rpc_path);
			Object args[] = {cmd, user, password, ipaddr, Boolean.valueOf(is_service)};
			res = (String) Remote.invoke(rpc, "authservice_cmd", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

}
