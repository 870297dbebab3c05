/*
 * Handles a customer's password change. When the "change" parameter is true it checks the old
 * password (not in recovery), checks that the two new-password fields match, and sends the updated
 * contract through the remote "update_element" call. It then logs in again with the credentials
 * that come back. The customer's active page is returned in every case.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.server.customer.Utils;
import com.pelvora.pelvora4.wa.types.LoggedUser;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangePasswordAction extends AbstractAction {

	public ChangePasswordAction(String rpcPath) {
		super(rpcPath);
	}

	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		CustomerResourceImpl customer = getCustomer(req);

		boolean change = Boolean.parseBoolean(req.getParameter("change"));
		// only a recovery link leaves a contract in the session with no user logged in
		boolean recovery = customer.getUserName().length() == 0;

		if (change) {
			if (!recovery
					&& !checkUser(customer.getUserName(), req.getParameter("oldpass"), Utils.safeGetRemoteAddr(req))) {
				throw new Exception(customer.getProp().getProperty("password_invalid"));
			}

			String pass1 = req.getParameter("newpass");
			String pass2 = req.getParameter("newpass2");
			// Null, empty or whitespace-only input is rejected; "  " trims to an empty string.
			if (pass1 == null || pass1.trim().length() == 0) {
				throw new Exception(customer.getProp().getProperty("password_not_defined"));
			} else if (!pass1.equals(pass2)) {
				throw new Exception(customer.getProp().getProperty("password_not_equals"));
			}
			obj4_contract contract = customer.getContract();
			contract.setWeb_password(pass1);

			Object rpc = Remote.getItem(rpcPath);
			// The remote call returns the saved contract as XML, which replaces the local copy.
			String res = (String) Remote.invoke(rpc, "update_element", contract);
			XStream xs = new XStream();
			contract = (obj4_contract) xs.fromXML(res);

			// The session's customer is updated only if logging in with the returned credentials
			// succeeds.
			if (login(req, contract.getWeb_username(), contract.getWeb_password())) {
				customer.setContract(contract);
				customer.setUser((LoggedUser) req.getSession().getAttribute("customer"));
			}
		}
		return customer.getActivePage();
	}

}
