/*
 * Handles a login request by checking the username and password parameters with the inherited
 * login method. If a LoggedUser is then stored in the session under "customer", it loads that
 * user's contract and the contract's unidata parameters into the session's customer resource. A
 * stored "lang" value becomes the user's language. The first of the customer's URLs is returned as
 * the next view.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.Messages;
import com.pelvora.pelvora4.wa.types.LoggedUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginAction extends AbstractAction {
	public LoginAction(String rpcPath) {
		super(rpcPath);
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String userName = req.getParameter("username");
		String password = req.getParameter("password");

		// A failed login throws the localized error_login message before any customer state is
		// changed.
		if (!login(req, userName, password)) {
			throw new Exception(Messages.getString("error_login", null));
		}
		CustomerResourceImpl customer = getCustomer(req);
		LoggedUser user = (LoggedUser) req.getSession().getAttribute("customer");
		if (user != null) {
			customer.setUser(user);
			// The contract is looked up by the user's string form, and its id is read at once, so
			// a contract is expected here.
			obj4_contract contract = getContract(user.toString());
			customer.setContract(contract);
			customer.setParams(getContractElements(contract.getId(), "unidata"));
			obj4_unidata lang = customer.getParams().get("lang");
			// The language changes only when a lang entry exists and has a value; otherwise the
			// user's current language stays.
			if (lang != null && lang.getAttribute_value() != null) {
				user.setLanguage(lang.getAttribute_value());
			}
		}
		// The first URL is returned whether or not a user was found in the session.
		return customer.getUrls().get(0);
	}

}
