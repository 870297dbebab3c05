/*
 * Logs a customer out by writing the customer's language and a fixed "blue" theme into cookies. It
 * then either invalidates the session or removes only the customer entries. When a customer was
 * present it redirects to that customer's first URL. The returned view name is always "home".
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LogoutAction extends AbstractAction {
	public LogoutAction(String rpcPath) {
		super(rpcPath);
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		HttpSession session = req.getSession();
		// The customer is read before the session is changed, so its language and URLs are still
		// available afterwards.
		CustomerResourceImpl customer = (CustomerResourceImpl) session.getAttribute("cust");

		if (customer != null && customer.getLang() != null) {
			resp.addCookie(new Cookie("lang", customer.getLang()));
		}
		resp.addCookie(new Cookie("theme_name", "blue"));

		// The session is invalidated only when it has no "user" attribute; otherwise it is kept
		// and only "customer" and "cust" are removed, so that attribute survives the logout.
		if (session != null && session.getAttribute("user") == null) {
			session.invalidate();
		} else {
			session.removeAttribute("customer");
			session.removeAttribute("cust");
		}
		if (customer != null) {
			resp.sendRedirect("/" + customer.getUrls().get(0));
		}
		return "home";
	}

}
