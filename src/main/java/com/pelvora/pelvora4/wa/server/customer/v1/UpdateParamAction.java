/*
 * Saves the customer's contact details from request parameters. The email is stored on the
 * contract and saved only when it differs ignoring case, so a change of letter case alone is not
 * stored. The other four fields are contract parameters handled by the helper.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4_unidata;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateParamAction extends AbstractAction {

	public UpdateParamAction(String rpcPath) {
		super(rpcPath);
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		String email = req.getParameter("email");
		if (email != null && !email.equalsIgnoreCase(customer.getContract().getEmail())) {
			customer.getContract().setEmail(email);
			updateElement(customer.getContract());
		}

		updateElement(req, "email2", customer);
		updateElement(req, "phone", customer);
		updateElement(req, "phone2", customer);
		updateElement(req, "address", customer);

		return null;
	}

	/**
	 * An absent parameter is ignored, and an empty value never creates a missing parameter. A
	 * value is saved only when it differs from the stored one, compared case-sensitively.
	 */
	private void updateElement(HttpServletRequest req, String name,
			CustomerResourceImpl customer) throws Exception {
		String s = req.getParameter(name);
		if (s != null) {
			obj4_unidata param = customer.getParams().get(name);
			if (param == null) {
				if (s.length() == 0) {
					return;
				}
				param = createContractParam(customer, name);
			}
			if (!s.equals(param.getAttribute_value())) {
				param.setAttribute_value(s);
				updateElement(param);
			}
		}
	}

}
