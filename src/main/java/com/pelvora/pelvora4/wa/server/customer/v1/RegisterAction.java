/*
 * Reuses the recovery code store for sign-up. Without hash_code it rejects an email that already
 * has a contract, mails a link to the customer's first URL with a new code, and stores the email
 * with contract id 0. A GET carrying the code takes the entry out and rechecks that the email is
 * still free. It then puts the email into the customer's params and redirects to /newdata.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterAction extends RecoveryAction {

	public RegisterAction(String rpcPath, BaseUserHandler handler) {
		super(rpcPath, handler);
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse res)
			throws Exception {

		CustomerResourceImpl customer = getCustomer(req);

		String code = req.getParameter("hash_code");

		if (code == null) {
			String email = req.getParameter("email");
			obj4_contract contract = getContract(email);
			if (contract != null) {
				throw new Exception(customer.getProp().getProperty(
						"register_email_exists"));
			}

			code = newCode();
			String message = handler.loadTemplate(req.getSession(),
					"register_message.html");
			String link = handler.serverName;
			// customer.getUrls() must hold at least one entry, or get(0) throws.
			link += "/" + customer.getUrls().get(0)
					+ "?action=register&hash_code=" + code;
			message = message.replace("%LINK%", link);
			message = message.replace("%SERVER%", req.getServerName());

			handler.postMail(customer.getProp().getProperty("register"),
					message, email);
			setRegisterData(code, new RegisterData(0, email));

			logger.info("Send register message to email: " + email + ".");

		} else {

			// Only GET consumes the code; a code sent with any other method is left in the store
			// and nothing happens.
			if (req.getMethod().equals("GET")) {

				RegisterData data = getRegisterData(code);

				if (data == null)
					throw new Exception(customer.getProp().getProperty(
							"recovery_link_invalid"));

				obj4_contract contract = getContract(data.getEmail());

				// The email may have gained a contract since the mail was sent, so it is checked
				// again.
				if (contract != null)
					throw new Exception(customer.getProp().getProperty(
							"register_contract_exists"));

				// The email is handed on as a contract attribute under the key "email", for the
				// page reached by the redirect.
				obj4_unidata unit = new obj4_unidata();
				unit.setMod_name("contract");
				unit.setAttribute_name("email");
				unit.setAttribute_value(data.getEmail());
				customer.getParams().put("email", unit);

				res.sendRedirect("/newdata");

			}
		}
		return null;
	}

}
